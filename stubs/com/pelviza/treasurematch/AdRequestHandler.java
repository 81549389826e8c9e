package com.pelviza.treasurematch;

import com.badlogic.gdx.Gdx;

// Stand-in for the ad service that answers the game on a phone: it shows no ads and only logs
// each request, so a run shows when the game asks.
public class AdRequestHandler implements IActivityRequestHandler {

	@Override
	public void showAds(boolean show) {
		Gdx.app.log("Ads", show ? "show" : "hide");
	}

}

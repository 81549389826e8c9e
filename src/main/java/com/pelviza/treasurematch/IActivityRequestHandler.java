package com.pelviza.treasurematch;

// What the game asks of the program that hosts it: to show or hide its ads.
public interface IActivityRequestHandler {

	public void showAds(boolean show);

}

/*
 * Plays the game as a player would, with one test for each action. Input comes as clicks on named
 * actors, as taps on board cells that the game polls over rendered frames, and as the keys X, Z, P
 * and O. Each test then checks the game's fields, the labels on the stage, the saved preferences
 * and the calls made to the mocked music, sound and ad handler.
 */
package com.pelviza.treasurematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/** One test for each thing a player does in the game. */
public class PlayTest extends GameTest {

	// row 5, columns 6 to 8 of the first map: tiles of type 2
	static final int A = 5 * 16 + 6;

	/**
	 * Touch y counts from the top, as click shows by turning stage y into H minus y, so this
	 * presses 28 pixels in from the top right corner.
	 */
	void menuButton() {
		game.touchDown(W - 28, 28, 0, 0);
		game.touchUp(W - 28, 28, 0, 0);
	}

	/** Three items of kind 4 on row 5, one of them one row up, so that swapping it down makes a line. */
	void prepareLine() {
		calmBoard();
		type(A, 4);
		type(A + 1, 4);
		// A + 2 - 16 is cell 72, row 4 column 8, right above A + 2, so swapping it down puts kind
		// 4 on columns 6 to 8 of row 5.
		type(A + 2 - 16, 4);
	}

	void swapIntoLine() {
		// The loop only waits for the swap to finish and never calls settle, so removed items are
		// counted but nothing has fallen yet.
		tap(A + 2 - 16);
		tap(A + 2);
		while (game.checkChange) {
			frames(1);
		}
	}

	@Test
	public void startShowsTheMenuAndStartsTheMusic() {
		assertEquals("menu", game.status);
		assertTrue(shows("PLAY") && shows("SCORES") && shows("INFO"));
		verify(music).setLooping(true);
		verify(music).play();
	}

	@Test
	public void levelScreenLocksLevelsAboveTheSavedOneAndSwitchesPages() {
		// With 60 saved, the page holding level 60 opens first: 60 is enabled and 61 is disabled
		// and shows no number.
		unlock(60);
		click("bMenu0");
		assertEquals("levels", game.status);
		verify(ads).showAds(false);
		assertEquals(Touchable.enabled, find("60").getTouchable());
		assertEquals(Touchable.disabled, find("61").getTouchable());
		assertTrue(shows("60"));
		assertFalse(shows("61"));
		click("group0");
		assertTrue(shows("1") && shows("50"));
		click("group2");
		// Page three holds only 101 to 150, and clicking the locked 101 leaves the level screen
		// open.
		assertNull(find("100"));
		assertEquals(Touchable.disabled, find("101").getTouchable());
		click("101");
		assertEquals("levels", game.status);
	}

	@Test
	public void levelStartsWithItsMapAndASettledBoard() {
		unlock(4);
		play(4);
		assertEquals("game", game.status);
		assertTrue(shows("Level: 4") && shows("Score: " + game.score));
		assertTrue(game.timeLeft == game.timeLevel && game.timeLevel >= 184);
		// Level 4 is built from the second map: each tile is at most its map value and is 0
		// exactly where the map is 0.
		int[] map = game.gameLevel.masLevels[1];
		for (int c = 0; c < 160; c++) {
			assertTrue(tile(c) <= map[c] && (tile(c) == 0) == (map[c] == 0));
			int items = 0;
			for (GameObject o : game.masItems) {
				items += o.cell == c ? 1 : 0;
			}
			// Only tiles of type 1 to 3 carry an item, one each.
			assertEquals(tile(c) > 0 && tile(c) < 4 ? 1 : 0, items);
		}
		game.CheckLines();
		assertEquals(0, game.masDelete.size);
	}

	@Test
	public void swapThatMakesALineRemovesItScoresAndSmashesTheTilesBelow() {
		play(1);
		prepareLine();
		// A starts at 3, not the map's 2, so its step to 2 differs from its neighbours' steps from
		// 2 to 1.
		game.masTiles.get(A).type = 3;
		int score = game.score, removed = game.itemsDelete;
		GameObject above = item(A - 16);
		swapIntoLine();
		assertEquals(score + 9, game.score);
		assertEquals(removed + 3, game.itemsDelete);
		assertEquals(2, tile(A));
		assertEquals(1, tile(A + 1));
		assertEquals(1, tile(A + 2));
		settle();
		assertEquals(A, above.cell);
		frames(1);
		assertTrue(shows("Score: " + game.score));
		// a blast frees its texture when it ends, and when the board is built anew
		ParticleEffect blast = game.masPar.peek();
		key(Input.Keys.Z);
		assertEquals(0, blast.getEmitters().first().getSprites().first().getTexture().getTextureObjectHandle());
		settle();
		prepareLine();
		swapIntoLine();
		blast = game.masPar.peek();
		// Forty frames of 0.05 seconds give the second blast two seconds to end and free its
		// texture.
		dt = 0.05f;
		frames(40);
		assertEquals(0, blast.getEmitters().first().getSprites().first().getTexture().getTextureObjectHandle());
	}

	@Test
	public void swapWithoutALineIsUndoneAndAFarTapMovesTheSelection() {
		play(1);
		calmBoard();
		GameObject first = item(A), second = item(A + 1);
		int score = game.score;
		// press on one item and slide onto its neighbour
		mouseOn(A);
		touched = justTouched = true;
		frames(1);
		justTouched = false;
		mouseOn(A + 1);
		frames(1);
		touched = false;
		settle();
		assertSame(first, item(A));
		assertSame(second, item(A + 1));
		assertEquals(score, game.score);
		assertFalse(game.selectFirst);
		tap(A);
		tap(A + 3);
		assertEquals(A + 3, game.objSelect1.cell);
		assertEquals(0, region(game.masTiles.get(A).img).getRegionY());
		assertEquals(64, region(game.masTiles.get(A + 3).img).getRegionY());
		unlock(4);
		play(4);
		calmBoard();
		// Cells 79 and 80 differ by one, but they are the end of row 4 and the start of row 5, so
		// the second tap only moves the selection.
		tap(4 * 16 + 15);
		tap(5 * 16);
		assertEquals(5 * 16, game.objSelect1.cell);
	}

	@Test
	public void timeBonusOnARemovedItemAddsTwentySecondsAndRefillsTheBar() {
		play(1);
		prepareLine();
		item(A).bonus = 1;
		item(A).imgBonus = new Image();
		game.timeLeft = 100;
		swapIntoLine();
		// Removing the bonus item raises timeLeft and timeLevel from 100 to 120, so one frame
		// later the bar is back to full scale.
		assertEquals(120, game.timeLeft);
		assertEquals(120, game.timeLevel);
		frames(1);
		assertEquals(1f, game.actTimeScale.getScaleY(), 0f);
	}

	@Test
	public void levelEndCountsUpTheStatsAndCloseStartsTheNextLevelAndSavesIt() {
		play(1);
		game.timeLeft = 100;
		int score = game.score;
		key(Input.Keys.X);
		assertTrue(game.stats);
		verify(ads).showAds(true);
		// The total counts up over frames; after 100 frames it shows the score plus the 100
		// seconds left as 100 points.
		assertFalse(shows("Total Score: " + (score + 100)));
		frames(100);
		assertTrue(shows("Total Score: " + (score + 100)));
		assertEquals("100", game.lblStatsTimeBonus.getText().toString());
		assertEquals(String.valueOf(game.itemsDelete), game.lblStatsItems.getText().toString());
		// CLOSE hides the ads a second time, starts level 2 and saves it, so a new start enables
		// button 2.
		click(game.btn);
		verify(ads, times(2)).showAds(false);
		assertEquals("game", game.status);
		assertEquals(2, game.level);
		assertTrue(shows("Level: 2"));
		assertEquals(2, saved("level"));
		game = newGame();
		click("bMenu0");
		assertEquals(Touchable.enabled, find("2").getTouchable());
		// the last level's CLOSE shows the scores
		game.level = 150;
		game.status = "game";
		game.InitScreen();
		settle();
		key(Input.Keys.X);
		frames(100);
		click(game.btn);
		assertEquals("scores", game.status);
		assertTrue(saved("scores1") == game.score && shows(String.valueOf(game.score)));
	}

	@Test
	public void timeOutShowsTryAgainAndCloseRestartsTheLevelWithFullTime() {
		unlock(3);
		play(3);
		game.timeLevel = game.timeLeft = 100;
		// One frame of just over a second takes one whole second off, and the bar scales to 99 of
		// 100.
		dt = 1.01f;
		frames(1);
		assertEquals(99, game.timeLeft);
		assertEquals(0.99f, game.actTimeScale.getScaleY(), 0.001f);
		game.timeLeft = 1;
		frames(3);
		assertEquals(0, game.timeLeft);
		assertTrue(game.paused && shows("TRY AGAIN"));
		click(game.btn);
		assertEquals(3, game.level);
		// The restart gives level 3 its full 183 seconds, not the 100 set above.
		assertEquals(183, game.timeLeft);
		assertFalse(game.paused);
	}

	@Test
	public void pauseFreezesTimeAndPlayAndPausesTheMusic() {
		play(1);
		when(music.isPlaying()).thenReturn(true);
		game.musicPlay = true;
		click(game.btnPause);
		assertTrue(game.paused);
		verify(music).pause();
		assertEquals(0, region(game.btnPause).getRegionX());
		dt = 1.01f;
		int left = game.timeLeft;
		// While paused, a tap selects nothing and the frame takes no time off.
		tap(A);
		assertEquals(left, game.timeLeft);
		assertFalse(game.selectFirst);
		click(game.btnPause);
		assertFalse(game.paused);
		assertEquals(64, region(game.btnPause).getRegionX());
		verify(music, times(2)).play();
		// music the player switched off stays off
		game.musicPlay = false;
		click(game.btnPause);
		click(game.btnPause);
		verify(music, times(2)).play();
	}

	@Test
	public void musicAndSoundButtonsToggleAndShowTheirState() {
		play(1);
		// Both buttons show x 0 when on and x 64 when off.
		assertEquals(64, region(game.btnMusic).getRegionX());
		// isPlaying answers false and then true, so this click plays the music and the icon moves
		// to x 0.
		when(music.isPlaying()).thenReturn(false, true);
		click(game.btnMusic);
		verify(music, times(2)).play();
		assertEquals(0, region(game.btnMusic).getRegionX());
		when(music.isPlaying()).thenReturn(true, false);
		click(game.btnMusic);
		verify(music).pause();
		assertEquals(64, region(game.btnMusic).getRegionX());
		click(game.btnSound);
		assertFalse(game.soundPlay);
		assertEquals(64, region(game.btnSound).getRegionX());
		// reset drops the earlier sound calls, so never() covers only this click with sound off.
		reset(sound);
		click(game.btnPause);
		verify(sound, never()).play();
		click(game.btnPause);
		// a new board keeps showing the sound off
		key(Input.Keys.Z);
		assertEquals(64, region(game.btnSound).getRegionX());
		click(game.btnSound);
		assertEquals(0, region(game.btnSound).getRegionX());
	}

	@Test
	public void menuButtonStoresScoreAndProgressButNotWhilePaused() {
		play(1);
		key(Input.Keys.P);
		assertEquals(2, game.level);
		game.score = 500;
		click(game.btnPause);
		// The menu button does nothing while paused; after resume it opens the menu, shows ads and
		// saves the score and level 2.
		menuButton();
		assertEquals("game", game.status);
		click(game.btnPause);
		menuButton();
		assertEquals("menu", game.status);
		verify(ads).showAds(true);
		assertEquals(500, saved("scores1"));
		assertEquals(2, saved("level"));
	}

	@Test
	public void scoresScreenShowsTheStoredTopTen() {
		Gdx.app.getPreferences("treasurematch").putInteger("scores1", 300).putInteger("scores2", 100).flush();
		game = newGame();
		click("bMenu1");
		assertEquals("scores", game.status);
		assertTrue(shows("1.") && shows("10.") && shows("300") && shows("100"));
		assertEquals(300, game.masScores.get(0).score);
	}

	@Test
	public void infoScreenShowsHelpAndCredits() {
		click("bMenu2");
		assertEquals("info", game.status);
		assertTrue(shows("Smash all colored tiles to complete the level."));
		assertTrue(shows("John Doe (c) 2016"));
	}

	@Test
	public void backKeyReturnsToTheMenu() {
		click("bMenu0");
		game.keyDown(Input.Keys.BACK);
		assertEquals("menu", game.status);
		play(1);
		game.keyDown(Input.Keys.BACK);
		assertEquals("menu", game.status);
		play(1);
		game.musicPlay = true;
		click(game.btnPause);
		game.keyDown(Input.Keys.BACK);
		verify(music, times(2)).play();
		play(1);
		assertFalse(game.paused);
		// BACK during the stats must leave nothing behind: the next level runs 100 frames with no
		// pause, no stats and no total score label.
		key(Input.Keys.X);
		game.keyDown(Input.Keys.BACK);
		play(1);
		frames(100);
		assertFalse(game.paused || game.stats || game.lblStatsTotalScore.hasParent());
	}

	@Test
	public void testKeysChangeAndRestartTheLevel() {
		unlock(5);
		play(5);
		// P and O move the level up and down; Z rebuilds level 5 with its full time, at least 185
		// seconds.
		key(Input.Keys.P);
		settle();
		assertTrue(shows("Level: 6"));
		key(Input.Keys.O);
		settle();
		assertEquals(5, game.level);
		game.timeLeft = 10;
		key(Input.Keys.Z);
		assertTrue(game.timeLeft == game.timeLevel && game.timeLevel >= 185);
	}

}

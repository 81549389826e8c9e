/*
 * Each test sets item kinds or tile types directly, calls one rule method of the game and reads
 * back the tiles, items, score table or saved preferences; the map test reads only the level maps.
 */
package com.pelviza.treasurematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play rests on: lines, tile steps, drops, bonuses, the score table and the saved level. */
public class RulesTest extends GameTest {

	/**
	 * Counts the items CheckLines marks, then clears the marks so that the next count sees only
	 * the current board.
	 */
	int lines() {
		game.CheckLines();
		int n = game.masDelete.size;
		game.UncheckDeleteItems();
		return n;
	}

	@Test
	public void linesOfThreeOrMoreAcrossAndDownAndCrossingCountOnce() {
		play(1);
		calmBoard();
		// Cell 98 is row 6, column 2: two of a kind give 0, three give 3 and a run of five counts
		// 5.
		int c = 6 * 16 + 2;
		type(c, 4);
		type(c + 1, 4);
		assertEquals(0, lines());
		type(c + 2, 4);
		assertEquals(3, lines());
		type(c + 3, 4);
		type(c + 4, 4);
		assertEquals(5, lines());
		calmBoard();
		type(c, 5);
		type(c + 16, 5);
		type(c + 32, 5);
		assertEquals(3, lines());
		// The row and the column now cross at c, giving 3 + 3 - 1 = 5, with the shared item
		// counted once.
		type(c + 1, 5);
		type(c + 2, 5);
		assertEquals(5, lines());
	}

	@Test
	public void removedItemsStepTheirTilesAndBlockersBesideThenItemsFallAndRefill() {
		play(1);
		calmBoard();
		// a line on row 8 over tiles 3, 2 and 1, with blockers in the holes of row 9
		int c = 8 * 16 + 6;
		game.masTiles.get(c).type = 3;
		game.masTiles.get(c + 1).type = 2;
		game.masTiles.get(c + 2).type = 1;
		game.masTiles.get(c + 16).type = 4;
		game.masTiles.get(c + 16 + 4).type = 4;
		GameObject above = item(c - 16);
		type(c, 6);
		type(c + 1, 6);
		type(c + 2, 6);
		game.CheckLines();
		game.DeleteItems();
		// Each tile under the line drops one step and a tile at 1 stays at 1; the blocker under c
		// steps to 3, while c + 20 is not beside the line and stays 4.
		assertEquals(2, tile(c));
		assertEquals(1, tile(c + 1));
		assertEquals(1, tile(c + 2));
		assertEquals(3, tile(c + 16));
		assertEquals(4, tile(c + 16 + 4));
		game.drop = true;
		settle();
		// the item above falls through the emptied cell onto the stepped blocker, now playable
		assertEquals(c + 16, above.cell);
		int playable = 0;
		for (GameObject t : game.masTiles) {
			playable += t.type > 0 && t.type < 4 ? 1 : 0;
		}
		assertEquals(playable, game.masItems.size);
		for (GameObject o : game.masItems) {
			assertTrue(tile(o.cell) > 0 && tile(o.cell) < 4);
		}
	}

	void allTiles(int type) {
		for (GameObject t : game.masTiles) {
			t.type = type;
		}
	}

	int count(int type) {
		int n = 0;
		for (GameObject t : game.masTiles) {
			n += t.type == type ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bombSmashesItsSquareClippedAtTheEdges() {
		play(1);
		allTiles(3);
		// The arguments are type, column, row and cell; at corners the bomb hits a 2 x 2 square
		// such as 0 to 17, at cell 85 the full 3 x 3 from 68 to 102.
		game.ActivateBonus(2, 0, 0, 0);
		assertEquals(4, count(2));
		assertEquals(2, tile(17));
		allTiles(3);
		game.ActivateBonus(2, 15, 9, 159);
		assertEquals(4, count(2));
		assertEquals(2, tile(142));
		allTiles(3);
		game.ActivateBonus(2, 5, 5, 85);
		assertEquals(9, count(2));
		assertEquals(2, tile(68));
		assertEquals(2, tile(102));
	}

	@Test
	public void missileSmashesFiveUnfinishedTilesOrAllThatAreLeft() {
		play(1);
		allTiles(3);
		game.ActivateBonus(3, 0, 0, 0);
		assertEquals(5, count(2));
		allTiles(1);
		game.masTiles.get(3).type = 2;
		game.masTiles.get(40).type = 3;
		// Only two tiles are above 1, so the missile steps both: 2 becomes 1 and 3 becomes 2.
		game.ActivateBonus(3, 0, 0, 0);
		assertEquals(1, count(2));
		assertEquals(159, count(1));
	}

	@Test
	public void crossSmashesTheRowAndColumnByTheLevelMap() {
		play(1);
		int[] map = game.gameLevel.masLevels[0];
		for (GameObject t : game.masTiles) {
			t.type = map[t.cell];
		}
		// Every tile on row 4 or column 1 that is above 1 loses one step.
		game.ActivateBonus(4, 1, 4, 65);
		for (GameObject t : game.masTiles) {
			boolean cross = t.cell / 16 == 4 || t.cell % 16 == 1;
			assertEquals(cross && map[t.cell] > 1 ? map[t.cell] - 1 : map[t.cell], t.type);
		}
	}

	/**
	 * Counts playable cells from cell in steps of step and stops at the first other cell; max
	 * keeps the run inside its row or column.
	 */
	int run(int[] map, int cell, int step, int max) {
		int n = 0;
		for (int c = cell, i = 0; i < max && map[c] > 0 && map[c] < 4; c += step, i++) {
			n++;
		}
		return n;
	}

	@Test
	public void everyMapCanBeFinished() {
		assertEquals(50, game.gameLevel.masLevels.length);
		for (int[] map : game.gameLevel.masLevels) {
			assertEquals(160, map.length);
			int left = 0;
			for (int c = 0; c < 160; c++) {
				int x = c % 16, y = c / 16;
				if (map[c] == 2 || map[c] == 3) {
					// Both runs count the start cell, hence the - 1.
					int across = run(map, c, 1, 16 - x) + run(map, c, -1, x + 1) - 1;
					int down = run(map, c, 16, 10 - y) + run(map, c, -16, y + 1) - 1;
					assertTrue(across >= 3 || down >= 3);
				}
				if (map[c] == 4) {
					assertTrue(x > 0 && run(map, c - 1, 1, 1) > 0 || x < 15 && run(map, c + 1, 1, 1) > 0 || y > 0 && run(map, c - 16, 1, 1) > 0 || y < 9 && run(map, c + 16, 1, 1) > 0);
				}
				left += map[c] > 1 ? 1 : 0;
			}
			assertTrue(left > 0);
		}
	}

	@Test
	public void scoreTableKeepsTenHighestFirstTiesAboveAndNoZero() {
		int[] stored = { 50, 30, 10 };
		for (int i = 0; i < stored.length; i++) {
			game.masScores.get(i).score = stored[i];
		}
		GameObject thirty = game.masScores.get(1);
		game.score = 0;
		game.SaveScores();
		assertEquals(0, game.masScores.get(3).score);
		game.score = 30;
		// A tie goes above the stored 30 and pushes that same object to index 2; a score of 0 was
		// not entered.
		game.SaveScores();
		assertEquals(30, game.masScores.get(1).score);
		assertSame(thirty, game.masScores.get(2));
		game.score = 5;
		game.SaveScores();
		assertEquals(5, game.masScores.get(4).score);
		assertEquals(10, game.masScores.size);
		assertEquals(5, saved("scores5"));
		game.LoadScores();
		assertEquals(30, game.masScores.get(2).score);
	}

	@Test
	public void savedLevelOpensItsPageAndNeverGoesDown() {
		int[][] pages = { { 50, 0 }, { 51, 1 }, { 150, 2 } };
		for (int[] p : pages) {
			unlock(p[0]);
			// Pages split levels by fifty: 50 opens page 0, 51 page 1 and 150 page 2.
			assertEquals(p[1], game.levelGroup);
		}
		game.level = 3;
		game.SaveInfo();
		// Saving from level 3 keeps the higher 150.
		assertEquals(150, saved("level"));
		assertEquals(150, game.levelSaved);
	}

}

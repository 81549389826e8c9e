package com.pelviza.treasurematch;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

// The state of one item, tile, score row, label or the mouse, as TreasureMatch sets and reads it.
public class GameObject {

	String name, textPlace, textUser, textScores;
	int id, type, bonus, cell, cellPre, xp, yp;
	int dx, dy, speed, speedChange, countMove, countMoveMax, countAni, frame, frames, count, score;
	float x, y, xStart, yStart, width, height;
	boolean checkDelete, selected, drop;
	Image img, imgBonus;
	Label lbl;

}

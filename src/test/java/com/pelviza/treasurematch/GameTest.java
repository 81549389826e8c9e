package com.pelviza.treasurematch;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/** Runs the real game on the headless backend with a mocked GL, a 800 x 480 screen and mocked input. */
public abstract class GameTest {

	static final int W = 800, H = 480;
	static float dt;
	static HeadlessApplication app;

	TreasureMatch game;
	IActivityRequestHandler ads;
	Music music;
	Sound sound;
	int mx, my;
	boolean touched, justTouched;
	Set<Integer> keys = new HashSet<Integer>();

	@Before
	public void startGame() {
		if (app == null) {
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.updatesPerSecond = -1;
			app = new HeadlessApplication(new ApplicationAdapter() {
			}, config);
			GL20 gl = mock(GL20.class);
			when(gl.glCreateShader(anyInt())).thenReturn(1);
			when(gl.glCreateProgram()).thenReturn(1);
			when(gl.glGenTexture()).thenReturn(1);
			doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, GL20.GL_TRUE)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
			doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, GL20.GL_TRUE)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
			Gdx.gl = Gdx.gl20 = gl;
			Graphics graphics = mock(Graphics.class);
			when(graphics.getWidth()).thenReturn(W);
			when(graphics.getHeight()).thenReturn(H);
			when(graphics.getGL20()).thenReturn(gl);
			when(graphics.getDeltaTime()).thenAnswer(i -> dt);
			Gdx.graphics = graphics;
		}
		dt = 0;
		music = mock(Music.class);
		sound = mock(Sound.class);
		Gdx.audio = mock(Audio.class);
		when(Gdx.audio.newMusic(any(FileHandle.class))).thenReturn(music);
		when(Gdx.audio.newSound(any(FileHandle.class))).thenReturn(sound);
		Gdx.app.getPreferences("treasurematch").clear();
		Gdx.app.getPreferences("treasurematch").flush();
		ads = mock(IActivityRequestHandler.class);
		game = newGame();
	}

	/** A new start of the program: create() as the launcher runs it, with this test's input. */
	TreasureMatch newGame() {
		TreasureMatch g = new TreasureMatch(ads);
		g.create();
		Input input = mock(Input.class);
		when(input.getX()).thenAnswer(i -> mx);
		when(input.getY()).thenAnswer(i -> my);
		when(input.isTouched()).thenAnswer(i -> touched);
		when(input.justTouched()).thenAnswer(i -> justTouched);
		when(input.isKeyPressed(anyInt())).thenAnswer(i -> keys.contains(i.getArgument(0)));
		when(input.isKeyJustPressed(anyInt())).thenAnswer(i -> keys.contains(i.getArgument(0)));
		g.input = input;
		return g;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.render();
		}
	}

	/** Renders until nothing falls or swaps any more. */
	void settle() {
		for (int i = 0; i < 2000 && (game.drop || game.checkChange); i++) {
			game.render();
		}
	}

	void key(int key) {
		keys.add(key);
		frames(1);
		keys.clear();
	}

	/** A click on an actor, through the game's own touch handlers. */
	void click(Actor a) {
		Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
		game.touchDown((int) p.x, (int) (H - p.y), 0, 0);
		game.touchUp((int) p.x, (int) (H - p.y), 0, 0);
	}

	Actor find(String name) {
		return game.stage.getRoot().findActor(name);
	}

	void click(String name) {
		click(find(name));
	}

	/** A saved progress up to this level, read back by a new start of the game. */
	void unlock(int level) {
		Gdx.app.getPreferences("treasurematch").putInteger("level", level).flush();
		game = newGame();
	}

	/** Start a level from the level screen, as a player does, and let the board settle. */
	void play(int level) {
		click("bMenu0");
		click("group" + (level - 1) / 50);
		click(String.valueOf(level));
		settle();
	}

	void mouseOn(int cell) {
		mx = (int) (game.sx + (cell % game.fw + 0.5f) * game.cellSize);
		my = (int) (game.sy + (cell / game.fw - 0.5f) * game.cellSize);
	}

	/** A tap on a board cell, polled by the game in the next frames. */
	void tap(int cell) {
		mouseOn(cell);
		touched = justTouched = true;
		frames(1);
		touched = justTouched = false;
		frames(1);
	}

	GameObject item(int cell) {
		return game.masItems.get(game.GetItemID(cell));
	}

	void type(int cell, int type) {
		item(cell).type = type;
		game.items[cell] = type;
	}

	/** Item types 1-3 in a pattern that holds no line and no bonus, so a test decides where lines are. */
	void calmBoard() {
		for (GameObject o : game.masItems) {
			o.bonus = 0;
			type(o.cell, (o.xp + 2 * o.yp) % 3 + 1);
		}
	}

	int tile(int cell) {
		return game.masTiles.get(cell).type;
	}

	TextureRegion region(Image img) {
		return ((TextureRegionDrawable) img.getDrawable()).getRegion();
	}

	boolean shows(String text) {
		return shows(game.stage.getRoot(), text);
	}

	boolean shows(Group group, String text) {
		for (Actor a : group.getChildren()) {
			if (a instanceof Label && ((Label) a).getText().toString().equals(text) || a instanceof Group && shows((Group) a, text)) {
				return true;
			}
		}
		return false;
	}

	int saved(String key) {
		return Gdx.app.getPreferences("treasurematch").getInteger(key);
	}

}

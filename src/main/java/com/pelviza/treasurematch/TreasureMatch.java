/*
 * Runs a match-three puzzle on libGDX by building each screen (menu, level pages, scores, info,
 * game) as scene2d actors on one Stage; InitScreen rebuilds the whole stage from the status
 * string. On the game screen, render calls DrawScreenGame each frame, which counts down time,
 * reads touches, drops items, animates swaps and updates the labels. The board is a 16 by 10 grid
 * kept in parallel flat arrays indexed by cell = fw * y + x: mas holds the level's tile map,
 * masTiles one tile object per cell, items the item type per cell and items2 scratch marks for
 * lines. Cleared items lower the tiles under and beside them toward type 1, and a level ends when
 * no tile above type 1 is left. The unlocked level and a ten-entry score table are kept in
 * Preferences.
 */
package com.pelviza.treasurematch;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * Serves as both the application listener and the raw input processor; touch events are forwarded
 * to the stage by hand, and key events handle the Back key.
 */
public class TreasureMatch implements ApplicationListener, InputProcessor {

	/**
	 * showStats keeps CheckLevelEnd from opening the stats panel twice in one level; StartUp
	 * clears it.
	 */
	boolean showStats, levelDone;

	String SplashStatus;

	Levels gameLevel = new Levels();

	/**
	 * Cells still eligible for the random smash of bonus 3 in ActivateBonus.
	 */
	Array<Integer> masSmash = new Array<Integer>();
	Array<GameObject> masLevels = new Array<GameObject>();
	/**
	 * Live items on the board; DeleteItems removes entries and RecalcId renumbers the rest so each
	 * id equals its index.
	 */
	Array<GameObject> masItems = new Array<GameObject>();
	/**
	 * One tile object per cell, fw * fh in all, so an index here is also a cell number.
	 */
	Array<GameObject> masTiles = new Array<GameObject>();
	/**
	 * Items marked for removal, filled by AddDelete, CheckAddDelete and the touch handling in
	 * CheckControls.
	 */
	Array<GameObject> masDelete = new Array<GameObject>();
	/**
	 * Ten score entries read from the keys scores1 to scores10.
	 */
	Array<GameObject> masScores = new Array<GameObject>();
	Array<GameObject> masTextScore = new Array<GameObject>();

	Sound SoundBlast, SoundChange, SoundDrop, SoundMenuEnter, SoundMenuSelect, SoundRemove, SoundSplash;
	Music music;
	/**
	 * Animated counters for the stats panel; DrawStats raises them by inc each frame until they
	 * reach their targets.
	 */
	float countItemsDelete, countScoreLevel, countTimeBonus, inc;
	/**
	 * Scale factor from the 480-pixel reference height to the screen height.
	 */
	float ss;

	int score, scoreLevel, scorePerClick, scorePerItem, itemsDelete, statsItem, timeBonus, scoreHigh;

	GameObject obj, obj2, objTextScore;
	/**
	 * Copies of the two selected items' fields; their id is later used to look the live items up
	 * in masItems.
	 */
	GameObject objSelect1 = new GameObject();
	GameObject objSelect2 = new GameObject();
	GameObject objTile = new GameObject();

	String CurName, PlayerScore, Scores, ScoresCypher;

	/**
	 * levelSaved is the highest unlocked level; levelGroup is the page of 50 levels shown on the
	 * level screen.
	 */
	int scoreCount, levelSaved, levelGroup, countTime, countMin, countSec;

	String Name, StringPlayer;
	final String gameFolder = "treasurematch";
	String playerName = "Player";

	String status;
	boolean startChange, paused, splash, stats, move;
	SpriteBatch batch;
	GL20 gl;
	OrthographicCamera cam;
	Texture imgBGGame, imgBGMenu, imgBGOptions, imgLevel, imgButtonBG, imgButtonMenu, imgButtonMusic, imgButtonPause, imgButtonSound, imgItems;
	Texture imgSplash, imgTile, imgTimeBase, imgTimeScale, imgTitle;
	/**
	 * Copy of the current level's map, one tile type per cell.
	 */
	int[] mas;
	Actor actTimeBase, actTimeScale, actor;
	Image img, imgStats, btnMenu, btnPause, btnMusic, btnSound, btn;
	Label lbl, lblLevel, lblScore, lblFPS, lblTime, lblScorePerItem;
	Label lblStatsItemsTitle, lblStatsItems, lblStatsScoreTitle, lblStatsScore, lblStatsTimeBonusTitle, lblStatsTimeBonus, lblStatsTotalScore, lblLevels, lblLoad;
	Label lblAreaLevel, lblMoves, lblLevelStats, lblAreaTitle;
	Input input;
	Label.LabelStyle style;
	Label.LabelStyle styleTitle;
	BitmapFont font;
	BitmapFont fontButton;
	BitmapFont fontTitle;
	Stage stage;
	Group grp, grpField, grpGame, grpSplash, grpTiles;
	InputProcessor inputProc;
	TextureRegion rect, rect2;
	ParticleEffect parEffect, parEffect2;
	ParticleEmitter parEmitter;
	final GameObject objMouse = new GameObject();
	GameObject objItem = new GameObject();
	GameObject objPre = new GameObject();
	Array<ParticleEffect> masPar = new Array<ParticleEffect>();
	Array<String> masHelp = new Array<String>();
	Array<String> masMenu = new Array<String>();
	Vector2[] points;
	Vector2 gravity = new Vector2(0, -10);
	Vector2 point = new Vector2();
	Vector2 posPre = new Vector2();
	FPSLogger fps = new FPSLogger();

	/**
	 * With 50 levels per page, 150 levels give three pages.
	 */
	int level, maxLevel = 150;
	int W, H, bGameWidth, bGameHeight, btnWidth, btnHeight, menuWidth, menuHeight, menuSpace;
	int sx, sy, id, cell, cell2, xp, yp, xpPre, ypPre, yStart, xStart, yEnd, xEnd, numBonus, numCount, cellNear, number, countItems, countItemsLeft, countItemsNear;
	/**
	 * Field width and height in cells.
	 */
	int fw = 16, fh = 10;
	int maxCols = fw, maxRows = fh, numCols, numRows;
	float cellSize;
	int type, idItem, rnd;
	/**
	 * Item type per cell; 0 marks an empty cell or one whose item is moving.
	 */
	int[] items = new int[fw * fh];
	/**
	 * Set to 1 for cells that lie in a line of three or more; CheckLines fills it and AddDelete
	 * clears it.
	 */
	int[] items2 = new int[fw * fh];
	int scorePlus = 10, num, countSlide, c, xGun, xGunPre, findDrop, n, k, countSplashUpdate;

	// Game level
	int colsLevel, colsLevels = 10, rowsLevels = 5, cols;

	/**
	 * Item types run from 1 to maxItems; HC is the reference height that ss is measured against.
	 */
	final int maxItems = 6, maxBonus = 6, WC = 800, HC = 480;

	boolean drawDebug, found, bonusFound, bonusActive, bonusTextActive, foundItems;
	boolean drop, start, selectFirst, selectSecond, checkChange, setFirst, startSelect, rotate, showBonus, blast;
	/**
	 * While true, the menu, panels and splash screens ask myRequestHandler to show or hide ads.
	 */
	boolean bonusVisible, musicPlay, soundPlay = true, android = true, btnOver;
	Input.TextInputListener textListener;
	String message, StringExit, StringEnterName, StringPlay, StringScores, StringHelp, StringCredits, StringOptions, StringMenu, str, Lang, Help;
	String StringLevel, StringLevels, StringNext, StringClose, StringScore, StringTime, StringItems, StringLevelScore, StringLevelStats, StringTimeBonus, StringTotalScore, StringAuthor;
	String StringMode1, StringMode2, StringMode3;

	/**
	 * Selects the control scheme: 0 swaps two neighbouring items, 1 drags a chain of same-type
	 * items that is removed on release.
	 */
	int mode;
	float xPos, yPos, xPos2, yPos2, xPos3, yPos3, xPos4, yPos4;
	/**
	 * timeLeft counts whole seconds; timeLevel is the value that fills the time bar.
	 */
	int timeProc, timeLeft, timeLevel, timeHeight;
	int mouseX, mouseY;
	float curFrame, dt, countGoldLevel;
	float x1, y1, x2, y2, timeStep, curFrameTime, curFrameMissile, curFrameBomber, curFrameBomb, dist, distX, distY;
	float DEG2RAD = 0.017453292f;
	float RAD2DEG = 57.29578f;
	Preferences prefs;

	/**
	 * Receives the showAds calls.
	 */
	private IActivityRequestHandler myRequestHandler;

	public TreasureMatch(IActivityRequestHandler activityHandler) {
		myRequestHandler = activityHandler;
	}

	@Override
	public void create() {

		// InitScreen, called at the end of create, needs status set before it runs.
		status = "menu";

		W = Gdx.graphics.getWidth();
		H = Gdx.graphics.getHeight();
		// For example, a 720-pixel-high screen gives ss = 720 / 480 = 1.5.
		ss = 1f * H / HC;

		bGameWidth = (int) (48 * ss);
		bGameHeight = (int) (48 * ss);
		btnWidth = (int) (128 * ss);
		btnHeight = (int) (48 * ss);
		menuWidth = (int) (140 * ss);
		menuHeight = (int) (48 * ss);
		menuSpace = (int) (4 * ss);
		level = 1;
		// A cell is the screen width over fw + 3, rounded down to a multiple of 8; with W = 1280
		// that is 67.4, then (int)(67.4 / 8) * 8 = 64.
		cellSize = 1f * W / (fw + 3);
		cellSize = (int) (cellSize / 8) * 8;

		gl = Gdx.graphics.getGL20();

		cam = new OrthographicCamera(W, H);
		cam.position.set(W / 2, H / 2, 0f);

		input = Gdx.app.getInput();
		// The stage is not the input processor, so touchDown, touchUp and touchDragged pass events
		// on to it.
		input.setInputProcessor(this);
		// Catching Back makes it reach keyDown instead of leaving the app.
		input.setCatchBackKey(true);

		prefs = Gdx.app.getPreferences(gameFolder);

		font = new BitmapFont(Gdx.files.internal("data/fonts/font.fnt"), false);
		fontButton = new BitmapFont(Gdx.files.internal("data/fonts/font.fnt"), false);
		fontTitle = new BitmapFont(Gdx.files.internal("data/fonts/font.fnt"), false);
		// All three fonts load the same file and differ only in scale.
		font.getData().setScale(ss * 0.45f);
		fontButton.getData().setScale(ss * 0.30f);
		fontTitle.getData().setScale(ss * 0.6f);
		style = new Label.LabelStyle(font, font.getColor());
		styleTitle = new Label.LabelStyle(fontTitle, fontTitle.getColor());
		obj = new GameObject();

		// The viewport matches the screen size, so raw input coordinates line up with actor
		// positions.
		stage = new Stage(new StretchViewport(W, H));

		grpField = new Group();
		grpGame = new Group();
		grpSplash = new Group();
		grpTiles = new Group();

		imgBGGame = new Texture(Gdx.files.internal("data/images/bgGame.jpg"));
		imgBGMenu = new Texture(Gdx.files.internal("data/images/bgMenu.jpg"));
		imgBGOptions = new Texture(Gdx.files.internal("data/images/bgOptions.jpg"));
		imgLevel = new Texture(Gdx.files.internal("data/images/level.png"));
		imgButtonBG = new Texture(Gdx.files.internal("data/images/buttonBG.png"));
		imgButtonMenu = new Texture(Gdx.files.internal("data/images/ButtonMenu.png"));
		imgButtonMusic = new Texture(Gdx.files.internal("data/images/ButtonMusic.png"));
		imgButtonPause = new Texture(Gdx.files.internal("data/images/ButtonPause.png"));
		imgButtonSound = new Texture(Gdx.files.internal("data/images/ButtonSound.png"));
		imgItems = new Texture(Gdx.files.internal("data/images/items.png"));
		imgSplash = new Texture(Gdx.files.internal("data/images/splash.png"));
		imgTile = new Texture(Gdx.files.internal("data/images/tile.png"));
		imgTimeBase = new Texture(Gdx.files.internal("data/images/timeBase.png"));
		imgTimeScale = new Texture(Gdx.files.internal("data/images/timeScale.png"));
		imgTitle = new Texture(Gdx.files.internal("data/images/title.png"));

		imgItems.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		imgTile.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		batch = new SpriteBatch();

		// Order matters: the music object must exist before the game screen's music button reads
		// it, InitLang fills masMenu for InitMenu, and LoadInfo sets level and levelGroup before
		// the first screen is built.
		InitAudio();
		InitLang();

		LoadInfo();
		InitScreen();

	}

	@Override
	public void dispose() {
		// call `dispose()` on any initialized objects
		font.dispose();
		fontButton.dispose();
		fontTitle.dispose();
		imgBGGame.dispose();
		imgBGMenu.dispose();
		imgBGOptions.dispose();
		imgLevel.dispose();
		imgButtonBG.dispose();
		imgButtonMenu.dispose();
		imgButtonMusic.dispose();
		imgButtonPause.dispose();
		imgButtonSound.dispose();
		imgItems.dispose();
		imgSplash.dispose();
		imgTile.dispose();
		imgTimeBase.dispose();
		imgTimeScale.dispose();
		imgTitle.dispose();
		music.dispose();
		SoundBlast.dispose();
		SoundChange.dispose();
		SoundDrop.dispose();
		SoundMenuSelect.dispose();
		SoundMenuEnter.dispose();
		SoundRemove.dispose();
		SoundSplash.dispose();
	}

	/**
	 * Fills every UI string for the language in Lang and builds the menu labels from them.
	 */
	public void InitLang() {
		// Languages

		levelDone = false;
		Lang = "en";

		if (Lang.equals("en")) {

			// Main
			StringAuthor = "John Doe";
			StringClose = "CLOSE";
			StringCredits = "CREDITS";
			StringEnterName = "enter your name";
			StringExit = "EXIT";
			StringHelp = "HELP";
			StringLevel = "Level";
			StringLevels = "LEVELS";
			StringMenu = "MENU";
			StringNext = "NEXT";
			StringOptions = "OPTIONS";
			StringPlay = "PLAY";
			StringPlayer = "Player";
			StringScore = "Score";
			StringScores = "SCORES";
			StringItems = "Items";
			StringLevelScore = "Level Score";
			StringLevelStats = "Level Stats";
			StringTimeBonus = "Time Bonus";
			StringTotalScore = "Total Score";
			StringMode1 = "CLASSIC";
			StringMode2 = "MODERN";
			StringMode3 = "BURST";

			masHelp.add("Remove jewels and gems in match 3 puzzle.");
			masHelp.add("Match them in a line of two and more.");
			masHelp.add("Smash all colored tiles to complete the level.");

		}

		if (Lang.equals("ru")) {

			// Main
			StringAuthor = "Джон Доу";
			StringClose = "ЗАКРЫТЬ";
			StringCredits = "АВТОРЫ";
			StringEnterName = "введите ваше имя";
			StringExit = "ВЫХОД";
			StringHelp = "ПОМОЩЬ";
			StringLevel = "Уровень";
			StringLevels = "УРОВНИ";
			StringMenu = "МЕНЮ";
			StringNext = "ДАЛЬШЕ";
			StringOptions = "ОПЦИИ";
			StringPlay = "СТАРТ";
			StringPlayer = "Игрок";
			StringScore = "Очки";
			StringScores = "ОЧКИ";
			StringTime = "Время";
			StringItems = "Предметы";
			StringLevelScore = "Очки уровня";
			StringLevelStats = "Статистика";
			StringTimeBonus = "Бонус Время";
			StringTotalScore = "Всего";
			StringMode1 = "КЛАССИК";
			StringMode2 = "НОВЫЙ";
			StringMode3 = "ПРОСТОЙ";

			masHelp.add("Помогите принцу победить злого волшебника.");
			masHelp.add("Исследуйте локации и собирайте предметы.");
			masHelp.add("Покупайте магические вещи для выполнения миссии.");

		}

		// Menu label order fixes the button names bMenu0 to bMenu2 that the menu click handler
		// maps to screens.
		masMenu.clear();
		masMenu.add(StringPlay);
		masMenu.add(StringScores);
		masMenu.add("INFO");

	}

	/**
	 * Rebuilds the whole screen for the current status; every caller that changes status calls
	 * this afterwards.
	 */
	public void InitScreen() {

		// All actors are dropped, so labels and images such as lblScore refer to new objects after
		// each call.
		stage.clear();

		grpField.clear();
		grpGame.clear();
		grpSplash.clear();
		grpTiles.clear();

		if (status.equals("menu")) {

			InitBG(imgBGMenu);
			InitTitle();
			InitMenu();

		} else if (status.equals("levels")) {

			InitBG(imgBGOptions);
			InitLevels();

		} else if (status.equals("game")) {

			InitScreenGame();

		} else {

			InitBG(imgBGOptions);

			if (status.equals("scores")) {
				InitTextScores();
			}

			if (status.equals("info")) {
				InitTextInfo();
			}

		}

		// add menu button
		if (!status.equals("menu")) {
			// Every screen except the menu gets the corner menu button.
			InitButtonMenu();
		}

		// Add actors to stage in right order
		stage.addActor(grpGame);
		// grpGame, added just above, is at the back; later groups draw over it and are hit-tested
		// first, so tiles cover the background, items in grpField cover the tiles and the splash
		// panel covers everything.
		stage.addActor(grpTiles);
		stage.addActor(grpField);
		stage.addActor(grpSplash);

	}

	public void InitText() {

		// level
		lblLevel = new Label(StringLevel + ": " + level, style);
		// The level label sits at the top edge, and the score label is placed 216 scaled pixels to
		// its right.
		lblLevel.setX(240 * ss);
		lblLevel.setY(H - lblLevel.getHeight());
		grpGame.addActor(lblLevel);

		// scores
		lblScore = new Label(StringScore + ": ", style);
		lblScore.setX(lblLevel.getX() + 216 * ss);
		lblScore.setY(lblLevel.getY());
		grpGame.addActor(lblScore);

		// FPS
		lblFPS = new Label("", style);
		lblFPS.setX(12 * ss);
		lblFPS.setY(H - 24 * ss);

	}

	// ------------------------------ Menu --------------------------------//

	public void InitMenu() {

		// Buttons are stacked top to bottom and the block is centred vertically.
		int menuW = (int) (140 * ss);
		int menuH = (int) (42 * ss);
		int menuS = (int) (8 * ss);
		int menuX, menuY;
		int startX = (W - menuW) / 2;
		// For three buttons at ss = 1 (height 42, gap 8): startY = (480 - 150 + 8) / 2 = 169, so
		// the first button's top-down bottom edge is 211 and its y is 480 - 211 = 269.
		int startY = (H - masMenu.size * (menuH + menuS) + menuS) / 2;

		n = 0;
		for (int i = 0; i < masMenu.size; i++) {
			menuX = startX;
			menuY = n * (menuH + menuS) + startY + menuH;
			rect = new TextureRegion(imgButtonBG, 0, 0, 256, 64);
			img = new Image(rect);
			// The click handler reads this name to choose the next screen.
			img.setName("bMenu" + n);
			img.setWidth(menuW);
			img.setHeight(menuH);
			img.setX(menuX);
			img.setY(H - menuY);
			img.addListener(new ClickListener() {
				public void clicked(InputEvent e, float x, float y) {

					str = e.getTarget().getName();
					PlaySound(SoundMenuSelect);

					if (str.equals("bMenu0")) {
						status = "levels";
					}

					if (str.equals("bMenu1")) {
						status = "scores";
					}

					if (str.equals("bMenu2")) {
						status = "info";
					}

					// Ads are hidden before a menu choice rebuilds the screen.
					if (android) {
						myRequestHandler.showAds(false);
					}

					InitScreen();

				}
			});

			grpGame.addActor(img);

			lbl = new Label(masMenu.get(i), new Label.LabelStyle(font, font.getColor()));
			lbl.setX(img.getX() + (img.getWidth() - lbl.getWidth()) / 2);
			lbl.setY(img.getY() + (img.getHeight() - lbl.getHeight()) / 2 + 2 * ss);
			// Labels ignore touches so a click on the text reaches the image beneath.
			lbl.setTouchable(Touchable.disabled);
			grpGame.addActor(lbl);

			n++;

		}

	}

	/**
	 * Every sound effect goes through here so the sound toggle silences them all.
	 */
	public void PlaySound(Sound snd) {
		if (soundPlay) {
			snd.play();
		}
	}

	public void ShowScore() {

		// scoreSaved is set once and is not reset anywhere in the class, so later calls only
		// switch to the scores screen.
		if (!scoreSaved) {
			scoreSaved = true;
			SaveScores();
			InitTextScores();
		}

		status = "scores";
		InitScreen();

	}

	boolean scoreSaved;

	/**
	 * Loads the unlocked level (1 when none is stored) and starts the level page on the group that
	 * holds it.
	 */
	public void LoadInfo() {

		if (prefs.contains("level")) {
			levelSaved = prefs.getInteger("level");
		} else {
			levelSaved = 1;
		}

		level = levelSaved;

		int levelGroupSize = colsLevels * rowsLevels;
		// For level 73 with 50 levels per page: (73 - 1) / 50 = 1, the second page.
		levelGroup = (level - 1) / levelGroupSize;

		LoadScores();
	}

	public void LoadScores() {

		// A missing key reads as 0, so a fresh install shows ten zero scores.
		masScores.clear();
		for (int i = 0; i < 10; i++) {
			obj = new GameObject();
			obj.score = prefs.getInteger("scores" + (i + 1));
			obj.textPlace = Integer.toString(i + 1);
			obj.textUser = "Player";
			obj.textScores = Integer.toString(obj.score);
			masScores.add(obj);
		}

	}

	/**
	 * Stores the unlocked level only when it grows, then flushes.
	 */
	public void SaveInfo() {

		if (level > levelSaved) {
			levelSaved = level;
			prefs.putInteger("level", levelSaved);
		}

		// The flush also writes any score keys SaveScores has put, which is why callers run
		// SaveScores before SaveInfo.
		prefs.flush();

	}

	/**
	 * Inserts the current score into the table and writes the table back to Preferences without
	 * flushing.
	 */
	public void SaveScores() {

		for (int i = 0; i < masScores.size; i++) {
			obj = masScores.get(i);
			// The first entry that the score equals or beats takes the new score; with scores 500,
			// 300, 100 and a score of 300, it goes in at index 1, above the old 300. A score of 0
			// is never inserted.
			if (score > 0 && score >= obj.score) {
				obj2 = new GameObject();
				obj2.score = score;
				obj2.textPlace = Integer.toString(i + 1);
				obj2.textUser = "Player";
				obj2.textScores = Integer.toString(score);
				// insert shifts the rest down and pop drops the last entry, so the table stays at
				// ten.
				masScores.insert(i, obj2);
				masScores.pop();
				break;
			}
		}

		// Keys are 1-based: scores1 to scores10.
		for (int i = 1; i <= masScores.size; i++) {
			obj = masScores.get(i - 1);
			prefs.putInteger("scores" + (i), obj.score);
		}

	}

	/**
	 * Lays out one row per entry: place number, player name and score in three columns.
	 */
	public void InitTextScores() {

		for (int i = 0; i < masScores.size; i++) {

			obj = masScores.get(i);

			Label lblNum = new Label(Integer.toString(i + 1) + ".", new Label.LabelStyle(font, font.getColor()));
			lblNum.setX((W - W * 0.45f) / 2);
			// Rows start four line heights above the centre and step down by one line height each.
			lblNum.setY((H + font.getLineHeight() * 8) / 2 - font.getLineHeight() * i);
			lblNum.setTouchable(Touchable.disabled);
			grpGame.addActor(lblNum);

			Label lblName = new Label(obj.textUser, new Label.LabelStyle(font, font.getColor()));
			lblName.setX(lblNum.getX() + 60 * ss);
			lblName.setY(lblNum.getY());
			lblName.setTouchable(Touchable.disabled);
			grpGame.addActor(lblName);

			Label lblScore = new Label(obj.textScores, new Label.LabelStyle(font, font.getColor()));
			lblScore.setX(lblNum.getX() + 260 * ss);
			lblScore.setY(lblNum.getY());
			lblScore.setTouchable(Touchable.disabled);
			grpGame.addActor(lblScore);

		}

	}

	// ------------------------------ Levels --------------------------------//

	public void InitLevels() {

		// level
		int step = levelGroup * colsLevels * rowsLevels;
		// step is the number of levels on earlier pages; on page 1 it is 50, so the top-left
		// button is level 51.
		int levelW = (int) (48 * ss);
		int levelH = (int) (48 * ss);
		int levelS = (int) (16 * ss);
		int levelX, levelY;
		int startX = (W - colsLevels * (levelW + levelS) + levelS) / 2;
		int startY = (H - (rowsLevels - 2) * (levelH + levelS) - levelS) / 2;

		// Rows run top to bottom; levelY is measured down from the top and flipped with H -
		// levelY.
		for (int y = 0; y < rowsLevels; y++) {
			for (int x = 0; x < colsLevels; x++) {
				n = colsLevels * y + step + x + 1;
				levelX = startX + (levelW + levelS) * x;
				levelY = startY + (levelH + levelS) * y;
				rect2 = new TextureRegion(imgLevel, 128, 0, 128, 128);
				// Locked levels use the first texture region and unlocked ones the second.
				if (n > levelSaved) {
					rect = new TextureRegion(imgLevel, 0, 0, 128, 128);
				} else {
					rect = rect2;
				}

				img = new Image(rect);
				img.setName(String.valueOf(n));
				img.setWidth(levelW);
				img.setHeight(levelH);
				img.setX(levelX);
				img.setY(H - levelY);
				// Locked levels take no touches and get no number label.
				if (n > levelSaved) {
					img.setTouchable(Touchable.disabled);
				}

				// The button name is the level number, parsed back when clicked.
				img.addListener(new ClickListener() {
					public void clicked(InputEvent e, float x, float y) {
						str = e.getTarget().getName();
						PlaySound(SoundMenuSelect);
						level = Integer.parseInt(str);
						status = "game";
						InitScreen();
					}
				});

				grpGame.addActor(img);

				if (n <= levelSaved) {
					str = Integer.toString(n);
					lbl = new Label(str, new Label.LabelStyle(font, font.getColor()));
					lbl.setX(img.getX() + (img.getWidth() - lbl.getWidth()) / 2);
					lbl.setY(img.getY() + (img.getHeight() - lbl.getHeight()) / 2 + 2 * ss);
					lbl.setTouchable(Touchable.disabled);
					grpGame.addActor(lbl);
				}

			}
		}

		// 150 / 50 gives three page buttons along the bottom; the current page uses the third
		// texture region.
		int groupItems = maxLevel / (colsLevels * rowsLevels);

		int groupW = (int) (32 * ss);
		int groupH = (int) (32 * ss);
		int groupSpace = (int) (32 * ss);
		int groupX = (W - (groupW + groupSpace) * groupItems - groupSpace) / 2;

		for (int i = 0; i < groupItems; i++) {
			if (i == levelGroup) {
				rect = new TextureRegion(imgLevel, 256, 0, 128, 128);
			} else {
				rect = new TextureRegion(imgLevel, 128, 0, 128, 128);
			}

			img = new Image(rect);
			img.setName("group" + i);
			img.setWidth(groupW);
			img.setHeight(groupH);
			img.setX((groupW + groupSpace) * i + groupX + groupW);
			img.setY(24 * ss);
			img.addListener(new ClickListener() {
				public void clicked(InputEvent e, float x, float y) {
					str = e.getTarget().getName();
					PlaySound(SoundMenuSelect);
					// Cuts the five-letter prefix "group" off the name to get the page index.
					levelGroup = Integer.parseInt(str.substring(5));
					InitScreen();
				}
			});
			grpGame.addActor(img);
		}

	}

	// ------------------------------ ButtonMenu --------------------------------//

	public void InitButtonMenu() {

		// Top-right button that saves and leaves for the menu.
		rect = new TextureRegion(imgButtonMenu, 0, 0, 64, 64);
		img = new Image(rect);
		img.setWidth(bGameWidth);
		img.setHeight(bGameHeight);
		img.setX(W - img.getWidth() - 4 * ss);
		img.setY(H - img.getHeight() - 4 * ss);
		grpGame.addActor(img);
		img.addListener(new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				str = e.getTarget().getName();
				// Ignored while the game is paused or a splash or stats panel is open.
				if (!paused && !splash && !stats) {
					PlaySound(SoundMenuSelect);
					if (status.equals("game")) {
						// Scores are put first so the flush in SaveInfo writes them too.
						SaveScores();
						SaveInfo();
					}
					ExitToMenu();
				}
			}
		});

	}

	public void ExitToMenu() {
		// Back may leave a paused game or an open panel. The menu and the next level start
		// unpaused, with the music the pause stopped.
		if (paused && musicPlay) {
			music.play();
		}
		paused = false;
		splash = false;
		stats = false;
		SplashStatus = "";
		status = "menu";
		InitScreen();
		// Ads are shown on the menu screen.
		if (android) {
			myRequestHandler.showAds(true);
		}
	}

	// ------------------------------ ButtonClose --------------------------------//

	public void InitButtonClose(Image img) {

		// background
		rect = new TextureRegion(imgButtonBG, 0, 0, 256, 64);
		// Close button for the stats panel, centred on the panel and one button height above its
		// bottom edge.
		rect2 = new TextureRegion(imgButtonBG, 256, 0, 256, 64);
		btn = new Image(rect);
		btn.setWidth(btnWidth);
		btn.setHeight(btnHeight);
		btn.setX(img.getX() + (img.getWidth() - btn.getWidth()) / 2);
		btn.setY(img.getY() + (btn.getHeight()));
		btn.addListener(new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				str = e.getTarget().getName();
				// CloseSplash plays its own sound, so this handler adds none.
				CloseSplash();
			}
		});
		grpSplash.addActor(btn);

		lbl = new Label(StringClose, style);
		lbl.setX(btn.getX() + (btn.getWidth() - lbl.getWidth()) / 2);
		lbl.setY(btn.getY() + (btn.getHeight() - lbl.getHeight()) / 2 + 2 * ss);
		lbl.setTouchable(Touchable.disabled);
		grpSplash.addActor(lbl);

	}

	// ------------------------------ ButtonPause --------------------------------//

	public void InitButtonPause() {

		// The region at x = 64 is the running look; the one at 0 is shown while paused.
		rect = new TextureRegion(imgButtonPause, 64, 0, 64, 64);
		btnPause = new Image(rect);
		btnPause.setWidth(bGameWidth);
		btnPause.setHeight(bGameHeight);
		btnPause.setX(4 * ss);
		btnPause.setY(H - btnPause.getHeight() - 4 * ss);
		grpGame.addActor(btnPause);
		btnPause.addListener(new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				str = e.getTarget().getName();
				if (!splash && !stats) {
					img = (Image) (e.getTarget());
					PlaySound(SoundMenuSelect);
					// Toggling pause stops the per-frame game update in DrawScreenGame.
					paused = !paused;

					rect = new TextureRegion(imgButtonPause, 0, 0, 64, 64);
					rect2 = new TextureRegion(imgButtonPause, 64, 0, 64, 64);

					if (paused) {
						img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect)));
						if (music.isPlaying()) {
							music.pause();
						}
					} else {
						img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect2)));
						// Music resumes only if the player had it on; the music toggle, not the
						// pause, decides that.
						if (musicPlay) {
							log(2);
							music.play();
						}

					}
				}
			}
		});

	}

	// ------------------------------ ButtonMusic --------------------------------//

	public void InitButtonMusic() {

		// The icon follows whether the music is playing when the screen is built.
		rect = new TextureRegion(imgButtonMusic, 0, 0, 64, 64);
		rect2 = new TextureRegion(imgButtonMusic, 64, 0, 64, 64);
		if (!music.isPlaying()) {
			btnMusic = new Image(rect2);
		} else {
			btnMusic = new Image(rect);
		}

		btnMusic.setWidth(bGameWidth);
		btnMusic.setHeight(bGameHeight);
		btnMusic.setX(4 * ss);
		btnMusic.setY(4 * ss);
		grpGame.addActor(btnMusic);
		btnMusic.addListener(new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				str = e.getTarget().getName();
				if (!paused && !splash) {
					img = (Image) (e.getTarget());
					PlaySound(SoundMenuSelect);
					// musicPlay records the player's choice so unpausing and ExitToMenu know
					// whether to resume.
					musicPlay = !musicPlay;
					if (music.isPlaying()) {
						music.pause();
					} else {
						music.play();
					}

					rect = new TextureRegion(imgButtonMusic, 0, 0, 64, 64);
					rect2 = new TextureRegion(imgButtonMusic, 64, 0, 64, 64);

					// The icon is set from the actual playback state after the toggle.
					if (!music.isPlaying()) {
						img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect2)));
					} else {
						img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect)));
					}

				}
			}
		});

	}

	// ------------------------------ ButtonSound --------------------------------//

	public void InitButtonSound() {

		// Region 0 shows sound on, 64 shows it off.
		rect = new TextureRegion(imgButtonSound, soundPlay ? 0 : 64, 0, 64, 64);
		btnSound = new Image(rect);
		btnSound.setWidth(bGameWidth);
		btnSound.setHeight(bGameHeight);
		btnSound.setX(W - btnSound.getWidth() - 4 * ss);
		btnSound.setY(4 * ss);
		grpGame.addActor(btnSound);
		btnSound.addListener(new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				str = e.getTarget().getName();
				if (!paused && !splash) {
					img = (Image) (e.getTarget());
					// The click sound plays before the toggle, so it is heard when turning sound
					// off but not when turning it on.
					PlaySound(SoundMenuSelect);
					soundPlay = !soundPlay;

					rect = new TextureRegion(imgButtonSound, 0, 0, 64, 64);
					rect2 = new TextureRegion(imgButtonSound, 64, 0, 64, 64);

					if (soundPlay) {
						img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect)));
					} else {
						img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect2)));
					}

				}
			}
		});

	}

	/**
	 * Loads a fresh particle effect from its file on every call and queues it in masPar, where
	 * DrawParticles draws it and disposes of it once complete.
	 */
	public void InitPar(float x, float y) {
		parEffect = new ParticleEffect();
		parEffect.load(Gdx.files.internal("data/particles/par1"), Gdx.files.internal("data/particles"));
		parEffect.setDuration(100);
		parEffect.setPosition(x, y);
		parEffect.start();
		masPar.add(parEffect);
	}

	public void InitAudio() {
		// Load Music

		music = NewMusic("data/music.ogg");
		// The music loops and starts at once; musicPlay records whether playback started.
		music.setLooping(true);
		music.play();
		musicPlay = music.isPlaying();

		// Load Sound

		SoundBlast = NewSound("data/sounds/blast.wav");
		SoundChange = NewSound("data/sounds/change.wav");
		SoundDrop = NewSound("data/sounds/drop.wav");
		SoundMenuEnter = NewSound("data/sounds/menuEnter.wav");
		SoundMenuSelect = NewSound("data/sounds/menuSelect.wav");
		SoundRemove = NewSound("data/sounds/remove.wav");
		SoundSplash = NewSound("data/sounds/splash.wav");
	}

	/**
	 * Both loaders read internal asset files.
	 */
	public Music NewMusic(String file) {
		return (Gdx.audio.newMusic(Gdx.files.getFileHandle(file, Files.FileType.Internal)));
	}

	public Sound NewSound(String file) {
		return (Gdx.audio.newSound(Gdx.files.getFileHandle(file, Files.FileType.Internal)));
	}

	/**
	 * Opens the system text prompt; the answer arrives later through the listener, not on return.
	 */
	public void InputText() {

		// INPUT TEXT
		textListener = new Input.TextInputListener() {

			@Override
			public void input(String text) {
				// The entered text, or a fixed word on cancel, lands in message.
				message = text;
			}

			@Override
			public void canceled() {
				message = "cancled";
			}

		};

		input.setOnscreenKeyboardVisible(true);
		input.getTextInput(textListener, "enter your name", playerName, "");

	}

	// =====================------------------- Game
	// -----------------------------------

	public void InitScreenGame() {

		// Order matters: LoadLevel fills mas before InitTiles and InitItems read it, and InitTiles
		// sets sx and sy, which AddItem uses for positions.
		masTextScore.clear();

		InitBGGame();
		InitBGTime();
		LoadLevel();
		InitTiles();
		InitItems();
		InitText();
		InitButtonPause();
		InitButtonMusic();
		InitButtonSound();
		// StartUp runs last and sets drop, so the first frames settle the new board through
		// DropItems and CheckDropEnd.
		StartUp();

	}

	public void StartUp() {

		// Effects still running from the previous board are disposed of.
		for (int i = 0; i < masPar.size; i++) {
			masPar.get(i).dispose();
		}
		masPar.clear();
		// Each level gets level + 180 seconds, so level 1 has 181; score is not reset here, so it
		// builds up across levels.
		timeLevel = level + 180;
		timeLeft = timeLevel;
		scoreLevel = 0;
		itemsDelete = 0;
		statsItem = 0;
		start = false;
		// With drop set, CheckDropEnd runs on the next frame and clears any lines the random items
		// formed.
		drop = true;
		startChange = false;
		showStats = false;
		PlaySound(SoundDrop);

	}

	public void InitBG(Texture img) {

		// Fits a 1024 by 768 region to the screen width, keeping the 4:3 shape.
		rect = new TextureRegion(img, 0, 0, 1024, 768);
		actor = new Image(rect);
		actor.setWidth(W);
		actor.setHeight(W * 768 / 1024);
		actor.setX(0);
		// Centres it vertically: at W = 800 and H = 480 the height is 600 and y is -60.
		actor.setY(-(actor.getHeight() - H) / 2);

		grpGame.addActor(actor);

	}

	public void InitBGGame() {

		rect = new TextureRegion(imgBGGame, 0, 0, 1024, 768);
		actor = new Image(rect);
		actor.setWidth(W);
		// The game background keeps y = 0, so any extra height runs off the top.
		actor.setHeight(W * 768 / 1024);
		grpGame.addActor(actor);

	}

	public void InitTitle() {

		int row = 0;

		// Row 0 of the title texture holds one language and row 1 the other.
		if (Lang == "en") {
			row = 0;
		}

		if (Lang == "ru") {
			row = 1;
		}

		rect = new TextureRegion(imgTitle, 0, row * 128, 1024, 128);
		actor = new Image(rect);
		actor.setWidth(W * 0.9f);
		// The height is 128 scaled by W / 1024.
		actor.setHeight(128f / (1024f / W));
		actor.setX((W - actor.getWidth()) / 2);
		actor.setY(H - actor.getHeight());
		grpGame.addActor(actor);

	}

	/**
	 * Copies the map for the current level into mas.
	 */
	public void LoadLevel() {

		// every map is shared by three levels
		int map = (level - 1) / 3;
		// Levels 1–3 use map 0 and level 150 uses map 49. The clone keeps the shared map in
		// gameLevel from being changed through mas.
		mas = gameLevel.masLevels[map].clone();

	}

	/**
	 * Advances obj's frame once every speed + 1 calls; with speed 3, countAni climbs 1, 2, 3 and
	 * the fourth call resets it and moves the frame, wrapping to 0 after the last frame.
	 */
	public void Animate(GameObject obj, int speed) {

		if (obj.countAni < speed) {
			obj.countAni++;
		} else {
			obj.countAni = 0;
			if (obj.frame < obj.frames - 1) {
				obj.frame = obj.frame + 1;
			} else {
				obj.frame = 0;
			}
		}

	}

	/**
	 * Takes one second off timeLeft each time the accumulated delta passes one second; the
	 * remainder is dropped.
	 */
	public void CountTime() {
		curFrameTime = curFrameTime + dt;

		if (curFrameTime > 1f) {
			curFrameTime = 0;
			timeLeft = timeLeft - 1;
		}

		// ShowSplash pauses the game, and CountTime only runs while unpaused, so the lose panel
		// opens once.
		if (timeLeft == 0) {
			ShowSplash("lose");
		}

	}

	/**
	 * Draws running effects with the batch over the stage and disposes of finished ones.
	 */
	public void DrawParticles() {
		for (int i = 0; i < masPar.size; i++) {
			parEffect = masPar.get(i);

			if (!parEffect.isComplete()) {
				parEffect.draw(batch, dt);
			} else {
				parEffect.dispose();
				masPar.removeIndex(i);
			}
		}
	}

	/**
	 * Returns the angle in degrees, from -180 to 180, of the direction from the first point to the
	 * second.
	 */
	public float FindAngle(float x1, float y1, float x2, float y2) {
		return (float) (Math.atan2((y2 - y1), (x2 - x1)) * 180 / Math.PI);
	}

	public void AddScore(int match) {
		// For a match of 4 at level 2: 10 * (4 - 2)^2 * 2 = 80; a match of 2 scores nothing.
		scoreCount = (int) (10 * Math.pow(match - 2, 2) * level);
		score = score + scoreCount;
	}

	public void InitTiles() {

		// sx centres the field horizontally; sy is the top edge of row 0 measured down from the
		// top, plus one cell.
		sx = (int) ((W - ((fw) * cellSize)) / 2);
		sy = (int) (cellSize + (H - ((fh) * cellSize)) / 2);
		masTiles.clear();
		n = 0;

		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {

				// tile object for each cell, used for drawing and selection
				objTile = new GameObject();
				objTile.name = "imgTile" + masTiles.size;
				objTile.xp = x;
				objTile.yp = y;
				objTile.cell = fw * y + x;
				objTile.x = sx + x * cellSize;
				// Worked case at W = 800 and H = 480: cellSize 40, sx 80, sy 80, so row 0 sits at
				// y = 400 and row 9 at y = 40.
				objTile.y = H - (sy + y * cellSize);
				objTile.type = mas[fw * y + x];

				// Tile types 1 to 4 pick 64-pixel columns of the tile texture.
				rect = new TextureRegion(imgTile, (objTile.type - 1) * 64, 0, 64, 64);
				objTile.img = new Image(rect);
				objTile.img.setWidth(cellSize);
				objTile.img.setHeight(cellSize);
				objTile.img.setX(objTile.x);
				objTile.img.setY(objTile.y);

				// Type 0 cells still get an object so the index keeps matching the cell, but no
				// actor is shown.
				if (objTile.type > 0) {
					grpTiles.addActor(objTile.img);
				}

				masTiles.add(objTile);

			}
		}

	}

	/**
	 * Clears both item grids and puts a random item on every cell whose map tile is 1, 2 or 3.
	 */
	public void InitItems() {

		// make empty field
		for (int i = 0; i < fw * fh; i++) {
			items[i] = 0;
		}

		for (int i = 0; i < fw * fh; i++) {
			items2[i] = 0;
		}

		masItems.clear();

		// create items on field
		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {
				// Type 4 tiles and empty cells start without items.
				if (mas[fw * y + x] > 0 && mas[fw * y + x] < 4) {
					AddItem(x, y);
				}
			}
		}

	}

	/**
	 * Creates an item of random type at grid cell (xp, yp), registers it in items at once and adds
	 * its image, plus a bonus icon when it has one.
	 */
	public void AddItem(int xp, int yp) {

		obj = new GameObject();
		// idItem keeps counting across boards; RecalcId later renumbers ids to match indices.
		obj.id = idItem;
		obj.name = "item" + idItem;
		obj.width = cellSize;
		obj.height = cellSize;
		obj.xStart = sx + xp * cellSize;
		obj.yStart = H - (sy + yp * cellSize);
		obj.x = obj.xStart;
		obj.y = obj.yStart;

		obj.xp = xp;
		obj.yp = yp;
		obj.cell = fw * yp + xp;

		// Random type from 1 to maxItems.
		obj.type = (int) (Math.random() * maxItems) + 1;

		obj.speed = 16;
		obj.speedChange = 8;
		obj.countMove = 0;
		// Number of swap steps a cell-wide move takes, e.g. 40 / 8 = 5.
		obj.countMoveMax = (int) (cellSize / obj.speedChange);
		obj.bonus = 0;

		obj.checkDelete = false;

		// about 1 in 30 items may get a bonus (0 means none)
		if ((int) (Math.random() * 30) == 0) {
			obj.bonus = (int) (Math.random() * maxBonus);
		}

		// The cell counts as occupied from creation on.
		items[obj.cell] = obj.type;

		rect = new TextureRegion(imgItems, (obj.type - 1) * 128, 0, 128, 128);
		obj.img = new Image(rect);
		obj.img.setName(obj.name);
		obj.img.setWidth(obj.width);
		obj.img.setHeight(obj.height);
		obj.img.setX(obj.x);
		obj.img.setY(obj.y);

		grpField.addActor(obj.img);

		// if object has bonus
		if (obj.bonus > 0) {

			// Bonus icons are the second 128-pixel row of the items texture, shown at half size in
			// the item's lower-right corner.
			rect = new TextureRegion(imgItems, (obj.bonus - 1) * 128, 128, 128, 128);
			obj.imgBonus = new Image(rect);
			obj.imgBonus.setWidth(obj.width / 2);
			obj.imgBonus.setHeight(obj.height / 2);
			obj.imgBonus.setX(obj.x + obj.width - obj.imgBonus.getWidth() - 4 * ss);
			obj.imgBonus.setY(obj.y + 4 * ss);

			grpField.addActor(obj.imgBonus);

		}

		masItems.add(obj);

		idItem++;

	}

	/**
	 * Starts a swap by copying the first item's fields into objSelect1, only when no first item is
	 * held yet.
	 */
	public void SelectItem1(GameObject obj) {

		if (!selectFirst) {

			selectFirst = true;

			// The fields are copied because items are moved and renumbered after this.
			objSelect1.name = obj.name;
			objSelect1.id = obj.id;
			objSelect1.x = obj.x;
			objSelect1.y = obj.y;
			objSelect1.xp = obj.xp;
			objSelect1.yp = obj.yp;
			objSelect1.cell = obj.cell;
			objSelect1.type = obj.type;

			obj.selected = true;
			HighlightTile(obj.cell, true);
			PlaySound(SoundDrop);

		}

	}

	/**
	 * Takes a neighbour of the first item as the second and starts the swap, or drops the
	 * selection when the item is not a neighbour.
	 */
	public void SelectItem2(GameObject obj) {

		if (selectFirst && !selectSecond) {

			// check if second object is near with first object (left and right only in the same row)
			if (((obj.cell == objSelect1.cell - 1 || obj.cell == objSelect1.cell + 1) && obj.yp == objSelect1.yp || obj.cell == objSelect1.cell - fw || obj.cell == objSelect1.cell + fw)) {

				selectSecond = true;

				objSelect2.name = obj.name;
				objSelect2.id = obj.id;
				objSelect2.x = obj.x;
				objSelect2.y = obj.y;
				objSelect2.xp = obj.xp;
				objSelect2.yp = obj.yp;
				objSelect2.cell = obj.cell;
				objSelect2.type = obj.type;

				// free both cells while the items are swapped
				items[objSelect1.cell] = 0;
				items[objSelect2.cell] = 0;

				obj.selected = true;

				HighlightTile(obj.cell, true);
				PlaySound(SoundDrop);

			} else {

				// The caller then runs SelectItem1 on the same item, so tapping a non-neighbour
				// moves the selection to it.
				selectFirst = false;

				ClearHighlight();

			}

		}

	}

	/**
	 * Extends the mode-1 chain while a finger is down and the board is still.
	 */
	public void IsTouched(GameObject objItem) {

		if (!drop && mode == 1) {

			// check match only if have a finger on screen
			if (startSelect) {

				if (!obj.selected) {

					// The last entry of masDelete is the end of the chain so far.
					objPre = masDelete.get(masDelete.size - 1);

					// check if object are one type
					if (obj.type > 0 && obj.type == objPre.type) {
						// Exactly one step in x on the same row or one step in y in the same
						// column; diagonal neighbours fail.
						if (Math.abs(obj.xp - objPre.xp) == 1 && obj.yp == objPre.yp || Math.abs(obj.yp - objPre.yp) == 1 && obj.xp == objPre.xp) {

							HighlightTile(obj.cell, true);
							CheckAddDelete(obj.cell, obj.type);

						}
					}
				}

			}

		}

	}

	/**
	 * In mode 0, lights the tile under an item that is not selected.
	 */
	public void NotTouched(GameObject objItem) {

		if (!drop && mode == 0) {

			// if object not selected
			if (!objItem.selected) {
				HighlightTile(objItem.cell, true);
			}
		}

	}

	public void HighlightTiles() {

		for (int i = 0; i < masDelete.size; i++) {
			HighlightTile(masDelete.get(i).cell, true);
		}

	}

	/**
	 * Row 64 of the tile texture is the lit look and row 0 the normal one; empty tiles are left
	 * alone.
	 */
	public void HighlightTile(int cell, boolean pointed) {

		objTile = masTiles.get(cell);

		// if not empty tile
		if (objTile.type > 0) {

			if (!pointed) {
				rect = new TextureRegion(imgTile, (objTile.type - 1) * 64, 0, 64, 64);
			} else {
				rect = new TextureRegion(imgTile, (objTile.type - 1) * 64, 64, 64, 64);
			}
			objTile.img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect)));

		}

	}

	public void ClearHighlight() {

		for (int i = 0; i < masTiles.size; i++) {
			HighlightTile(masTiles.get(i).cell, false);
		}

	}

	public void SmashTile(int n) {

		// Out-of-range cells, such as those from neighbour arithmetic past the grid, are ignored.
		if (n >= 0 && n < fw * fh) {
			objTile = masTiles.get(n);
			// add blast
			AddBlast(objTile.x, objTile.y);
			// lower the tile type by one step
			if (objTile.type == 2) {
				objTile.type = 1;
			}
			// A type 3 tile fails the test above and becomes 2 here; the type 2 test has already
			// run, so it is not lowered again, and 4 becomes 3 below. Each call thus lowers types
			// 2 to 4 by exactly one, and type 1 stays 1.
			if (objTile.type == 3) {
				objTile.type = 2;
			}
			if (objTile.type == 4) {
				objTile.type = 3;
			}

			rect = new TextureRegion(imgTile, (objTile.type - 1) * 64, 0, 64, 64);
			objTile.img.setDrawable(new TextureRegionDrawable(new TextureRegion(rect)));
		}

	}

	public void InitBGTime() {

		// The time bar sits at the right edge, centred under the corner buttons.
		actTimeBase = new Image(imgTimeBase);
		actTimeBase.setWidth(16 * ss);
		actTimeBase.setHeight(0.7f * H);
		actTimeBase.setX(W - (bGameWidth + actTimeBase.getWidth()) / 2 - 4 * ss);
		actTimeBase.setY((H - actTimeBase.getHeight()) / 2);
		grpGame.addActor(actTimeBase);
		// The scale bar is inset by 2 scaled pixels on each side; DrawTime shrinks it with
		// setScaleY, which scales from its bottom edge.
		actTimeScale = new Image(imgTimeScale);
		actTimeScale.setWidth(actTimeBase.getWidth() - 4 * ss);
		actTimeScale.setHeight(actTimeBase.getHeight() - 4 * ss);
		actTimeScale.setX(actTimeBase.getX() + (actTimeBase.getWidth() - actTimeScale.getWidth()) / 2);
		actTimeScale.setY(actTimeBase.getY() + 2 * ss);
		grpGame.addActor(actTimeScale);

	}

	public void UncheckDeleteItems() {

		for (int i = 0; i < masItems.size; i++) {
			masItems.get(i).checkDelete = false;
		}

	}

	/**
	 * Flood search for same-type neighbours: masDelete works as a queue, each call adds matching
	 * neighbours of one entry, and countItemsNear moves on to the next entry.
	 */
	public void CheckDelete(int cell, int type) {

		found = false;

		// For fw = 16, cell 35 gives yp = 2 and xp = 3.
		yp = cell / fw;
		xp = cell - yp * fw;

		// left neighbour
		cellNear = cell - 1;

		if (xp > 0) {
			if (cellNear >= 0) {
				CheckAddDelete(cellNear, type);
			}
		}

		// right neighbour
		cellNear = cell + 1;

		if (xp < fw - 1) {
			if (cellNear < mas.length) {
				CheckAddDelete(cellNear, type);
			}
		}

		// upper neighbour
		cellNear = cell - fw;

		if (yp > 0) {
			if (cellNear >= 0) {
				CheckAddDelete(cellNear, type);
			}
		}

		// lower neighbour
		cellNear = fw + cell;

		if (yp < fh - 1) {
			if (cellNear < mas.length) {
				CheckAddDelete(cellNear, type);
			}
		}

		// Moves to the next queued entry.
		countItemsNear++;

		// if we have found something new
		if (found || countItemsNear < masDelete.size) {
			// Recursion visits the entries in the order they were queued.
			CheckDelete(masDelete.get(countItemsNear).cell, masDelete.get(countItemsNear).type);
		}

	}

	/**
	 * Adds the item at cell to masDelete when its type matches and it is not queued yet; empty
	 * cells hold 0 and never match an item type.
	 */
	public void CheckAddDelete(int cell, int type) {

		// same type of object
		if (items[cell] == type) {
			// do not repeat check-delete for the same object
			if (!CheckRepeat(cell)) {

				// GetItemID finds the item by cell, so item cells must be current.
				id = GetItemID(cell);
				obj = masItems.get(id);
				obj.checkDelete = true;
				masDelete.add(obj);
				found = true;
			}
		}

	}

	// finds the index of the item in masItems by its cell

	public int GetItemID(int cell) {

		// When no item has the cell, the result stays 0, which is also the index of the first
		// item.
		int id = 0;

		for (int i = 0; i < masItems.size; i++) {
			if (masItems.get(i).cell == cell) {
				id = i;
				break;
			}
		}

		return id;

	}

	/**
	 * Linear search over masDelete by cell.
	 */
	public boolean CheckRepeat(int cell) {

		boolean result = false;

		for (int i = 0; i < masDelete.size; i++) {
			if (masDelete.get(i).cell == cell) {
				result = true;
				break;
			}
		}

		return result;

	}

	/**
	 * Moves each falling item down by its speed per frame until it lands, then checks whether all
	 * have landed.
	 */
	public void DropItems() {

		if (drop) {

			// items fall from top to bottom,
			// so they are processed from the bottom to the top
			for (int i = masItems.size - 1; i >= 0; i--) {
				// The grid position is recomputed from pixels each frame: with sx = 80, sy = 80, H
				// = 480 and a 40-pixel cell, an item at x = 120, y = 360 is at xp = 1, yp = 1.
				obj = masItems.get(i);

				// get this position cell
				obj.xp = (int) ((obj.x - sx) / obj.width);
				obj.yp = (int) ((H - (obj.y + sy)) / obj.height);
				obj.cell = obj.yp * fw + obj.xp;

				// if object is at the bottom bound of map
				// stop fall and add object to field
				if (obj.yp == fh - 1) {
					// The bottom row always stops the item.
					StopDrop(obj);
				}

				else {

					// drop only onto a supported ground type
					if (masTiles.get(obj.cell + fw).type > 0 && masTiles.get(obj.cell + fw).type < 4) {

						// if cell below object is empty than drop
						if (items[obj.cell + fw] == 0 && obj.yp < fh) {

							// 16 pixels per frame, so a 40-pixel cell takes two or three frames
							// and the item is not cell-aligned in between.
							obj.y = obj.y - obj.speed;
							obj.drop = true;
							obj.img.setY(obj.y);

							if (obj.bonus > 0) {
								obj.imgBonus.setY(obj.y + 4 * ss);
							}

							// cell is free while the object is moving
							items[obj.cell] = 0;

						} else {
							StopDrop(obj);
						}

					} else {
						StopDrop(obj);
					}

				}

			}

			CheckDropEnd();

		}

	}

	/**
	 * Snaps a falling item to the top of the row it is in and registers its type there; items that
	 * were not falling are left alone.
	 */
	public void StopDrop(GameObject obj) {

		if (obj.drop) {
			obj.drop = false;
			// For yp = 3 with sy = 80, a 40-pixel cell and H = 480, y becomes 480 - 200 = 280.
			obj.y = H - (sy + obj.yp * obj.height);
			obj.img.setY(obj.y);
			items[obj.cell] = obj.type;
		}

	}

	/**
	 * Once nothing is falling, settles the board: rewrites items, refills empty cells, finds and
	 * removes lines, and starts another drop if anything was removed.
	 */
	public void CheckDropEnd() {

		// check if some items are dropping
		int count = 0;

		for (int i = 0; i < masItems.size; i++) {

			if (masItems.get(i).drop) {
				count++;
			}

		}

		if (count == 0) {

			drop = false;
			// Item cells were cleared while moving, so items is rebuilt from the settled items
			// first.
			SetFieldType();
			// New items appear directly in empty playable cells; they do not fall in.
			AddNew();
			CheckLines();
			DeleteItems();

			// masDelete still holds the lines just removed; three or more means the board changed,
			// so a further drop pass runs and cascades chain on.
			if (masDelete.size > 2) {
				drop = true;
			}

		}

		// Runs on every drop frame, so the level can end mid-cascade.
		CheckLevelEnd();

	}

	/**
	 * Writes each item's type into its current cell.
	 */
	public void SetFieldType() {

		// refresh the field types after items moved to other cells

		for (int i = 0; i < masItems.size; i++) {

			obj = masItems.get(i);
			items[obj.cell] = obj.type;

		}

	}

	/**
	 * Prints a grid row by row to standard output.
	 */
	public void ShowMap(int[] mas) {

		String fieldString = "";

		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {

				fieldString = fieldString + mas[fw * y + x];
			}
			System.out.println(fieldString);
			fieldString = "";

		}

		System.out.println("");
	}

	/**
	 * Fills every empty cell whose tile is 1, 2 or 3; type 4 and type 0 cells stay empty.
	 */
	public void AddNew() {

		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {

				cell = fw * y + x;
				// Relies on SetFieldType having written settled items into items first.
				if (items[cell] == 0 && masTiles.get(cell).type > 0 && masTiles.get(cell).type != 4) {
					AddItem(x, y);
				}
			}
		}

	}

	/**
	 * Marks every horizontal and vertical run of three or more equal items in items2, then
	 * collects the marked items into masDelete.
	 */
	public void CheckLines() {

		// use temporary matrix for checklines
		// make empty
		for (int i = 0; i < fw * fh; i++) {
			items2[i] = 0;
		}

		// check horizontal line
		for (int x = 0; x < fw - 2; x++) {
			// x stops at fw - 3, so cell + 2 stays on the same row: for x = 13 the cells are 13,
			// 14 and 15.
			for (int y = 0; y < fh; y++) {
				cell = fw * y + x;
				if (items[cell] > 0 && items[cell] == items[cell + 1] && items[cell] == items[cell + 2]) {
					items2[cell] = 1;
					items2[cell + 1] = 1;
					items2[cell + 2] = 1;
				}
			}
		}

		// check vertical line

		for (int x = 0; x < fw; x++) {
			// y stops at fh - 3, so cell + 2 * fw stays inside the grid.
			for (int y = 0; y < fh - 2; y++) {
				cell = fw * y + x;
				if (items[cell] > 0 && items[cell] == items[cell + fw]
						&& items[cell] == items[cell + fw * 2]) {
					items2[cell] = 1;
					items2[cell + fw] = 1;
					items2[cell + fw * 2] = 1;
				}
			}
		}

		// Overlapping runs share marks, so a run of five or an L shape lists each item once.
		AddDelete();

	}

	/**
	 * Rebuilds masDelete from the marks in row-major order.
	 */
	public void AddDelete() {

		masDelete.clear();

		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {
				cell = fw * y + x;
				if (items2[cell] == 1) {
					// Clearing the mark here leaves items2 empty for the next check.
					items2[cell] = 0;

					obj = masItems.get(GetItemID(cell));
					obj.checkDelete = true;
					masDelete.add(obj);
				}
			}
		}

	}

	/**
	 * Removes every marked item when at least three are queued, scores them, smashes tiles and
	 * fires bonuses.
	 */
	public void DeleteItems() {

		scorePerClick = 0;
		countItemsNear = 0;

		if (masDelete.size > 2) {

			// scores
			blast = false;
			// The score grows with the square of the count: 3 items give 9, 5 items give 25, 5 per
			// item.
			scorePerClick = (int) Math.pow(masDelete.size, 2);
			scorePerItem = scorePerClick / masDelete.size;
			score = score + scorePerClick;
			scoreLevel = scoreLevel + scorePerClick;

			// delete items
			for (int i = masItems.size - 1; i >= 0; i--) {
				// The loop runs from the end because removeIndex shifts later entries.
				obj = masItems.get(i);

				if (obj.checkDelete) {
					items[obj.cell] = 0;
					itemsDelete++;

					// The blast sound plays once per removal.
					if (soundPlay && !blast) {
						SoundBlast.play();
						blast = true;
					}

					// The tile under the item drops one step unless it is already type 1.
					if (masTiles.get(obj.cell).type > 1) {
						SmashTile(obj.cell);
					}

					// Tiles of type 4 in the four neighbouring cells lose a step when an item next
					// to them is removed. They never hold items themselves.
					if (obj.xp > 0) {
						if (masTiles.get(obj.cell - 1).type == 4) {
							SmashTile(obj.cell - 1);
						}
					}

					if (obj.xp < fw - 1) {
						if (masTiles.get(obj.cell + 1).type == 4) {
							SmashTile(obj.cell + 1);
						}
					}

					if (obj.cell - fw >= 0) {
						if (masTiles.get(obj.cell - fw).type == 4) {
							SmashTile(obj.cell - fw);
						}
					}

					if (obj.cell + fw <= fw * fh - 1) {
						if (masTiles.get(obj.cell + fw).type == 4) {
							SmashTile(obj.cell + fw);
						}
					}

					// The actor is removed from the field group; the object leaves masItems below.
					grpField.removeActor(obj.img);

					if (obj.bonus > 0) {
						grpField.removeActor(obj.imgBonus);
						// Bonuses fire during the loop, so their tile changes land before later
						// items are handled.
						ActivateBonus(obj.bonus, obj.xp, obj.yp, obj.cell);
					}

					// removeIndex(i) is safe here because the loop runs backwards.
					masItems.removeIndex(i);

				}
			}

		}

		// Renumbers after every call so each id matches its index again; ChangeItems looks items
		// up by that id.
		RecalcId();

	}

	/**
	 * Shows scorePerItem one cell above the item; DrawTextScore moves and removes the label.
	 */
	public void AddTextScore(GameObject objItem) {

		objTextScore = new GameObject();
		objTextScore.x = objItem.x;
		objTextScore.y = objItem.y + cellSize;
		objTextScore.count = 0;

		str = Integer.toString(scorePerItem);
		objTextScore.lbl = new Label(str, style);
		objTextScore.lbl.setX(objTextScore.x);
		objTextScore.lbl.setY(objTextScore.y);
		objTextScore.count = 0;
		objTextScore.lbl.setTouchable(Touchable.disabled);
		grpGame.addActor(objTextScore.lbl);

		masTextScore.add(objTextScore);

	}

	/**
	 * Keeps id and name equal to the index after removals.
	 */
	public void RecalcId() {

		for (int i = 0; i < masItems.size; i++) {
			masItems.get(i).id = i;
			masItems.get(i).name = "item" + i;
		}

	}

	/**
	 * Applies bonus 1 to 4 at the removed item's cell; other values do nothing here.
	 */
	public void ActivateBonus(int bonus, int xp, int yp, int cell) {

		int countSmash = 0;
		masSmash.clear();
		numCount = 0;

		// 1 = extra time
		// 2 = bomb, smash tiles in a 3x3 square around the item
		// 3 = smash 5 random tiles
		// 4 = cross, smash the row and the column of the item

		// ---------------------------// time //---------------------------

		if (bonus == 1) {

			// Bonus time: adds 20 seconds and makes the new remainder the full bar, so 50 seconds
			// left becomes 70 with a full bar.
			numBonus = 20;

			timeLeft = timeLeft + numBonus;
			timeLevel = timeLeft;

		}

		// ---------------------------// bomb //---------------------------

		if (bonus == 2) {

			numBonus = 1;

			// numBonus = 1 gives a 3 by 3 square of offsets from -1 to 1.
			xStart = -numBonus;
			xEnd = numBonus;
			yStart = -numBonus;
			yEnd = numBonus;

			// clip the square at the field edges
			if (xp < numBonus) {
				// At xp = 0, xStart becomes 0; at xp = 15 (fw - 1), xEnd becomes 0, so the square
				// never wraps to the next row.
				xStart = -xp;
			}

			if (xp > fw - numBonus - 1) {
				xEnd = fw - xp - 1;
			}

			if (yp < numBonus) {
				yStart = -yp;
			}

			if (yp > fh - numBonus - 1) {
				yEnd = fh - yp - 1;
			}

			for (int y = yStart; y <= yEnd; y++) {
				for (int x = xStart; x <= xEnd; x++) {
					// Offset (x, y) from the centre cell is cell + fw * y + x.
					cell2 = fw * y + cell + x;

					// Only tiles above type 1 lose a step; every non-empty tile is redrawn unlit.
					if (masTiles.get(cell2).type > 1) {
						SmashTile(cell2);
					}

					if (masTiles.get(cell2).type > 0) {
						HighlightTile(cell2, false);
					}

				}
			}

		}

		// ---------------------------// missile //---------------------------

		if (bonus == 3) {

			numBonus = 5;

			// Candidates are all tiles still above type 1.
			for (int i = 0; i < fw * fh; i++) {
				if (masTiles.get(i).type > 1) {
					masSmash.add(masTiles.get(i).cell);
				}
			}

			// make sure we do not smash more than there is
			if (numBonus > masSmash.size)
				numBonus = masSmash.size;

			// Picks distinct random cells: each pick is removed from masSmash, so up to five
			// different tiles lose one step.
			while (countSmash < numBonus) {

				countSmash++;

				rnd = (int) (Math.random() * masSmash.size);
				SmashTile(masSmash.get(rnd));
				masSmash.removeIndex(rnd);

			}

		}

		// --------------------- // cross // -------------------------

		if (bonus == 4) {

			// The cross runs along the whole row and column of the item.
			xStart = 0;
			xEnd = fw;

			// row
			for (int i = xStart; i < xEnd; i++) {
				cell2 = fw * yp + i;

				// The row and column tests read mas, the level map, whose values SmashTile does
				// not change.
				if (mas[cell2] > 1) {
					SmashTile(cell2);
				}

				if (mas[cell2] > 0) {
					HighlightTile(cell2, false);
				}

			}

			yStart = 0;
			yEnd = fh;

			// column
			for (int i = yStart; i < yEnd; i++) {
				cell2 = fw * i + xp;

				if (mas[cell2] > 1) {
					SmashTile(cell2);
				}

				if (mas[cell2] > 0) {
					HighlightTile(cell2, false);
				}

			}

		}

		numCount = 0;
		// The level may end from the smashes alone.
		bonusActive = false;

		CheckLevelEnd();

	}

	/**
	 * Prints the current tile types row by row to standard output.
	 */
	public void ShowTiles() {

		String fieldString = null;
		for (int y = 0; y < fh; y++) {
			for (int x = 0; x < fw; x++) {
				objTile = masTiles.get(fw * y + x);
				fieldString = fieldString + objTile.type;
			}
			System.out.println(fieldString);
			fieldString = "";

		}

		System.out.println("");

	}

	/**
	 * Sets the time bar to the remaining share in whole percent.
	 */
	public void DrawTime() {

		if (timeLevel > 0) {
			// Integer percent: 90 of 181 seconds gives 9000 / 181 = 49, so the bar scale is 0.49.
			timeProc = timeLeft * 100 / timeLevel;
		}

		actTimeScale.setScaleY(timeProc / 100f);
	}

	/**
	 * While a second item is held, steps the swap once per frame.
	 */
	public void DrawItems() {

		if (selectSecond) {
			ChangeItems(objSelect1.cell, objSelect2.cell);
		}

	}

	/**
	 * First call: tries the swap in items and keeps it only if it makes a line. Later calls:
	 * slides both items one step per frame, and after a full cell settles them and removes the new
	 * lines.
	 */
	public void ChangeItems(int cell, int cell2) {

		if (!checkChange) {

			// Trial swap of the two types in the item grid.
			items[cell] = objSelect2.type;
			items[cell2] = objSelect1.type;

			// the swap is allowed only if it makes new lines
			CheckLines();

			// Any new line commits the swap and starts the animation.
			if (masDelete.size > 0) {
				startChange = true;
				checkChange = true;
			} else {

				// restore field
				selectFirst = false;
				selectSecond = false;
				checkChange = false;
				startChange = false;

				// No line: the types go back and both selections are cleared.
				items[cell] = objSelect1.type;
				items[cell2] = objSelect2.type;
				ClearHighlight();
				UncheckDeleteItems();

			}

		}

		if (checkChange) {

			// the two items being swapped
			obj = masItems.get(objSelect1.id);
			obj2 = masItems.get(objSelect2.id);

			// countMove runs 0, 8, ... 32 for a 40-pixel cell, so five frames move the items one
			// cell and the sixth call, at 40, finishes.
			if (obj.countMove > -cellSize && obj.countMove < cellSize) {

				if (obj.yp == obj2.yp) {

					if (obj.xp < obj2.xp) {
						// Same row: the first item moves toward the second and the second moves
						// the opposite way.
						obj.dx = 1;
					} else {
						obj.dx = -1;
					}

					obj.x = obj.x + obj.dx * obj.speedChange;
					obj2.x = obj2.x - obj.dx * obj.speedChange;

				}

				if (obj.xp == obj2.xp) {

					if (obj.yp < obj2.yp) {
						// Screen y grows upward while yp grows downward, so the item in the higher
						// row moves down with dy = -1.
						obj.dy = -1;
					} else {
						obj.dy = 1;
					}

					obj.y = obj.y + obj.dy * obj.speedChange;
					obj2.y = obj2.y - obj.dy * obj.speedChange;

				}

				obj.img.setX(obj.x);
				obj.img.setY(obj.y);

				if (obj.bonus > 0) {
					obj.imgBonus.setX(obj.x + obj.width - obj.imgBonus.getWidth() - 4 * ss);
					obj.imgBonus.setY(obj.y + 4 * ss);
				}

				obj2.img.setX(obj2.x);
				obj2.img.setY(obj2.y);
				if (obj2.bonus > 0) {
					obj2.imgBonus.setX(obj2.x + obj2.width - obj2.imgBonus.getWidth() - 4 * ss);
					obj2.imgBonus.setY(obj2.y + 4 * ss);
				}

				// Only the first item's counter tracks progress.
				obj.countMove = obj.countMove + obj.speedChange;

			} else {

				// Finishing: reset the counter and both selections, then read the new grid cells
				// from pixel positions.
				obj.countMove = 0;
				selectFirst = false;
				selectSecond = false;
				checkChange = false;
				startChange = false;
				ClearHighlight();

				// update items cell position
				obj.xp = (int) ((obj.x - sx) / cellSize);
				// Positions are whole cells apart after the slide, so the division lands exactly
				// on the new row.
				obj.yp = (int) ((H - (obj.y + sy)) / cellSize);
				obj.cell = obj.yp * fw + obj.xp;

				obj2.xp = (int) ((obj2.x - sx) / cellSize);
				obj2.yp = (int) ((H - (obj2.y + sy)) / cellSize);
				obj2.cell = obj2.yp * fw + obj2.xp;

				// cell now holds the second item's type and cell2 the first's, matching where they
				// moved.
				items[cell] = objSelect2.type;
				items[cell2] = objSelect1.type;

				// remove the new lines and let the items drop
				UncheckDeleteItems();
				// The lines found during the trial were linked to items by their old cells;
				// clearing the marks and checking again links them to the moved items before
				// removal.
				CheckLines();
				DeleteItems();

				// Removed cells are then refilled through the drop cycle.
				drop = true;

				PlaySound(SoundDrop);

			}

		}

	}

	/**
	 * Centres the effect in the cell whose lower-left corner is (xPos, yPos).
	 */
	public void AddBlast(float xPos, float yPos) {
		// add blast
		InitPar(cellSize / 2 + xPos, cellSize / 2 + yPos);
	}

	/**
	 * Counts up the three stats numbers one after another, each over about 30 frames, then shows
	 * the total.
	 */
	public void DrawStats() {

		int stepCount = 30;

		if (SplashStatus == "stats") {

			// items
			if (statsItem == 0) {

				// For 45 items the step is 1.5 per frame.
				inc = 1f * itemsDelete / stepCount;

				// The count stops once the next step would reach or pass the target and snaps to
				// it; a target of 0 gives a step of 0 and moves on at once.
				if (countItemsDelete + inc < itemsDelete) {
					countItemsDelete = countItemsDelete + inc;
					PlaySound(SoundMenuSelect);
				} else {
					// statsItem goes 0, 1, 2, 3: items, level score, time bonus, then the total
					// label.
					statsItem++;
					countItemsDelete = itemsDelete;
				}

			}

			if (statsItem == 1) {

				inc = 1f * scoreLevel / stepCount;

				if (countScoreLevel + inc < scoreLevel) {
					countScoreLevel = countScoreLevel + inc;
					PlaySound(SoundMenuSelect);
				} else {
					statsItem++;
					countScoreLevel = scoreLevel;
				}

			}

			if (statsItem == 2) {

				inc = 1f * timeBonus / stepCount;

				if (countTimeBonus + inc < timeBonus) {
					countTimeBonus = countTimeBonus + inc;
					PlaySound(SoundMenuSelect);
				} else {
					statsItem++;
					countTimeBonus = timeBonus;
				}

			}

			// Added from then on each frame while the panel is up.
			if (statsItem == 3) {
				grpSplash.addActor(lblStatsTotalScore);
			}

			lblStatsItems.setText(Integer.toString((int) (countItemsDelete)));
			lblStatsTimeBonus.setText(Integer.toString((int) (countTimeBonus)));
			lblStatsScore.setText(Integer.toString((int) (countScoreLevel)));

		}

	}

	/**
	 * Raises each floating score label half a pixel per frame and removes it after cellSize
	 * frames, e.g. 20 pixels over 40 frames.
	 */
	public void DrawTextScore() {

		for (int i = 0; i < masTextScore.size; i++) {
			obj = masTextScore.get(i);
			obj.y = obj.y + 0.5f;
			obj.count++;
			obj.lbl.setY(obj.y);

			if (obj.count >= cellSize) {
				grpGame.removeActor(obj.lbl);
				masTextScore.removeIndex(i);
			}

		}

	}

	@Override
	public void render() {

		// dt feeds CountTime, the particles and the swap and drop logic through this frame.
		dt = Gdx.graphics.getDeltaTime();
		curFrame = curFrame + dt;

		mouseX = input.getX();
		mouseY = input.getY();

		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Actor animation time is capped at 1/30 of a second so a long frame does not jump ahead.
		stage.act(Math.min(dt, 1 / 30f));
		stage.draw();

		// The batch draws after the stage, so particles appear over all actors.
		batch.begin();
		batch.setColor(Color.WHITE);
		if (status == "menu") {
			DrawScreenMenu();
		} else if (status == "levels") {
			DrawScreenLevels();
		} else if (status == "game") {
			DrawScreenGame();
		} else if (status == "scores") {
			DrawScreenScore();
		} else if (status == "options") {
			DrawScreenOptions();
		} else if (status == "help") {
			DrawScreenHelp();
		} else if (status == "credits") {
			DrawScreenCredits();
		}
		batch.end();

	}

	public void DrawScreenMenu() {

	}

	public void DrawScreenLevels() {

	}

	public void DrawScreenGame() {

		// While paused, only DrawStats runs, so the stats counters animate with the board frozen.
		if (!paused) {

			CountTime();
			CheckControls();
			DropItems();
			DrawItems();
			DrawTime();
			DrawParticles();
			DrawText();
			DrawTextScore();

		}

		// The stats panel updates even while paused.
		DrawStats();

	}

	/**
	 * Refreshes the score and frame-rate text every frame.
	 */
	public void DrawText() {

		lblScore.setText(StringScore + ": " + Integer.toString(score));
		lblFPS.setText(Integer.toString(Gdx.graphics.getFramesPerSecond()));

	}

	public void DrawScreenScore() {

	}

	public void DrawScreenOptions() {

	}

	public void DrawScreenHelp() {

	}

	public void DrawScreenCredits() {

	}

	public void InitTextInfo() {

		for (int i = 0; i < masHelp.size; i++) {

			str = masHelp.get(i);
			// yStart is half the block height, lifting the block so the lines sit around the
			// centre.
			yStart = (int) ((masHelp.size * font.getLineHeight()) / 2);
			lbl = new Label(str, style);
			lbl.setX((W - lbl.getWidth()) / 2);
			// Lines are spaced two label heights apart.
			lbl.setY(yStart + (H - lbl.getHeight() - (i) * lbl.getHeight() * 2) / 2);
			lbl.setTouchable(Touchable.disabled);
			grpGame.addActor(lbl);

		}

		InitTextCredits();

	}

	/**
	 * Puts two credit lines, centred, near the bottom edge.
	 */
	public void InitTextCredits() {

		Array<String> masCredits = new Array<String>();

		masCredits.add(StringAuthor + " (c) 2016");
		masCredits.add("www.studio.example");

		for (int i = 0; i < masCredits.size; i++) {

			str = masCredits.get(i);
			lbl = new Label(str, style);
			lbl.setX((W - lbl.getWidth()) / 2);
			// Line i sits (size - i) label heights above the bottom, so the first line is highest.
			lbl.setY((masCredits.size * lbl.getHeight() - i * lbl.getHeight()));
			lbl.setTouchable(Touchable.disabled);
			grpGame.addActor(lbl);

		}
	}

	public void CheckControls() {

		// debug keys: P next level, O previous level, Z restart, X clear tiles
		if (input.isKeyJustPressed(Input.Keys.P)) {
			if (level < maxLevel) {
				level++;
				InitScreen();
			}
		}
		if (input.isKeyJustPressed(Input.Keys.O)) {
			if (level > 1) {
				level--;
				InitScreen();

			}
		}

		if (input.isKeyJustPressed(Input.Keys.Z)) {
			InitScreen();
		}

		// Held rather than just pressed: every tile becomes type 1, which ends the level.
		if (input.isKeyPressed(Input.Keys.X)) {

			for (int i = 0; i < masTiles.size; i++) {
				masTiles.get(i).type = 1;
			}

			CheckLevelEnd();

		}

		// handle touches only when nothing is moving
		if (!drop && !checkChange) {

			// A new touch starts a selection only while nothing falls or swaps.
			if (input.justTouched()) {

				// check mouse pos
				GetMousePos();
				// cellPre is updated only on the first touch, so any later drag into another cell
				// counts as a slide.
				objMouse.cellPre = objMouse.cell;

				// if mouse position inside play field
				if (InsideMap()) {

					// InsideMap has already checked that the cell's tile can hold an item.
					startSelect = true;

					// get object and add it to array of items for deleting
					obj = masItems.get(GetItemID(objMouse.cell));
					obj.checkDelete = true;
					if (!obj.selected) {
						obj.selected = true;
					}
					// The touched item starts a new chain for mode 1.
					masDelete.clear();
					masDelete.add(obj);
					countItemsNear = 0;
					HighlightTile(obj.cell, true);

					if (mode == 0) {
						// second item is selected only in mode 0
						SelectItem2(obj);
					}

					// On a first tap, SelectItem2 does nothing and this selects the item; after a
					// successful second pick it also does nothing because a first item is held.
					SelectItem1(obj);
				}

			}

			// if touch finger or mouse
			if (input.isTouched()) {

				// Drag handling: mode 0 swaps on a slide into a neighbour cell, mode 1 grows the
				// chain.
				GetMousePos();

				// if mouse position inside play field
				if (InsideMap()) {

					if (mode == 0) {
						// check if mouse slide to new cell
						if (objMouse.cell != objMouse.cellPre) {

							// A slide into a non-neighbour cell cancels the selection inside
							// SelectItem2.
							SelectItem2(masItems.get(GetItemID(objMouse.cell)));

						}
					}

					if (mode == 1) {

						// check object touched by mouse
						IsTouched(masItems.get(GetItemID(objMouse.cell)));
					}
				}

			} else {

				// On release in mode 1 the chain is cleared from view and removed if it holds
				// three or more.
				if (mode == 1) {
					startSelect = false;
					setFirst = false;

					ClearHighlight();

					if (masDelete.size > 2) {
						PlaySound(SoundDrop);
						DeleteItems();

						drop = true;

					}

				}

			}
		}

	}

	/**
	 * Turns the raw pointer position, y measured down from the top, into a grid cell.
	 */
	public void GetMousePos() {

		objMouse.x = mouseX;
		objMouse.y = mouseY;
		objMouse.xp = (int) ((objMouse.x - sx) / cellSize);
		// With sy = 80, a 40-pixel cell and mouseY = 130: (130 - 80 + 40) / 40 = 2.25, row 2,
		// whose tile covers 120 to 160 pixels from the top.
		objMouse.yp = (int) ((objMouse.y - sy + cellSize) / cellSize);
		objMouse.cell = objMouse.yp * fw + objMouse.xp;

	}

	/**
	 * Checks the pointer is inside the field and on a tile that can hold items; the bounds tests
	 * come first, so a cell outside the grid is never read from masTiles.
	 */
	public boolean InsideMap() {

		// if click inside play field
		return (mouseX > sx && mouseX < sx + fw * cellSize && mouseY > sy - cellSize && mouseY < ((sy - cellSize) + fh * cellSize) && masTiles.get(objMouse.cell).type > 0 && masTiles
				.get(objMouse.cell).type < 4);

	}

	/**
	 * The level is done when no tile is above type 1.
	 */
	public void CheckLevelEnd() {

		boolean end = false;
		int checkEnd = 0;

		for (int i = 0; i < masTiles.size; i++) {
			if (masTiles.get(i).type > 1) {
				checkEnd++;
			}
		}

		if (checkEnd == 0) {
			end = true;
		}

		// showStats keeps the panel from opening again, since this runs on every drop frame.
		if (end && !showStats) {
			showStats = true;
			SplashStatus = "stats";
			ShowStats();
		}

	}

	/**
	 * Pauses the game, adds the remaining seconds to the score as a time bonus, and opens the
	 * animated stats panel.
	 */
	public void ShowStats() {

		paused = true;
		stats = true;

		countGoldLevel = 0;
		countScoreLevel = 0;
		countItemsDelete = 0;
		countTimeBonus = 0;

		// 37 seconds left add 37 points.
		timeBonus = timeLeft;
		score = score + timeBonus;

		InitStats();

		PlaySound(SoundSplash);

		if (android) {
			myRequestHandler.showAds(true);
		}

	}

	/**
	 * Builds the stats panel with labels starting at 0 for DrawStats to count up.
	 */
	public void InitStats() {

		grpSplash.clear();

		paused = true;

		// The panel image comes from the splash texture.
		imgStats = new Image(imgSplash);
		imgStats.setWidth(400 * ss);
		imgStats.setHeight(330 * ss);
		imgStats.setX((W - imgStats.getWidth()) / 2);
		imgStats.setY((H - imgStats.getHeight()) / 2);
		grpSplash.addActor(imgStats);

		InitButtonClose(imgStats);

		lbl = new Label(StringLevelStats + ":", style);
		lbl.setX(imgStats.getX() + (imgStats.getWidth() - lbl.getWidth()) / 2);
		lbl.setY(imgStats.getY() + imgStats.getHeight() - 2 * lbl.getHeight());
		grpSplash.addActor(lbl);

		// Stat rows start 100 scaled pixels in from the panel edge, with values a further 150 to
		// the right.
		xPos = imgStats.getX() + 100 * ss;
		yPos = lbl.getY() - lbl.getHeight();

		// statistics

		int xPosData = (int) (150 * ss);
		int startNew = (int) (24 * ss);
		int space = (int) (24 * ss);

		lbl = new Label(StringItems + ":", style);
		lbl.setX(xPos);
		lbl.setY(yPos - startNew);
		grpSplash.addActor(lbl);
		lblStatsItems = new Label("0", style);
		lblStatsItems.setX(xPos + xPosData);
		lblStatsItems.setY(yPos - startNew);
		grpSplash.addActor(lblStatsItems);

		startNew = startNew + space;

		lbl = new Label(StringLevelScore + ":", style);
		lbl.setX(xPos);
		lbl.setY(yPos - startNew);
		grpSplash.addActor(lbl);
		lblStatsScore = new Label("0", style);
		lblStatsScore.setX(xPos + xPosData);
		lblStatsScore.setY(yPos - startNew);
		grpSplash.addActor(lblStatsScore);

		startNew = startNew + space;

		lbl = new Label(StringTimeBonus + ":", style);
		lbl.setX(xPos);
		lbl.setY(yPos - startNew);
		grpSplash.addActor(lbl);
		lblStatsTimeBonus = new Label("0", style);
		lblStatsTimeBonus.setX(xPos + xPosData);
		lblStatsTimeBonus.setY(yPos - startNew);
		grpSplash.addActor(lblStatsTimeBonus);

		// shown once the counters have finished
		lblStatsTotalScore = new Label(StringTotalScore + ": " + score, style);
		lblStatsTotalScore.setX(imgStats.getX() + (imgStats.getWidth() - lblStatsTotalScore.getWidth()) / 2);
		lblStatsTotalScore.setY(imgStats.getY() + imgStats.getHeight() / 2 - 1.2f * lblStatsTotalScore.getHeight());

	}

	/**
	 * Pauses the game and opens a small panel titled by result ("win", "lose" or "end"), with a
	 * close button.
	 */
	public void ShowSplash(String result) {

		SplashStatus = result;

		grpSplash.clear();

		PlaySound(SoundSplash);

		// splash also blocks the pause, music and sound buttons.
		paused = true;
		splash = true;

		img = new Image(imgSplash);
		img.setWidth(300 * ss);
		img.setHeight(200 * ss);
		img.setX((W - img.getWidth()) / 2);
		img.setY((H - img.getHeight()) / 2);
		grpSplash.addActor(img);

		if (Lang == "en") {
			if (result == "win") {
				str = "LEVEL DONE";
			}

			if (result == "lose") {
				str = "TRY AGAIN";
			}

			if (result == "end") {
				str = "GAME OVER";
			}

		}

		if (Lang == "ru") {
			if (result == "win") {
				str = "УРОВЕНЬ ПРОЙДЕН";
			}

			if (result == "lose") {
				str = "ПОПРОБУЙТЕ СНОВА";
			}

			if (result == "end") {
				str = "ИГРА ОКОНЧЕНА";
			}

		}

		lbl = new Label(str, style);
		lbl.setX(img.getX() + (img.getWidth() - lbl.getWidth()) / 2);
		lbl.setY(img.getY() + img.getHeight() - 2 * lbl.getHeight());
		lbl.setTouchable(Touchable.disabled);
		grpSplash.addActor(lbl);

		// Only a win shows the score line.
		if (result == "win") {
			str = StringScore + ": " + score;
			lbl = new Label(str, style);
			lbl.setX(img.getX() + (img.getWidth() - lbl.getWidth()) / 2);
			lbl.setY(img.getY() + img.getHeight() - 3.3f * lbl.getHeight());
			lbl.setTouchable(Touchable.disabled);
			grpSplash.addActor(lbl);
		}

		// close button
		rect = new TextureRegion(imgButtonBG, 0, 0, imgButtonBG.getWidth() / 2, imgButtonBG.getHeight());
		// The button texture holds two looks side by side; each region takes half its width.
		rect2 = new TextureRegion(imgButtonBG, imgButtonBG.getWidth() / 2, 0, imgButtonBG.getWidth() / 2, imgButtonBG.getHeight());
		btn = new Image(rect);
		btn.setWidth(btnWidth);
		btn.setHeight(btnHeight);
		btn.setX(img.getX() + (img.getWidth() - btn.getWidth()) / 2);
		btn.setY(img.getY() + 0.7f * btn.getHeight());
		btn.addListener(new ClickListener() {
			public void clicked(InputEvent e, float x, float y) {
				str = e.getTarget().getName();
				PlaySound(SoundMenuSelect);
				CloseSplash();
			}
		});
		grpSplash.addActor(btn);

		lbl = new Label(StringClose, style);
		lbl.setX(btn.getX() + (btn.getWidth() - lbl.getWidth()) / 2);
		lbl.setY(btn.getY() + (btn.getHeight() - lbl.getHeight()) / 2 + 2 * ss);
		lbl.setTouchable(Touchable.disabled);
		grpSplash.addActor(lbl);

		if (android) {
			myRequestHandler.showAds(true);
		}

	}

	/**
	 * Unpauses, leaves the panel, and rebuilds the screen through InitScreen.
	 */
	public void CloseSplash() {

		// All three flags are cleared so DrawScreenGame and the buttons work again after the
		// rebuild.
		paused = false;
		splash = false;
		stats = false;

		grpGame.removeActor(grpSplash);

		PlaySound(SoundMenuSelect);

		// Closing the stats panel advances the level and stores progress. At maxLevel it stores
		// the score and goes to the scores screen instead. A win or lose splash only rebuilds the
		// current screen.
		if (SplashStatus == "stats") {
			SplashStatus = "";

			if (level < maxLevel) {
				level++;
				SaveInfo();
			} else {
				SaveScores();
				SaveInfo();
				status = "scores";
			}

		}

		if (android) {
			myRequestHandler.showAds(false);
		}

		InitScreen();

	}

	/**
	 * Writes the value to the app log under an empty tag.
	 */
	public void log(int input) {
		Gdx.app.log("", Integer.toString(input));
	}

	public void log(float input) {
		Gdx.app.log("", Float.toString(input));
	}

	public void log(String input) {
		Gdx.app.log("", input);
	}

	/**
	 * Forwards touches to the stage so its ClickListeners fire, and returns false so the event
	 * counts as not consumed here.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int btn) {
		stage.touchDown(x, y, pointer, btn);
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int btn) {
		stage.touchUp(x, y, pointer, btn);
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		stage.touchDragged(x, y, pointer);
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean keyDown(int key) {

		// Back leaves any screen for the menu, and on the menu exits the process.
		if (key == Input.Keys.BACK) {
			if (!status.equals("menu")) {
				ExitToMenu();
			} else {
				System.exit(0);
			}
		}

		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean keyUp(int key) {
		return false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resize(int width, int height) {
		// Only the batch projection follows the new size; the stage keeps the viewport set in
		// create.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
	}

	@Override
	public void resume() {
	}

}

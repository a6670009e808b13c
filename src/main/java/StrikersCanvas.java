/*
 * Runs a vertical-scrolling shooter on a 128 by 128 field centred on the canvas. A thread in run
 * paces frames at about 100 ms and asks for repaints; paint draws and, in play states, advances
 * the game according to gameState; keyPressed and commandAction change that state. Sprites, player
 * shots and enemy shots live in fixed int tables whose column 0 is a slot flag, filled by
 * findFreeSlot and reset by clearTable, and each stage fills them from a wave table and, from
 * stage 5, a scenery schedule keyed to frameCounter. checkCollisions applies hits, pickups, deaths
 * and stage changes, bosses appear on stages 4 and 8, high scores persist in a record store, and a
 * finished score can be sent over HTTP from a background thread.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the Runnable of the frame loop and as listener for its own OK and Cancel commands
 * and for the help and name-entry forms.
 */
public class StrikersCanvas extends BaseCanvas implements Runnable,
		CommandListener {

	/**
	 * Scroll speed restored when a normal stage ends; stages 2 and 6 raise it to 2 from their
	 * mid-stage event onward.
	 */
	private static final int MIN_SCROLL_SPEED = 1;

	/**
	 * States 28 to 34 drive the score upload: prompt, name entry, sending, uploading, then
	 * uploaded or error.
	 */
	public static final byte STATE_UPLOAD_ERROR = 32;

	public static final byte STATE_SENDING = 34;

	/**
	 * Name entry puts a Form on screen; its Confirm leads to STATE_SENDING, where paint reads the
	 * name and starts the upload thread.
	 */
	public static final byte STATE_NAME_ENTRY = 30;

	/**
	 * Pickup types 20 to 23 are stored in column 1 of enemySprites rows like enemy types, so one
	 * table and one contact loop in checkCollisions serve both.
	 */
	static final byte PICKUP_BOMB = 23;

	static final byte PICKUP_LIFE = 21;

	static final byte PICKUP_POINTS = 22;

	static final byte PICKUP_POWER = 20;

	/**
	 * Enemy types go in column 1 of an enemySprites row; configureSprite gives each type its
	 * image, hit points and hit box, and fireEnemyWeapon its shot pattern.
	 */
	static final byte ENEMY_TYPE_13 = 13;

	static final byte ENEMY_TYPE_8 = 8;

	/**
	 * Shot types 31 to 33 go in enemyShots and 30 and 34 in playerShots; the collision code
	 * branches on them to choose damage and effects.
	 */
	static final byte ENEMY_SHELL = 32;

	static final byte ENEMY_TYPE_7 = 7;

	/**
	 * BOSS_BODY is row 0 of a boss layout; its velocity moves the camera and so every boss part,
	 * not the row itself.
	 */
	static final byte BOSS_BODY = 10;

	static final byte ENEMY_TYPE_11 = 11;

	static final byte ENEMY_TYPE_12 = 12;

	static final byte ENEMY_TYPE_3 = 3;

	static final byte ENEMY_BULLET = 31;

	static final byte ENEMY_TYPE_6 = 6;

	static final byte ENEMY_TYPE_9 = 9;

	static final byte ENEMY_LASER = 33;

	/**
	 * Values of a row's column 0: 0 free, 1 in use, 2 marks the end of the rows in use so far, and
	 * 3 an end marker that findFreeSlot has passed and that is never handed out.
	 */
	static final byte SLOT_ACTIVE = 1;

	static final byte PLAYER_LASER = 34;

	static final byte PLAYER_SHOT = 30;

	/**
	 * Scenery rows are drawn and scrolled but match no case in the hit tests; destroyed boss parts
	 * are turned into this type so they stay on screen.
	 */
	static final byte SCENERY = 24;

	static final byte ENEMY_TYPE_2 = 2;

	static final byte ENEMY_TYPE_4 = 4;

	static final byte ENEMY_TYPE_5 = 5;

	/**
	 * Target length of one frame in milliseconds; run waits out whatever the repaint left of it.
	 */
	private static final int FRAME_DELAY = 100;

	static final int STATE_26 = 26;

	public static final byte STATE_UPLOAD_PROMPT = 28;

	public static final byte STATE_UPLOADED = 29;

	public static final byte STATE_33 = 33;

	static final int STATE_GAME_COMPLETE = 15;

	/**
	 * States 0 and 1 are timed by run itself; the other states change only when paint or
	 * keyPressed assigns gameState.
	 */
	static final int STATE_SPLASH = 0;

	static final int STATE_BOSS_FOUR = 11;

	static final int STATE_BOSS_EIGHT = 12;

	static final int STATE_19 = 19;

	static final int STATE_GAME_OVER = 17;

	static final int STATE_TAKEOFF = 24;

	static final int STATE_HELP = 5;

	static final int STATE_HIGH_SCORE = 4;

	static final int STATE_21 = 21;

	static final int STATE_DIFFICULTY = 3;

	static final int STATE_TITLE = 1;

	static final int STATE_STAGE_CLEAR = 10;

	/**
	 * Only this state ends a stage in checkCollisions; the boss states 11 and 12 share its key
	 * handling and hit tests.
	 */
	static final int STATE_PLAYING = 9;

	static final int STATE_PLANE_SELECT = 8;

	static final int STATE_PAUSE = 7;

	static final int STATE_27 = 27;

	static final int STATE_SOUND = 25;

	static final int STATE_STAGE_INTRO = 20;

	static final int STATE_OPTIONS = 6;

	static final int STATE_MENU = 2;

	public static final byte STATE_UPLOADING = 31;

	private final Display display;

	private final Strikers midlet;

	/**
	 * Canvas size, used in paint to centre the 128 by 128 field.
	 */
	int screenWidth = getWidth();

	int screenHeight;

	/**
	 * The loop in run lives only while this still names its thread; setting it to null stops the
	 * loop at its next check.
	 */
	private volatile Thread gameThread;

	/**
	 * Graphics of the paint call in progress; the draw helpers all draw through it, so they work
	 * only while paint is running.
	 */
	Graphics graphics;

	String pendingText;

	/**
	 * Frames since the stage began; waves, schedule entries, the mid-stage event and the stage end
	 * are keyed to it. The plane-2 bomb holds it still.
	 */
	public int frameCounter;

	/**
	 * Last key pressed, reset to 0 on release during play; updatePlayer moves the plane by it and
	 * firePlayerShot reads it for the shot speed bonus.
	 */
	public int lastKey;

	/**
	 * Base address of the score upload; uploadScore appends the query string built in paint.
	 */
	String scoreUrl;

	/**
	 * Form currently replacing the canvas for help or name entry; commandAction compares against
	 * it to tell form commands from canvas ones.
	 */
	Form form;

	Command confirmCommand;

	Command formCancelCommand;

	Command okCommand;

	Command cancelCommand;

	public String playerName;

	public String uploadUrl;

	public String gameName;

	/**
	 * Score as text, frozen when the game ends, shown on the upload prompt and sent by the upload.
	 */
	public String scoreText;

	TextField nameField;

	/**
	 * Reply of the upload thread; stays null while the request runs, which paint polls in
	 * STATE_UPLOADING.
	 */
	public String serverResponse;

	/**
	 * Current screen or phase, one of the STATE constants; paint and keyPressed both branch on it.
	 */
	int gameState;

	/**
	 * canInput gates keyPressed and keyReleased; needsRedraw makes run repaint every frame;
	 * invulnerable blocks damage during grace; keyHeld keeps movement going until release;
	 * bombActive lasts for bombTimer frames.
	 */
	boolean canInput, needsRedraw, invulnerable, keyHeld, bombActive,
			playerMayInput;

	private volatile boolean soundOff;

	/**
	 * Frame countdowns: graceTimer ends invulnerability, bombTimer ends the bomb, and
	 * deathCountdown runs from 12 after a hit until a life is taken.
	 */
	int graceTimer, bombTimer, deathCountdown;

	/**
	 * nextLifeScore is the score past which an extra life is given, raised by 20000 each time;
	 * shotSpeed is the upward speed of a normal player shot.
	 */
	int nextLifeScore, shotSpeed;

	/**
	 * Lives left; 3 at a new game and at most 4 through pickups or extra lives.
	 */
	int lives;

	/**
	 * Bombs in stock, capped at 3 by pickups and set to 0 on death.
	 */
	int bombs;

	/**
	 * Index into spriteIndexTable for the plane's look: 15, 14 or 0 for planes 0, 1 and 2.
	 */
	int planeFrame;

	/**
	 * levelScore holds the score at the start of the stage, so score - levelScore is what the
	 * stage itself earned.
	 */
	int score, levelScore;

	/**
	 * Position, speed, shield, power mode and fire state of the player's plane.
	 */
	Settings player;

	Random random;

	/**
	 * Row layout: 0 slot flag, 1 type, 2 image id for drawSpriteById, 3 and 4 position, 5 and 6
	 * velocity. Shots use 7 and 8 as half width and height; enemies use 7 as hit points, 8 as fire
	 * interval, 9 as frames to the next action and 10 and 11 as half width and height.
	 */
	int[][] enemyShots, enemySprites, playerShots;

	/**
	 * Images by id for the drawSpriteById ids outside the sheet ranges, including the stage tiles
	 * in slots 70 to 88; entries are set to null to free memory when screens change.
	 */
	Image[] imageCache;

	/**
	 * Menu images, the three sprite sheets that drawFrame cuts frames from, and mirroredPanel, a
	 * left-right flipped copy of imageCache[93].
	 */
	Image titleImage, overlayImage, backgroundImage, mirroredPanel,
			spriteSheet1, spriteSheet2, spriteSheet3;

	/**
	 * Tile ids into imageCache, four 32-pixel columns per row; drawScrollingBackground shows the
	 * five rows from bgRow down to bgRow - 4.
	 */
	byte[][] stageTiles;

	// Packed frame geometry: x * 1000000 + y * 10000 + width * 100 + height
	int[] spriteIndexTable = { 14682019, 52332828, 143910306, 460309, 29311812,
			5430508, 140800808, 201107, 181261412, 181621412, 98941412,
			134910814, 700917, 551215, 58622019, 112802019, 48002016,
			48172015, 80002642, 106004240, 87421937, 111441416, 129401821,
			68001010, 132611618, 15511517, 27002131, 30432224, 56882222,
			14181312, 13311513, 133800708, 5390404, 5350404, 350511, 81891523,
			39681820, 895523, 111611616, 170891820, 167391523, 167041521,
			148762226, 148011837, 149381837, 171741713, 15070610, 12460309,
			167261412, 167621412, 98811412 };

	/**
	 * Frames of spriteSheet3 in the same packing as spriteIndexTable; drawSpriteById maps ids 100
	 * to 111 onto it.
	 */
	int[] iconTable = { 4810, 367009, 231010, 10230810, 18280503, 23230610,
			29230810, 37230810, 45230910, 48030506, 54030506, 116110 };

	/**
	 * Frame at which a stage ends or its boss appears; resetStage sets it to 1800 for every stage.
	 */
	int stageLength;

	/**
	 * scrollOffset runs from -32 up to 0, then wraps and advances bgRow, so the tiles move down
	 * scrollSpeed pixels a frame.
	 */
	public int scrollSpeed, scrollOffset;

	/**
	 * Position in pixels of the current screen transition, either the sliding backdrop halves or
	 * the stage-intro curtain.
	 */
	int transitionOffset;

	/**
	 * Frames taken off enemy fire intervals between 31 and 999: 0 for normal, 25 for hard, plus 2
	 * for each stage started.
	 */
	int difficultyOffset;

	/**
	 * Percent chance that a downed enemy leaves a pickup; at 100 or more every eligible kill
	 * leaves one.
	 */
	int dropRate;

	/**
	 * Chosen plane 0, 1 or 2; it decides the bomb, the fire rate, the top speed and the starting
	 * shield or power.
	 */
	int planeType;

	/**
	 * Row of the high-score entry whose initials are being edited, or 6 when none is.
	 */
	byte highScoreRank;

	/**
	 * Number of options on the current menu and the one selected; also picks the initial being
	 * edited on the high-score screen.
	 */
	int menuCount, menuSelection;

	/**
	 * Five entries of seven bytes each: three initial letters, then the score in four big-endian
	 * bytes.
	 */
	byte[][] scores;

	/**
	 * Open only between openScores and closeRecords.
	 */
	RecordStore recordStore;

	/**
	 * Scenery spawns for stages 5 to 8, each packed as tick * 100000 + x * 100 + image id.
	 */
	int[] schedule;

	/**
	 * Waves of the current stage, one row per wave, rebuilt by loadWaves at every stage start.
	 */
	int[][] waveTable;

	/**
	 * scheduleIndex and nextScheduleTick track the next schedule entry; waveIndex is the next wave
	 * row, or -1 once all have spawned.
	 */
	int scheduleIndex, nextScheduleTick, waveIndex;

	/**
	 * Tile row drawn at the top of the field; it must stay at least 4 because rows down to bgRow -
	 * 4 are drawn.
	 */
	public int bgRow;

	/**
	 * Current stage, 1 to 8; stages 4 and 8 end with a boss, and stages 5 to 8 use the second tile
	 * set and the schedule.
	 */
	int stageNumber;

	/**
	 * Offset added to the boss rows' camera-relative positions for drawing and hit tests; the boss
	 * body's velocity moves it.
	 */
	int cameraX, cameraY;

	/**
	 * Set by onEnemyDestroyed when a boss part falls; for that frame drawEnemies cuts it from the
	 * fire interval of each boss part still above 25, so the rest fire faster.
	 */
	int killFlashSpeed;

	/**
	 * Speed given to new enemy shots before steerSprite aims them; steerSprite keeps it as their
	 * speed.
	 */
	int enemyShotSpeed;

	/**
	 * Play state to return to when the pause menu resumes.
	 */
	int previousState;

	/**
	 * Game overs in this game that offered the upload prompt; once it reaches 3, the next game
	 * over goes straight to the high scores.
	 */
	byte deathCount;

	int unusedCounter;

	/**
	 * The OK and Cancel commands added here reach keyPressed as soft keys -6 and -7 through
	 * commandAction.
	 */
	public StrikersCanvas(Strikers midlet) {
		screenHeight = getHeight();
		random = new Random(System.currentTimeMillis());
		gameThread = null;
		graphics = null;
		pendingText = null;
		scoreUrl = "http://www.gamescores.example/gamescore/addscore.asp?";
		form = null;
		confirmCommand = null;
		formCancelCommand = null;
		playerName = null;
		uploadUrl = null;
		gameName = "strikers";
		scoreText = "0";
		serverResponse = null;
		gameState = STATE_SPLASH;
		playerMayInput = false;
		needsRedraw = false;
		invulnerable = false;
		keyHeld = false;
		bombActive = false;
		graceTimer = 0;
		bombTimer = 0;
		deathCountdown = 0;
		// First extra life once the score passes 20000.
		nextLifeScore = 20000;
		shotSpeed = 7;
		enemyShotSpeed = 3;
		imageCache = new Image[120];
		titleImage = null;
		overlayImage = null;
		backgroundImage = null;
		mirroredPanel = null;
		spriteSheet1 = null;
		spriteSheet2 = null;
		spriteSheet3 = null;
		// Lowest value drawScrollingBackground can use, since it also draws the four rows below
		// bgRow.
		bgRow = 4;
		stageLength = 1800;
		scrollSpeed = MIN_SCROLL_SPEED;
		// Starts one tile above the field, so the first row scrolls in from the top.
		scrollOffset = -32;
		transitionOffset = 0;
		dropRate = 0;
		// 6 means no entry's initials are being edited.
		highScoreRank = 6;
		soundOff = false;
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		okCommand = new Command("OK", Command.SCREEN, 1);
		cancelCommand = new Command("Cancel", Command.SCREEN, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Loads the images the coming screen needs, chosen by gameState and stageNumber. A null check
	 * skips sets already cached, and any failure is only printed, leaving the remaining entries of
	 * that set null.
	 */
	void loadImages() {
		try {
			switch (gameState) {
			case STATE_MENU:
			case STATE_HIGH_SCORE:
			case STATE_PLANE_SELECT:
				// imageCache[93] being set stands for the whole menu set being loaded, since all
				// are loaded together.
				if (imageCache[93] == null) {
					imageCache[68] = Image.createImage("/7.png");
					imageCache[93] = Image.createImage("/9.png");
					backgroundImage = Image.createImage("/9_90.png");
					mirroredPanel = Image.createImage(imageCache[93].getWidth(),
							imageCache[93].getHeight());
					drawMirrored(imageCache[93],
							mirroredPanel.getGraphics(), 0, 0);
					imageCache[94] = Image.createImage("/10.png");
					imageCache[95] = Image.createImage("/11.png");
					imageCache[96] = Image.createImage("/12.png");
					imageCache[98] = Image.createImage("/14.png");
					imageCache[115] = Image.createImage("/15.png");
					imageCache[112] = Image.createImage("/16.png");
					imageCache[113] = Image.createImage("/17.png");
					imageCache[114] = Image.createImage("/18.png");
				}
				break;
			case STATE_STAGE_INTRO:
				if (stageNumber == 1) {
					if (imageCache[70] == null) {
						// Slots 70 to 88 are filled in order: frames 0, 1, 2 and 5 take four slots
						// each, frame 3 one and frame 4 two, 19 in all, which is the range the
						// game-over and quit code clears.
						int n = 70;
						Image enemyImage = Image.createImage("/3.png");
						for (int i = 0; i < 6; i++) {
							// Packed geometry i * 32000000 + 3232 decodes in extractFrame to x 32
							// * i, y 0, width 32 and height 32, so each step cuts the next
							// 32-pixel square of the strip.
							imageCache[n] = extractFrame(enemyImage, i
									* 32000000 + 3232);
							if (i == 3) {
								n++;
							} else if (i != 4) {
								for (int j = 1; j < 4; j++) {
									imageCache[n + j] = Image.createImage(32, 32);
									imageCache[n + j].getGraphics().drawImage(
											Image.createImage("/3_" + Integer.toString(i) + "_"
													+ Integer.toString(j)
													+ ".png"), 0, 0,
											Graphics.TOP | Graphics.LEFT);
								}
								n += 4;
							} else {
								imageCache[n + 1] = Image.createImage(32, 32);
								imageCache[n + 1].getGraphics().drawImage(
										Image.createImage("/3_4_2.png"), 0, 0,
										Graphics.TOP | Graphics.LEFT);
								n += 2;
							}
						}
						// Drops the strip and asks for a collection before the next sheet is
						// loaded, keeping peak memory down.
						enemyImage = null;
						System.gc();
						spriteSheet3 = Image.createImage("/6.png");
					}
					if (imageCache[97] == null) {
						imageCache[97] = Image.createImage("/13.png");
						imageCache[116] = Image.createImage("/19.png");
					}
				} else if (stageNumber == 4) {
					// Boss images 66 and 67 match the image ids that buildBossFour and
					// buildBossEight give the boss body.
					imageCache[66] = Image.createImage("/4.png");
				} else if (stageNumber == 8) {
					imageCache[67] = Image.createImage("/5.png");
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.toString());
		}
	}

	int abs(int value) {
		return value > 0 ? value : -value;
	}

	/**
	 * Every 15 frames, counted from stageLength, puts two scenery rows of image 17 at x 49 and 84
	 * just above the field, falling 1 pixel a frame; a full table stops it early.
	 */
	void spawnScenery() {
		if ((frameCounter - stageLength) % 15 == 0) {
			for (int i = 0; i < 2; i++) {
				int slot = findFreeSlot(enemySprites);
				if (slot == -1) {
					break;
				}
				int[] sprite = enemySprites[slot];
				sprite[0] = SLOT_ACTIVE;
				sprite[1] = SCENERY;
				sprite[2] = 17;
				sprite[3] = 49 + i * 35;
				sprite[4] = -8;
				sprite[5] = 0;
				sprite[6] = 1;
			}
		}
	}

	/**
	 * Points the sprite's velocity at (dstX, dstY), keeping the larger of its two current speed
	 * parts as the speed along the longer axis; the other axis gets its distance divided by the
	 * steps the longer one needs. A sprite at (0, 0) moving (3, 3) toward (30, 10) gets dx 3 and
	 * dy 10 / (30 / 3) = 1.
	 */
	void steerSprite(int[] sprite, int dstX, int dstY) {
		int dx = dstX - sprite[3];
		int dy = dstY - sprite[4];
		// A target straight along one axis gets the whole kept speed on that axis, as a positive
		// value, and none on the other.
		if (dx == 0) {
			sprite[6] = max(abs(sprite[5]), abs(sprite[6]));
			sprite[5] = 0;
			return;
		}
		if (dy == 0) {
			sprite[5] = max(abs(sprite[5]), abs(sprite[6]));
			sprite[6] = 0;
			return;
		}
		// Equal distances on both axes fall to the else branch and are steered along y.
		if ((dx * dx - dy * dy) > 0) {
			sprite[5] = max(abs(sprite[5]), abs(sprite[6]))
					* (dx / (abs(dx)));
			sprite[6] = (dy / max(1, abs(dx / sprite[5])));
		} else {
			sprite[6] = max(abs(sprite[5]), abs(sprite[6]))
					* (dy / abs(dy));
			sprite[5] = (dx / max(1, abs(dy / sprite[6])));
		}
	}

	/**
	 * Each plane has its own bomb: 0 gives 30 frames of grace, 1 a spread barrage, and 2 a
	 * six-hit shield plus the freeze handled elsewhere.
	 */
	void startBomb() {
		// Every bomb first removes all enemy shots and restores the table's end markers.
		clearTable(enemyShots);
		switch (planeType) {
		case 0:
			invulnerable = true;
			graceTimer = 30;
			break;
		case 1:
			// bombTimer 12 replaces the 30 set by keyPressed; updatePlayer spawns another spread
			// each frame while it stays above 2.
			bombTimer = 12;
			spawnSpreadShots();
			break;
		case 2:
			player.shield = 6;
			// 40 frames of freeze; state 2 makes drawPlayer add its extra frame while the shield
			// is above 1.
			bombTimer = 40;
			setPlayerState(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds an explosion at a random point up to 49 pixels left or right and 29 up or down from the
	 * camera. As a player shot it can still hit; updateBullets steps its image through 26, 27 and
	 * 28 and then frees it while it rises 2 pixels a frame. Does nothing when playerShots is full.
	 */
	void spawnBossExplosion() {
		int slot = findFreeSlot(playerShots);
		if (slot == -1) {
			return;
		}
		int[] shot = playerShots[slot];
		shot[0] = SLOT_ACTIVE;
		shot[1] = PLAYER_SHOT;
		shot[2] = 26;
		shot[3] = cameraX + random.nextInt() % 50;
		shot[4] = cameraY + random.nextInt() % 30;
		shot[5] = 0;
		shot[6] = 2;
	}

	/**
	 * Boss rows 0 to 5, or 0 to 6 on stage 8, must all be out of hit points. The body and the
	 * type-12 parts start with 0, so only the shooting parts decide.
	 */
	boolean isStageCleared() {
		int n = 6;
		boolean cleared = true;
		if (stageNumber == 8) {
			n++;
		}
		for (int i = 0; i < n; i++) {
			if (enemySprites[i][7] > 0) {
				cleared = false;
			}
		}
		return cleared;
	}

	/**
	 * Scores the kill and decides what the row becomes. Boss parts turn into scenery drawn with id
	 * 99, the 1 by 1 image made in loadJarImages, and raise killFlashSpeed; other rows may become
	 * a falling pickup or are freed.
	 */
	void onEnemyDestroyed(int[] sprite) {
		switch (sprite[1]) {
		case ENEMY_TYPE_2:
		case ENEMY_TYPE_4:
		case ENEMY_TYPE_5:
		case ENEMY_TYPE_6:
			score += 100;
			dropRate++;
			break;
		case ENEMY_TYPE_3:
			score += 500;
			dropRate += 3;
			break;
		case ENEMY_TYPE_7:
			score += 2000;
			sprite[1] = SCENERY;
			sprite[2] = 99;
			killFlashSpeed = 10;
			return;
		case ENEMY_TYPE_8:
			score += 2000;
			sprite[1] = SCENERY;
			sprite[2] = 99;
			killFlashSpeed = 15;
			return;
		case ENEMY_TYPE_9:
			score += 2000;
			sprite[1] = SCENERY;
			sprite[2] = 99;
			killFlashSpeed = 15;
			return;
		case ENEMY_TYPE_11:
			score += 1000;
			sprite[1] = SCENERY;
			sprite[2] = 99;
			killFlashSpeed = 5;
			return;
		default:
			break;
		}
		// Fire interval -2 marks enemies that throw a spread as they die.
		if (sprite[8] == -2) {
			fireEnemySpread(sprite[3], sprite[4]);
		}
		// Types 5 and 6 can only leave a points pickup; every other type, including the type-100
		// rows from onPlayerHit, rolls against dropRate.
		if (sprite[1] != ENEMY_TYPE_5 && sprite[1] != ENEMY_TYPE_6) {
			// the wreck may turn into a pickup
			if (abs(random.nextInt() % 100) < dropRate) {
				// roll is 0 to 99: below 10 gives a life (10%), 10 to 29 a bomb (20%), and the
				// rest a power-up (70%).
				int roll = abs(random.nextInt() % 100);
				if (roll < 10) {
					sprite[1] = PICKUP_LIFE;
					sprite[2] = 10;
				} else if (roll < 30) {
					sprite[1] = PICKUP_BOMB;
					sprite[2] = 9;
				} else {
					sprite[1] = PICKUP_POWER;
					sprite[2] = 8;
				}
				// Shifts the pickup slightly from the wreck and lets it fall 1 pixel a frame;
				// configureSprite then gives it its hit box.
				sprite[3] += 2;
				sprite[4] -= 8;
				sprite[5] = 0;
				sprite[6] = 1;
				configureSprite(sprite);
				// After each drop a raised rate is pulled back by 10, so a high dropRate yields a
				// few drops and then eases off.
				if (dropRate > 20) {
					dropRate -= 10;
				}
			} else {
				sprite[0] = 0;
			}
			return;
		}
		// nextInt can be negative, but % 2 == 0 still holds for half of all values; the points
		// pickup then falls with the scroll.
		if (random.nextInt() % 2 == 0) {
			sprite[1] = PICKUP_POINTS;
			sprite[2] = 7;
			configureSprite(sprite);
			sprite[5] = 0;
			sprite[6] = scrollSpeed;
		} else {
			sprite[0] = 0;
		}
	}

	/**
	 * Refuses a shot whose path to the target is nearly flat or nearly vertical over more than 7
	 * pixels, and sets column 9 so the enemy tries again 5 frames later. dx 100, dy 8 gives 100 /
	 * 8 = 12 > 10 with |dy| 8 > 7, so it is refused, while dx 100, dy 5 passes. Zero on either
	 * axis always passes.
	 */
	boolean checkTrajectory(int[] sprite, int dstX, int dstY) {
		boolean ok = true;
		int dx = dstX - sprite[3];
		int dy = dstY - sprite[4];
		if (dy * dx == 0) {
			return true;
		}
		if ((abs(dx / dy) > 10 && abs(dy) > 7)
				|| (abs(dy / dx) > 10 && abs(dx) > 7)) {
			sprite[9] = 5;
			ok = false;
		}
		return ok;
	}

	/**
	 * Frees every row and puts an end marker (2) in each tenth row, so the loops stop after row 9
	 * until findFreeSlot opens the next block. With 40 rows, rows 10, 20 and 30 are marked.
	 */
	void clearTable(int[][] table) {
		table[0][0] = 0;
		for (int i = 1; i < table.length; i++) {
			if (i % 10 == 0) {
				table[i][0] = 2;
			} else {
				table[i][0] = 0;
			}
		}
	}

	/**
	 * Does nothing when no store is open; a failed close is ignored and keeps the reference.
	 */
	private void closeRecords() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Form commands change state and bring the canvas back; the canvas's own OK and Cancel are
	 * passed to keyPressed as the left and right soft keys.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == form) {
			// confirmCommand is rebuilt for each form, so the state tells which form sent it: help
			// returns to the menu, the name form goes on to STATE_SENDING.
			if (c == confirmCommand && gameState == STATE_HELP) {
				gameState = STATE_MENU;
				Display.getDisplay(midlet).setCurrent(this);
			} else if (c == confirmCommand) {
				gameState = STATE_SENDING;
				Display.getDisplay(midlet).setCurrent(this);
			} else if (c == formCancelCommand) {
				gameState = STATE_GAME_OVER;
				Display.getDisplay(midlet).setCurrent(this);
			}
			System.gc();
		} else {
			if (c == okCommand) {
				keyPressed(-6);
			}
			if (c == cancelCommand) {
				keyPressed(-7);
			}
		}
	}

	/**
	 * Spawns 2 + bombTimer / 2 falling bombs at random positions across the middle of the field.
	 * Their start height follows bombTimer, so the barrage moves up the screen as the timer runs
	 * down. For example, bombTimer 12 gives 8 shots around y 96.
	 */
	void spawnSpreadShots() {
		for (int i = 0; i < 2 + bombTimer / 2; i++) {
			int slot = findFreeSlot(playerShots);
			if (slot == -1) {
				break;
			}
			int[] shot = playerShots[slot];
			shot[0] = SLOT_ACTIVE;
			shot[1] = PLAYER_SHOT;
			shot[2] = 24;
			// x lands within 49 pixels either side of 64, and the 7 by 7 half sizes let each blast
			// damage whatever it covers.
			shot[3] = random.nextInt() % 50 + 64;
			shot[4] = random.nextInt() % 15 + bombTimer * 8;
			shot[5] = 0;
			shot[6] = 1;
			shot[7] = 7;
			shot[8] = 7;
		}
	}

	/**
	 * Lays out the stage-4 boss in rows 0 to 5, placed relative to the camera, which starts at
	 * (64, -60). The body's dy of 1 carries the group down into view and updateEnemyAi then
	 * bounces it. The two scenery rows then land in rows 6 and 7, the first free ones.
	 */
	void buildBossFour() {
		clearTable(enemySprites);

		enemySprites[0][0] = SLOT_ACTIVE;
		enemySprites[0][1] = BOSS_BODY;
		enemySprites[0][2] = 66;
		enemySprites[0][3] = 0;
		cameraX = 64;
		enemySprites[0][4] = 0;
		cameraY = -60;
		enemySprites[0][5] = 0;
		enemySprites[0][6] = 1;
		enemySprites[0][7] = 0;
		enemySprites[0][8] = -1;
		enemySprites[0][9] = -1;

		enemySprites[1][0] = SLOT_ACTIVE;
		enemySprites[1][1] = ENEMY_TYPE_9;
		enemySprites[1][3] = -1;
		enemySprites[1][4] = 20;
		enemySprites[1][5] = 0;
		enemySprites[1][6] = 0;
		configureSprite(enemySprites[1]);
		// Fire interval 80, with the first shot 150 frames after the boss appears.
		enemySprites[1][8] = 80;
		enemySprites[1][9] = 150;

		for (int i = 2; i < 4; i++) {
			enemySprites[i][0] = SLOT_ACTIVE;
			enemySprites[i][1] = ENEMY_TYPE_12;
			enemySprites[i][3] = (i - 2) * 43 - 23;
			enemySprites[i][4] = -14;
			enemySprites[i][5] = 0;
			enemySprites[i][6] = 0;
			configureSprite(enemySprites[i]);
			enemySprites[i][8] = 60;
			enemySprites[i][9] = 30;

			enemySprites[i + 2][0] = SLOT_ACTIVE;
			enemySprites[i + 2][1] = ENEMY_TYPE_11;
			enemySprites[i + 2][3] = 32 * i - 81;
			enemySprites[i + 2][4] = 4;
			enemySprites[i + 2][5] = 0;
			enemySprites[i + 2][6] = 0;
			configureSprite(enemySprites[i + 2]);
			enemySprites[i + 2][8] = 40;
			enemySprites[i + 2][9] = 10;
		}
		// These rows sit past the boss rows, so drawEnemies treats them as ordinary screen-space
		// sprites.
		for (int i = 0; i < 2; i++) {
			int slot = findFreeSlot(enemySprites);
			int[] sprite = enemySprites[slot];
			sprite[0] = SLOT_ACTIVE;
			sprite[1] = SCENERY;
			sprite[2] = 16;
			sprite[3] = 49 + i * 35;
			sprite[4] = -8;
			sprite[5] = 0;
			sprite[6] = 1;
		}
	}

	/**
	 * Seven boss rows this time: the body, a type-9 laser part, two type-7 guns, two type-11 guns
	 * and a type-8 fan gun, all relative to the camera; drawEnemies uses last = 7 on stage 8 to
	 * match.
	 */
	void buildBossEight() {
		clearTable(enemySprites);

		enemySprites[0][0] = SLOT_ACTIVE;
		enemySprites[0][1] = BOSS_BODY;
		enemySprites[0][2] = 67;
		enemySprites[0][3] = 0;
		cameraX = 64;
		enemySprites[0][4] = 0;
		cameraY = -60;
		enemySprites[0][5] = 0;
		enemySprites[0][6] = 1;
		enemySprites[0][7] = 0;
		enemySprites[0][8] = -1;
		enemySprites[0][9] = -1;

		enemySprites[1][0] = SLOT_ACTIVE;
		enemySprites[1][1] = ENEMY_TYPE_9;
		enemySprites[1][3] = 0;
		enemySprites[1][4] = -10;
		enemySprites[1][5] = 0;
		enemySprites[1][6] = 0;
		configureSprite(enemySprites[1]);
		enemySprites[1][8] = 80;
		enemySprites[1][9] = 100;

		for (int i = 2; i < 4; i++) {
			enemySprites[i][0] = SLOT_ACTIVE;
			enemySprites[i][1] = ENEMY_TYPE_7;
			// Image ids 43 and 44, set here because configureSprite leaves column 2 alone for type
			// 7.
			enemySprites[i][2] = 41 + i;
			enemySprites[i][3] = -50 + (i - 2) * 98;
			enemySprites[i][4] = 5;
			enemySprites[i][5] = 0;
			enemySprites[i][6] = 0;
			configureSprite(enemySprites[i]);
			enemySprites[i][8] = 50;
			enemySprites[i][9] = 30;

			enemySprites[i + 2][0] = SLOT_ACTIVE;
			enemySprites[i + 2][1] = ENEMY_TYPE_11;
			enemySprites[i + 2][3] = -27 + (i - 2) * 53;
			enemySprites[i + 2][4] = 27;
			enemySprites[i + 2][5] = 0;
			enemySprites[i + 2][6] = 2;
			configureSprite(enemySprites[i + 2]);
			enemySprites[i + 2][8] = 40;
			enemySprites[i + 2][9] = 10;
		}

		enemySprites[6][0] = SLOT_ACTIVE;
		enemySprites[6][1] = ENEMY_TYPE_8;
		enemySprites[6][3] = 0;
		enemySprites[6][4] = 20;
		enemySprites[6][5] = 0;
		enemySprites[6][6] = 0;
		configureSprite(enemySprites[6]);
		enemySprites[6][8] = 70;
		enemySprites[6][9] = 70;
	}

	/**
	 * Adds the shot pattern of the sprite's type: aimed bullets for small types, a spread for type
	 * 3, an aimed shell, a seven-shot fan, a laser, an aimed bullet or a three-shot fan. Boss
	 * parts add the camera offset since their positions are relative; a full table cuts a pattern
	 * short.
	 */
	void fireEnemyWeapon(int[] sprite) {
		switch (sprite[1]) {
		case ENEMY_TYPE_2:
		case ENEMY_TYPE_4:
		case ENEMY_TYPE_5:
		case ENEMY_TYPE_6: {
			// An aimed shot is skipped when its path is too flat or too steep, and checkTrajectory
			// sets the retry delay.
			if (!checkTrajectory(sprite, player.x, player.y)) {
				return;
			}
			int slot = findFreeSlot(enemyShots);
			if (slot == -1) {
				return;
			}
			enemyShots[slot][0] = SLOT_ACTIVE;
			enemyShots[slot][1] = ENEMY_BULLET;
			enemyShots[slot][3] = sprite[3];
			enemyShots[slot][4] = sprite[4] + 7;
			// A start velocity of (3, 3) gives steerSprite a speed of 3 to keep when it aims the
			// bullet.
			enemyShots[slot][5] = enemyShotSpeed;
			enemyShots[slot][6] = enemyShotSpeed;
			configureSprite(enemyShots[slot]);
			steerSprite(enemyShots[slot], player.x,
					player.y);
			break;
		}
		case ENEMY_TYPE_3:
			fireEnemySpread(sprite[3], sprite[4]);
			break;
		case ENEMY_TYPE_7: {
			int slot = findFreeSlot(enemyShots);
			if (slot == -1) {
				return;
			}
			enemyShots[slot][0] = SLOT_ACTIVE;
			enemyShots[slot][1] = ENEMY_SHELL;
			enemyShots[slot][3] = cameraX + sprite[3];
			enemyShots[slot][4] = cameraY + sprite[4] + 19;
			enemyShots[slot][5] = enemyShotSpeed;
			enemyShots[slot][6] = enemyShotSpeed;
			configureSprite(enemyShots[slot]);
			steerSprite(enemyShots[slot], player.x,
					player.y);
			break;
		}
		case ENEMY_TYPE_8:
			// Seven shots 5 pixels apart, each steered 10 pixels down and (i - 3) * 10 sideways:
			// the leftmost gets dx -30, dy 10 and moves (-3, 1), the middle one falls straight at
			// (0, 3).
			for (int i = 0; i < 7; i++) {
				int slot = findFreeSlot(enemyShots);
				if (slot == -1) {
					break;
				}
				enemyShots[slot][0] = SLOT_ACTIVE;
				enemyShots[slot][1] = ENEMY_BULLET;
				enemyShots[slot][3] = cameraX + sprite[3]
						+ (-3 + i) * 5;
				enemyShots[slot][4] = cameraY + sprite[4] + 5;
				enemyShots[slot][5] = enemyShotSpeed;
				enemyShots[slot][6] = enemyShotSpeed;
				configureSprite(enemyShots[slot]);
				steerSprite(enemyShots[slot],
						enemyShots[slot][3] + (-3 + i) * 10,
						enemyShots[slot][4] + 10);
			}
			break;
		case ENEMY_TYPE_9: {
			int slot = findFreeSlot(enemyShots);
			if (slot == -1) {
				return;
			}
			enemyShots[slot][0] = SLOT_ACTIVE;
			// No steering: the laser's tall hit box covers the field below it, and checkCollisions
			// frees it after one frame, so updateEnemyAi adds a new one each frame of the firing
			// window.
			enemyShots[slot][1] = ENEMY_LASER;
			enemyShots[slot][3] = cameraX + sprite[3];
			enemyShots[slot][4] = cameraY + sprite[4];
			enemyShots[slot][5] = enemyShotSpeed - 1;
			enemyShots[slot][6] = enemyShotSpeed - 1;
			configureSprite(enemyShots[slot]);
			break;
		}
		case ENEMY_TYPE_11: {
			int slot = findFreeSlot(enemyShots);
			if (slot == -1) {
				return;
			}
			enemyShots[slot][0] = SLOT_ACTIVE;
			enemyShots[slot][1] = ENEMY_BULLET;
			enemyShots[slot][3] = cameraX + sprite[3];
			enemyShots[slot][4] = cameraY + sprite[4] + 3;
			enemyShots[slot][5] = enemyShotSpeed;
			enemyShots[slot][6] = enemyShotSpeed;
			configureSprite(enemyShots[slot]);
			steerSprite(enemyShots[slot], player.x,
					player.y);
			break;
		}
		case ENEMY_TYPE_12:
			for (int i = 0; i < 3; i++) {
				int slot = findFreeSlot(enemyShots);
				if (slot == -1) {
					break;
				}
				enemyShots[slot][0] = SLOT_ACTIVE;
				enemyShots[slot][1] = ENEMY_BULLET;
				enemyShots[slot][3] = cameraX + sprite[3]
						+ (-1 + i) * 10;
				enemyShots[slot][4] = cameraY + sprite[4] + 5;
				enemyShots[slot][5] = enemyShotSpeed;
				enemyShots[slot][6] = enemyShotSpeed;
				configureSprite(enemyShots[slot]);
				steerSprite(enemyShots[slot],
						enemyShots[slot][3] + (-1 + i) * 10,
						enemyShots[slot][4] + 10);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Spawns the current schedule entry and moves to the next. For 7704820 this gives image 20 at
	 * x 48, and the next entry 11304818 is due at frame 113. After the last entry nextScheduleTick
	 * keeps a tick already passed, so nothing more spawns this stage.
	 */
	void spawnScheduledScenery() {
		int val = schedule[scheduleIndex];
		int slot = findFreeSlot(enemySprites);
		if (slot != -1) {
			int[] sprite = enemySprites[slot];
			sprite[0] = SLOT_ACTIVE;
			sprite[1] = SCENERY;
			sprite[2] = val % 100;
			sprite[3] = val / 100 % 1000;
			// Starts just above the field and falls at the scroll speed, so it moves with the
			// ground.
			sprite[4] = -21;
			sprite[5] = 0;
			sprite[6] = scrollSpeed;
		}
		scheduleIndex++;
		if (scheduleIndex >= schedule.length) {
			return;
		}
		nextScheduleTick = schedule[scheduleIndex] / 100000;
	}

	/**
	 * Spawns waveTable[entry][2] enemies; the i-th takes two-digit field i, counted from the
	 * right, of the packed x and y values as a 16-pixel grid position. For x 3050709 the four
	 * enemies get columns 9, 7, 5 and 3, so x 112, 80, 48 and 16; y 0 gives -16, just above the
	 * field.
	 */
	void spawnWave(int entry) {
		for (int i = 0; i < waveTable[entry][2]; i++) {
			int slot = findFreeSlot(enemySprites);
			if (slot == -1) {
				break;
			}
			int[] sprite = enemySprites[slot];
			sprite[0] = SLOT_ACTIVE;
			sprite[1] = waveTable[entry][1];
			sprite[3] = (getPackedValue(waveTable[entry][3], i) - 2) * 16;
			sprite[4] = (getPackedValue(waveTable[entry][4], i) - 1) * 16;
			sprite[5] = waveTable[entry][5];
			sprite[6] = waveTable[entry][6];
			configureSprite(sprite);
			sprite[8] = waveTable[entry][7];
			// Only real fire intervals are shortened: 1000 (turn toward the player), negative
			// values and intervals of 30 or less keep their meaning.
			if (waveTable[entry][7] < 1000 && waveTable[entry][7] > 30) {
				sprite[8] -= difficultyOffset;
			}
			// The first shot or turn comes 20 frames after spawning.
			sprite[9] = 20;
		}
	}

	/**
	 * Sets up the plane for a new flight. On a new game or takeoff, or after a death (shield 0),
	 * it restores the plane type's starting loadout; on a stage change with the plane alive, power
	 * and bombs carry over. Every call centres the plane near the bottom with 25 frames of grace.
	 */
	void initPlayer() {
		// The takeoff check makes a newly chosen plane reset fully even when a player object
		// remains from an earlier game.
		if (player == null || gameState == STATE_TAKEOFF) {
			if (player == null) {
				player = new Settings((byte) 1);
			}
			player.halfWidth = 8;
			player.halfHeight = 7;
			player.maxSpeed = 4;
			player.shield = 1;
			player.mode = 1;
			bombs = 1;
			switch (planeType) {
			case 0:
				player.mode = 2;
				break;
			case 1:
				player.mode = 1;
				player.maxSpeed = 6;
				break;
			case 2:
				player.mode = 1;
				player.shield = 6;
				break;
			default:
				break;
			}
		} else {
			if (player.shield == 0) {
				player.shield = 1;
				bombs = 1;
				player.mode = 1;
				switch (planeType) {
				case 0:
					player.mode = 2;
					break;
				case 2:
					player.shield = 6;
					break;
				default:
					break;
				}
			}
		}

		// Every start or respawn gets grace frames, drawn in state 2 until updatePlayer ends them.
		invulnerable = true;
		graceTimer = 25;
		player.x = 64;
		player.y = 110;
		player.fireCounter = 0;
		setPlayerState(2);
		player.flameFrame = 0;
	}

	/**
	 * Shots fired while moving up gain half the current move speed, and shots fired while moving
	 * down start lower, so they do not fall behind the plane. The plane-0 bomb replaces the
	 * normal shot with a narrow laser.
	 */
	public void firePlayerShot(int x, int y) {
		int slot = findFreeSlot(playerShots);
		if (slot == -1) {
			return;
		}
		playerShots[slot][0] = SLOT_ACTIVE;
		playerShots[slot][1] = PLAYER_SHOT;
		playerShots[slot][3] = x;
		playerShots[slot][4] = y;
		playerShots[slot][5] = 0;
		if (bombActive && planeType == 0) {
			playerShots[slot][2] = 4;
			playerShots[slot][6] = 9;
			playerShots[slot][1] = PLAYER_LASER;
			playerShots[slot][7] = 3;
			playerShots[slot][8] = 2;
			// Up is -1 and down -2, the same codes updatePlayer moves by.
			if (lastKey == -1) {
				playerShots[slot][6] += player.speed / 2 - 1;
			} else if (lastKey == -2) {
				playerShots[slot][4] += player.speed;
			}
			return;
		}
		// Half sizes 1 by 3 for the hit test in checkCollisions.
		playerShots[slot][7] = 1;
		playerShots[slot][8] = 3;
		// Id 90 draws imageCache[90], the shot frame that loadJarImages and resetStage cut from
		// spriteSheet1.
		playerShots[slot][2] = 90;
		playerShots[slot][6] = shotSpeed;
		// Holding up at speed 4 gives 7 + 4 / 2 - 1 = 8 pixels a frame; at speed 1 the bonus is 1
		// / 2 - 1 = -1.
		if (lastKey == -1) {
			playerShots[slot][6] += player.speed / 2 - 1;
		} else if (lastKey == -2) {
			playerShots[slot][4] += player.speed;
		}
	}

	/**
	 * Fires three shots from just below (x, y). Near the end of stage 2 they fall straight down 30
	 * pixels apart; otherwise they start 10 apart and steer outward, so with speed 3 the left one
	 * heads for dx -10, dy 10 and moves (-3, 3) while the middle one falls straight.
	 */
	void fireEnemySpread(int x, int y) {
		for (int j = 0; j < 3; j++) {
			int slot = findFreeSlot(enemyShots);
			if (slot == -1) {
				break;
			}
			enemyShots[slot][0] = SLOT_ACTIVE;
			enemyShots[slot][1] = ENEMY_BULLET;
			enemyShots[slot][4] = y + 5;
			enemyShots[slot][5] = 0;
			enemyShots[slot][6] = enemyShotSpeed;
			configureSprite(enemyShots[slot]);
			// The last 300 frames of stage 2 use the wider straight pattern.
			if (stageNumber == 2 && frameCounter > stageLength - 300) {
				enemyShots[slot][3] = x + (j - 1) * 30;
			} else {
				enemyShots[slot][3] = x + (j - 1) * 10;
				steerSprite(enemyShots[slot],
						enemyShots[slot][3] + (j - 1) * 10,
						enemyShots[slot][4] + 10);
			}
		}
	}

	/**
	 * Draws one frame of a sprite sheet by clipping to the destination rectangle and shifting the
	 * whole sheet so the frame's corner lands there, then restores the caller's clip. Only
	 * HCENTER, RIGHT, VCENTER and BOTTOM change the placement; other anchors count as top-left.
	 * For (d - 1) * 3000000 + 305 the frame is 3 by 5 pixels at x 3 * (d - 1), y 0.
	 */
	public void drawFrame(Graphics g, int geometry, Image image, int dstX,
			int dstY, int anchor) {
		int clipX, clipY, clipWidth, clipHeight;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		int cropHeight = getPackedValue(geometry, 0);
		int cropWidth = getPackedValue(geometry, 1);
		int cropY = getPackedValue(geometry, 2);
		// x is everything above the six low digits, so it can exceed 99 on wide sheets.
		int cropX = geometry / 1000000;
		int anchorX, anchorY;

		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			anchorX = cropWidth / 2;
		} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			anchorX = cropWidth;
		} else {
			anchorX = 0;
		}
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			anchorY = cropHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			anchorY = cropHeight;
		} else {
			anchorY = 0;
		}

		// The clip limits drawing to exactly the frame's width and height at its anchored
		// position.
		g.setClip((dstX - anchorX), (dstY - anchorY), cropWidth, cropHeight);
		g.drawImage(image, (dstX - anchorX) - cropX, (dstY - anchorY)
				- cropY, Graphics.TOP | Graphics.LEFT);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Game-complete banner: two frames of spriteSheet3 stacked at (64, 55).
	 */
	void drawBanner() {
		drawFrame(graphics, iconTable[0], spriteSheet3, 64, 55, Graphics.HCENTER | Graphics.VCENTER);
		drawFrame(graphics, iconTable[11], spriteSheet3, 64, 55, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Fills the 128 by 128 field with white and selects black for the text drawn next.
	 */
	public void clearScreen(Graphics g, int rgb) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0);
	}

	/**
	 * Draws the tile rows, advances scrolling and frameCounter, and spawns whatever the schedule
	 * and wave table have due; every play, boss and result screen calls it first each frame.
	 */
	void drawScrollingBackground() {
		for (int i = 0; i < 5; i++) {
			for (int col = 0; col < 4; col++) {
				// Row i shows stageTiles[bgRow - i], so the top of the field shows bgRow and each
				// new row enters from the top as bgRow grows.
				graphics.drawImage(imageCache[stageTiles[bgRow - i][col]], col
						* 32, scrollOffset + i * 32, Graphics.LEFT | Graphics.TOP);
			}
		}

		// The plane-2 bomb freezes the scroll and frameCounter, which also holds back waves
		// and scheduled spawns.
		if (!(bombActive && planeType == 2)) {
			scrollOffset += scrollSpeed;
			frameCounter++;
		}
		// After 32 pixels the offset returns to -32 and the next row moves in.
		if (scrollOffset >= 0) {
			scrollOffset = -32;
			bgRow++;

			// Rows 12 to 16 of each tile table repeat rows 0 to 4, so 16 jumps back to 4 without a
			// visible seam. The stage-4 boss runs on past 16, and rows 29 to 32 repeat 17 to 20,
			// so 33 jumps back to 21; the last branch carries such a row on after the boss state
			// has ended.
			if (gameState == STATE_BOSS_FOUR && bgRow == 33) {
				bgRow = 21;
			} else if (gameState != STATE_BOSS_FOUR && bgRow == 16) {
				bgRow = 4;
			} else if (gameState != STATE_BOSS_FOUR && bgRow == 33) {
				bgRow = 21;
			}
		}
		// Scheduled scenery only runs from stage 5, where resetStage has loaded the schedule.
		if (frameCounter == nextScheduleTick && stageNumber > 4) {
			spawnScheduledScenery();
		}
		if (waveIndex == -1) {
			return;
		}

		// At most one wave row spawns per frame, so rows due at the same frame come out on
		// consecutive frames, and a row waits for every row before it.
		if (frameCounter >= waveTable[waveIndex][0]) {
			spawnWave(waveIndex);
			if (waveIndex < waveTable.length - 1) {
				waveIndex++;
			} else {
				waveIndex = -1;
			}
		}
	}

	/**
	 * Sprite pass for boss fights and their aftermath: draws scenery, the camera-relative boss
	 * rows and the remaining sprites, moving all but the frozen ones. Rows below last (6, or 7 on
	 * stage 8) are boss parts, which move only through the camera.
	 */
	void drawEnemies() {
		int last = 7;
		if (stageNumber < 8) {
			// Stage 8 adds no scenery here, so this loop runs only on stage 4.
			spawnScenery();
			last = 6;
			for (int i = last; i < enemySprites.length; i++) {
				if (enemySprites[i][0] == 2) {
					break;
				}
				if (enemySprites[i][0] == SLOT_ACTIVE) {
					if (enemySprites[i][1] == SCENERY) {
						drawSpriteById(graphics, enemySprites[i][2], enemySprites[i][3], enemySprites[i][4],
								Graphics.HCENTER | Graphics.VCENTER);

						if (!(bombActive && planeType == 2)) {
							enemySprites[i][3] += enemySprites[i][5];
							enemySprites[i][4] += enemySprites[i][6];
							enemySprites[i][9]--;
						}

						// Scenery is freed once more than 12 pixels below the field.
						if (enemySprites[i][4] > 128 + 12) {
							enemySprites[i][0] = 0;
						}
					}
				}
			}
		}

		// boss parts are positioned relative to the camera
		graphics.translate(cameraX, cameraY);
		// Boss rows are drawn and counted down every frame even after they fall, since their slots
		// are never freed.
		for (int i = 0; i < last; i++) {
			drawSpriteById(graphics, enemySprites[i][2], enemySprites[i][3], enemySprites[i][4],
					Graphics.HCENTER | Graphics.VCENTER);

			// killFlashSpeed is cleared right after this loop, so each part kill shortens the
			// others' intervals once.
			if (enemySprites[i][8] > 25) {
				enemySprites[i][8] -= killFlashSpeed;
			}

			if (!(bombActive && planeType == 2)) {
				enemySprites[i][9]--;
			}
		}
		// Reset here so the next frame changes nothing unless another part falls.
		killFlashSpeed = 0;
		graphics.translate(-cameraX, -cameraY);
		// The camera follows the body's velocity after the boss is drawn, so parts move one frame
		// behind.
		if (!(bombActive && planeType == 2)) {
			cameraX += enemySprites[0][5];
			cameraY += enemySprites[0][6];
		}

		// Other sprites are freed once more than 32 pixels outside the field on any side.
		for (int i = last; i < enemySprites.length; i++) {
			if (enemySprites[i][0] == 2) {
				break;
			}
			if (enemySprites[i][1] == SCENERY) {
				continue;
			}
			if (enemySprites[i][0] == SLOT_ACTIVE) {
				drawSpriteById(graphics, enemySprites[i][2], enemySprites[i][3], enemySprites[i][4],
						Graphics.HCENTER | Graphics.VCENTER);

				if (!(bombActive && planeType == 2)) {
					enemySprites[i][3] += enemySprites[i][5];
					enemySprites[i][4] += enemySprites[i][6];
					enemySprites[i][9]--;
				}

				if (enemySprites[i][4] > 128 + 32
						|| enemySprites[i][4] < -3 - 32
						|| enemySprites[i][3] > 128 + 32
						|| enemySprites[i][3] < -3 - 32) {
					enemySprites[i][0] = 0;
				}
			}
		}
	}

	/**
	 * Moves, draws and frees enemy and player shots. Enemy shots follow their velocity and leave 5
	 * pixels outside the field; player shots rise by column 6 and leave above y -5.
	 */
	void updateBullets() {
		for (int i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i][0] == 2) {
				break;
			}
			if (enemyShots[i][0] != SLOT_ACTIVE) {
				continue;
			}
			enemyShots[i][3] += enemyShots[i][5];
			enemyShots[i][4] += enemyShots[i][6];

			drawSpriteById(graphics, enemyShots[i][2], enemyShots[i][3],
					enemyShots[i][4], Graphics.HCENTER | Graphics.VCENTER);

			// Enemy shots move before they are drawn and tested, so a shot leaving the field is
			// still drawn once.
			if (enemyShots[i][3] < -5 || enemyShots[i][3] > 128 + 5
					|| enemyShots[i][4] < -5
					|| enemyShots[i][4] > 128 + 5) {
				enemyShots[i][0] = 0;
			}
		}
		for (int i = 0; i < playerShots.length; i++) {
			if (playerShots[i][0] == 2) {
				break;
			}
			if (playerShots[i][0] != SLOT_ACTIVE) {
				continue;
			}
			// Player shots only move vertically; column 5 is ignored here.
			playerShots[i][4] -= playerShots[i][6];

			drawSpriteById(graphics, playerShots[i][2], playerShots[i][3],
					playerShots[i][4], Graphics.HCENTER | Graphics.VCENTER);

			// Image ids double as short animations: a hit spark (23) lasts one frame, a bomb blast
			// 24 then 25, a large explosion 26, 27, 28, after which the row is freed.
			switch (playerShots[i][2]) {
			case 23:
				playerShots[i][0] = 0;
				break;
			case 24:
				playerShots[i][2] = 25;
				break;
			case 25:
				playerShots[i][0] = 0;
				break;
			case 26:
				playerShots[i][2] = 27;
				break;
			case 27:
				playerShots[i][2] = 28;
				break;
			case 28:
				playerShots[i][0] = 0;
				break;
			default:
				break;
			}
			if (playerShots[i][4] < -5) {
				playerShots[i][0] = 0;
			}
		}
	}

	/**
	 * Slides the two halves of the menu backdrop together by 4 pixels a frame; at 0 the animation
	 * ends, so run stops repainting every frame and keys are accepted again.
	 */
	void drawTitleBackground() {
		if (transitionOffset > 0) {
			transitionOffset -= 4;
		} else {
			transitionOffset = 0;
			needsRedraw = false;
			canInput = true;
		}

		// imageCache[93] forms the right half and mirroredPanel the flipped left half; each sits
		// transitionOffset pixels out from the centre.
		graphics.drawImage(imageCache[93], 64 + transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(mirroredPanel, -transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imageCache[94], 10, 0, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(imageCache[94], 118, 0, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws lives across the top left, bombs at the bottom left, the score right-aligned from x
	 * 119 and the stage label at the bottom right.
	 */
	void drawScore() {
		for (int i = 0; i < lives; i++) {
			drawFrame(graphics, spriteIndexTable[6], spriteSheet1, 1 + i * 9, 1,
					Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; i < bombs; i++) {
			drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 1 + i * 6, 119,
					Graphics.LEFT | Graphics.TOP);
		}
		int value = score;
		int digitOffset = 0;
		// Digits come out lowest first, each 4 pixels further left; a 0 digit uses the tenth frame
		// position, after those for 1 to 9. A score of 0 still draws one digit because the loop
		// tests for the last digit only after drawing.
		while (true) {
			int d = value % 10;
			if (d == 0) {
				d = 10;
			}
			drawFrame(graphics, (d - 1) * 3000000 + 305, spriteSheet2,
					119 - digitOffset * 4, 1, Graphics.LEFT | Graphics.TOP);
			if (value < 10) {
				break;
			}
			value /= 10;
			digitOffset++;
		}

		// Stages 5 to 8 show the numbers of stages 1 to 4 with iconTable[10] in place of
		// iconTable[9].
		if (stageNumber < 5) {
			drawFrame(graphics, iconTable[9], spriteSheet3, 106, 120, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, 42000305, spriteSheet2, 112, 121, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, (9 + stageNumber % 5) * 3000000 + 305, spriteSheet2, 116,
					121, Graphics.LEFT | Graphics.TOP);
		} else {
			drawFrame(graphics, iconTable[10], spriteSheet3, 106, 120, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, 42000305, spriteSheet2, 112, 121, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, (9 + (stageNumber - 4) % 5) * 3000000 + 305, spriteSheet2, 116,
					121, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws overlayImage centred on the field; most screens call it last so it lies on top of
	 * everything else.
	 */
	void drawOverlay() {
		graphics.drawImage(overlayImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * States 0 and 1 draw the plane, adding two copies of frame 2 just below it on alternate
	 * frames; state 2 swaps the first of those alternate frames for frame 1 under the plane.
	 * flameFrame, toggled each frame by updatePlayer, picks the frame.
	 */
	void drawPlayer() {
		switch (player.state) {
		case 0:
		case 1:
			if (player.flameFrame == 0) {
				drawFrame(graphics, spriteIndexTable[planeFrame], spriteSheet1, player.x,
						player.y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			drawFrame(graphics, spriteIndexTable[planeFrame], spriteSheet1, player.x,
					player.y, Graphics.HCENTER | Graphics.VCENTER);
			drawFrame(graphics, spriteIndexTable[2], spriteSheet1, player.x - 1,
					player.y + 9, Graphics.RIGHT | Graphics.TOP);
			drawFrame(graphics, spriteIndexTable[2], spriteSheet1, player.x + 1,
					player.y + 9, Graphics.LEFT | Graphics.TOP);
			break;
		case 2:
			// In state 2, frame 1 is drawn first so the plane lies on top of it.
			if (player.flameFrame == 0) {
				drawFrame(graphics, spriteIndexTable[1], spriteSheet1, player.x, player.y,
						Graphics.HCENTER | Graphics.VCENTER);
				drawFrame(graphics, spriteIndexTable[planeFrame], spriteSheet1, player.x,
						player.y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			drawFrame(graphics, spriteIndexTable[planeFrame], spriteSheet1, player.x,
					player.y, Graphics.HCENTER | Graphics.VCENTER);
			drawFrame(graphics, spriteIndexTable[2], spriteSheet1, player.x - 1,
					player.y + 9, Graphics.RIGHT | Graphics.TOP);
			drawFrame(graphics, spriteIndexTable[2], spriteSheet1, player.x + 1,
					player.y + 9, Graphics.LEFT | Graphics.TOP);
			break;
		default:
			break;
		}
	}

	/**
	 * Stage-intro label: a header frame and the stage number, with stages 5 to 8 using
	 * iconTable[3] and the digit icons of stages 1 to 4.
	 */
	void drawStatusIcons() {
		drawFrame(graphics, iconTable[0], spriteSheet3, 64, 55, Graphics.HCENTER | Graphics.VCENTER);

		if (stageNumber < 5) {
			drawFrame(graphics, iconTable[2], spriteSheet3, 64 - 10, 65, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, iconTable[4], spriteSheet3, 64, 67, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, iconTable[4 + stageNumber % 5], spriteSheet3, 64 + 7, 65,
					Graphics.LEFT | Graphics.TOP);
		} else {
			drawFrame(graphics, iconTable[3], spriteSheet3, 64 - 10, 65, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, iconTable[4], spriteSheet3, 64, 67, Graphics.LEFT | Graphics.TOP);
			drawFrame(graphics, iconTable[4 + (stageNumber - 4) % 5], spriteSheet3, 64 + 7, 65,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Sprite pass of a normal stage in three layers: scheduled scenery from stage 5, then rows of
	 * types above 4 such as 5, 6, 13 and the pickups, then types up to 4 on top. The frozen-bomb
	 * check holds every layer still while plane 2's bomb runs.
	 */
	void updateSprites() {
		if (stageNumber > 4) {
			for (int j = 0; j < enemySprites.length; j++) {
				if (enemySprites[j][0] == 2) {
					break;
				}
				if (enemySprites[j][0] == SLOT_ACTIVE && enemySprites[j][1] == SCENERY) {
					drawSpriteById(graphics, enemySprites[j][2], enemySprites[j][3], enemySprites[j][4],
							Graphics.HCENTER | Graphics.VCENTER);

					if (!(bombActive && planeType == 2)) {
						enemySprites[j][3] += enemySprites[j][5];
						enemySprites[j][4] += enemySprites[j][6];
						enemySprites[j][9]--;
					}

					if (enemySprites[j][4] > 140) {
						enemySprites[j][0] = 0;
					}
				}
			}
		}
		// This layer frees its rows once they pass y 150.
		for (int j = 0; j < enemySprites.length; j++) {
			if (enemySprites[j][0] == 2) {
				break;
			}
			if (enemySprites[j][1] == SCENERY) {
				continue;
			}
			if (enemySprites[j][0] != SLOT_ACTIVE) {
				continue;
			}
			if (enemySprites[j][1] > 4) {
				drawSpriteById(graphics, enemySprites[j][2], enemySprites[j][3], enemySprites[j][4],
						Graphics.HCENTER | Graphics.VCENTER);

				if (!(bombActive && planeType == 2)) {
					enemySprites[j][3] += enemySprites[j][5];
					enemySprites[j][4] += enemySprites[j][6];
					enemySprites[j][9]--;
				}
				if (enemySprites[j][4] > 150) {
					enemySprites[j][0] = 0;
				}
			}
		}
		// Types up to 4 are drawn last and freed more than 32 pixels outside the field on any
		// side.
		for (int j = 0; j < enemySprites.length; j++) {
			if (enemySprites[j][0] == 2) {
				break;
			}
			if (enemySprites[j][0] != SLOT_ACTIVE) {
				continue;
			}
			if (enemySprites[j][1] > 4) {
				continue;
			}
			drawSpriteById(graphics, enemySprites[j][2], enemySprites[j][3], enemySprites[j][4],
					Graphics.HCENTER | Graphics.VCENTER);

			if (!(bombActive && planeType == 2)) {
				enemySprites[j][3] += enemySprites[j][5];
				enemySprites[j][4] += enemySprites[j][6];
				enemySprites[j][9]--;
			}

			if (enemySprites[j][4] > 128 + 32 || enemySprites[j][4] < -3 - 32
					|| enemySprites[j][3] > 128 + 32
					|| enemySprites[j][3] < -3 - 32) {
				enemySprites[j][0] = 0;
			}
		}
	}

	/**
	 * Slides the backdrop halves apart by 6 pixels a frame up to 50, then ends the animation and
	 * allows input, except during takeoff, where frames must keep coming until resetGame runs.
	 */
	void drawIntroScroll() {
		graphics.drawImage(imageCache[93], 64 + transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(mirroredPanel, -transitionOffset, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imageCache[94], 10, 0, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(imageCache[94], 118, 0, Graphics.TOP | Graphics.HCENTER);

		if (transitionOffset < 50) {
			transitionOffset += 6;
		} else if (gameState != STATE_TAKEOFF) {
			needsRedraw = false;
			canInput = true;
		}
	}

	/**
	 * Stage-clear sequence: the plane steers to the centre at 3 pixels a frame, then climbs at its
	 * top speed while the stage score, total and rating marks are shown. Boss stages keep drawing
	 * the wreck with fresh explosions. Once the plane is 100 pixels above the field, stage 8
	 * completes the game and other stages load the next one.
	 */
	void updateResultScreen() {
		int marks, m;

		// Within 4 pixels of x 64 the plane stops turning and climbs.
		if (abs(player.x - 64) > 4) {
			player.x -= ((player.x - 64) / abs(player.x - 64))
					* 3;
		} else {
			player.y -= player.maxSpeed;
		}
		// Only boss stages still have camera-relative rows to draw.
		if (stageNumber == 4) {
			drawEnemies();
			spawnBossExplosion();
		} else if (stageNumber == 8) {
			drawEnemies();
			spawnBossExplosion();
		}

		updateBullets();
		updatePlayer();
		drawPlayer();
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0x5555FF);
		graphics.drawString("This Level Score", 20, 20, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(String.valueOf(score - levelScore), 20, 35, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("Total Score", 20, 50, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(String.valueOf(score), 20, 65, Graphics.LEFT | Graphics.TOP);
		graphics.drawString("Comment", 20, 80, Graphics.LEFT | Graphics.TOP);

		// Java division truncates toward zero, so a stage score from 3001 to 12999 gives 2 marks,
		// 0 to 3000 gives 1, and 18000 gives 2 + 10000 / 5000 = 4.
		marks = 2 + (score - levelScore - 8000) / 5000;
		for (m = 0; m < marks; m++) {
			graphics.drawImage(imageCache[115], 20
					+ m
					* (imageCache[115].getWidth() + 2), 100,
					Graphics.LEFT | Graphics.VCENTER);
		}
		System.gc();

		// Below -100 the plane has left the field well above the top.
		if (player.y < -100) {
			if (stageNumber == 8) {
				gameState = STATE_GAME_COMPLETE;
				canInput = true;
				levelScore = score;
				return;
			}
			// The stage-4 boss image is released before stage 5.
			if (stageNumber == 4) {
				imageCache[66] = null;
			}
			// resetStage and STATE_STAGE_INTRO come before loadImages, which picks its set from
			// both.
			stageNumber++;
			resetStage();
			gameState = STATE_STAGE_INTRO;
			loadImages();
		}
	}

	/**
	 * Runs each active row's behaviour by type once per frame, driven by the countdown in column 9
	 * that the draw passes decrement.
	 */
	void updateEnemyAi() {
		for (int i = 0; i < enemySprites.length; i++) {
			if (enemySprites[i][0] == 2) {
				break;
			}
			if (enemySprites[i][0] != SLOT_ACTIVE) {
				continue;
			}
			switch (enemySprites[i][1]) {
			case ENEMY_TYPE_2:
			case ENEMY_TYPE_4:
			case ENEMY_TYPE_13:
				// Column 8 decides: 1000 turns the enemy toward the player once when the countdown
				// first reaches 0; 0 or more reloads and fires; a negative value does nothing, and
				// since the countdown keeps falling past 0 such an enemy never acts again.
				if (enemySprites[i][9] == 0) {
					if (enemySprites[i][8] == 1000) {
						steerSprite(enemySprites[i], player.x, player.y);
						enemySprites[i][8] = -1;
					} else if (enemySprites[i][8] > -1) {
						enemySprites[i][9] = enemySprites[i][8];
						fireEnemyWeapon(enemySprites[i]);
					}
				}
				break;
			case ENEMY_TYPE_3:
				if (enemySprites[i][9] == 0) {
					enemySprites[i][9] = enemySprites[i][8];
					fireEnemyWeapon(enemySprites[i]);
				}
				// Patrols between y 6 and 40: below 40 it heads up at speed 1 toward x 100, or x
				// 20 if already past 100; above 6 it heads down at speed 2 toward x 20, or x 100
				// if left of 20.
				if (enemySprites[i][4] > 40) {
					enemySprites[i][5] = 0;
					enemySprites[i][6] = 1;
					steerSprite(
							enemySprites[i],
							(enemySprites[i][3] > 100) ? 20 : 100,
							6);
				} else if (enemySprites[i][4] < 6) {
					enemySprites[i][5] = 0;
					enemySprites[i][6] = 2;
					steerSprite(
							enemySprites[i],
							(enemySprites[i][3] < 20) ? 100 : 20,
							50);
				}
				break;
			case ENEMY_TYPE_5:
			case ENEMY_TYPE_6:
			case ENEMY_TYPE_7:
			case ENEMY_TYPE_8:
			case ENEMY_TYPE_11:
			case ENEMY_TYPE_12:
				if (enemySprites[i][9] == 0) {
					enemySprites[i][9] = enemySprites[i][8];
					fireEnemyWeapon(enemySprites[i]);
				}
				break;
			case ENEMY_TYPE_9:
				// The laser part and its beam are drawn relative to the camera like the other boss
				// rows.
				graphics.translate(cameraX, cameraY);
				// Each cycle counts down from the interval: from 19 to 11 a charge frame blinks,
				// from 10 to 1 a laser row is added each frame with the beam drawn on even counts,
				// and at 0 the countdown reloads.
				if (enemySprites[i][9] == 0) {
					enemySprites[i][9] = enemySprites[i][8];
				} else if (enemySprites[i][9] <= 10 && enemySprites[i][9] > 0) {
					fireEnemyWeapon(enemySprites[i]);
					drawFrame(graphics, spriteIndexTable[30], spriteSheet1,
							enemySprites[i][3], enemySprites[i][4] + 8,
							Graphics.HCENTER | Graphics.VCENTER);

					if (enemySprites[i][9] % 2 == 0) {
						int h = getPackedValue(spriteIndexTable[31], 0);
						// Enough beam segments of height h to cover the 128-pixel field, plus one
						// for the remainder.
						int n = 128 / h + 1;
						for (int j = 0; j < n; j++) {
							drawFrame(graphics, spriteIndexTable[31], spriteSheet1, enemySprites[i][3],
									enemySprites[i][4] + 14 + h * j, Graphics.TOP | Graphics.HCENTER);
						}
					}
				} else if (enemySprites[i][9] < 20 && enemySprites[i][9] > 10) {
					if (enemySprites[i][9] % 3 == 0) {
						drawFrame(graphics, spriteIndexTable[30], spriteSheet1,
								enemySprites[i][3], enemySprites[i][4] + 8,
								Graphics.HCENTER | Graphics.VCENTER);
					} else {
						drawFrame(graphics, spriteIndexTable[29], spriteSheet1,
								enemySprites[i][3], enemySprites[i][4] + 8,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				graphics.translate(-cameraX, -cameraY);
				break;
			// The body's velocity moves the camera: stage 4 bounces it between camera y 10 and 50;
			// stage 8 bounces between 10 and 40 and heads back toward x 64 at each turn.
			case BOSS_BODY:
				if (stageNumber == 4) {
					if (cameraY > 50) {
						enemySprites[i][6] = -2;
					} else if (cameraY < 10) {
						enemySprites[i][6] = 1;
					}
				} else {
					if (cameraY > 40) {
						enemySprites[i][6] = -2;
						if (cameraX > 64) {
							enemySprites[i][5] = -1;
						} else {
							enemySprites[i][5] = 1;
						}
					} else if (cameraY < 10) {
						enemySprites[i][6] = 1;
						if (cameraX > 64) {
							enemySprites[i][5] = -1;
						} else {
							enemySprites[i][5] = 1;
						}
					}
				}
				break;
			case PICKUP_POWER:
			case PICKUP_LIFE:
			case PICKUP_BOMB:
				// pickups blink between two frames
				enemySprites[i][2] += (enemySprites[i][2] < 20) ? 40 : -40;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws column i of the image at x + i from source column width - 1 - i, by clipping to that
	 * one column and placing the image so the source column lands there. For width 64, i = 0 draws
	 * the image at x - 63, so source column 63 shows at x.
	 */
	public void drawMirrored(Image image, Graphics g, int x, int y) {
		int clipX, clipY, clipWidth, clipHeight;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		int width = image.getWidth();
		int height = image.getHeight();
		// copies the image column by column, mirrored left to right
		int i = 0;
		while (i < width) {
			g.setClip((x + i), y, 1, height);
			g.drawImage(image, (x - width + i * 2 + 1), y, 0);
			i++;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Applies this frame's hits and stage rules in order: extra life, player shots against
	 * sprites, the death countdown, plane contact with enemies and pickups, enemy shots, the
	 * mid-stage event, the stage end and the boss's defeat. Hit tests compare centre distances
	 * against the summed half sizes on each axis.
	 */
	void checkCollisions() {
		// One life per 20000 points; past the cap of 4 the threshold still rises.
		if (score > nextLifeScore) {
			if (lives < 4) {
				lives++;
			}
			nextLifeScore += 20000;
		}

		for (int i = 0; i < playerShots.length; i++) {
			if (playerShots[i][0] == 2) {
				break;
			}
			if (playerShots[i][0] != SLOT_ACTIVE) {
				continue;
			}

			for (int j = 0; j < enemySprites.length; j++) {
				if (enemySprites[j][0] == 2) {
					break;
				}
				if (enemySprites[j][0] != SLOT_ACTIVE) {
					continue;
				}

				int ex = enemySprites[j][3];
				int ey = enemySprites[j][4];

				// Boss rows hold camera-relative positions, so the camera is added before testing.
				if ((gameState == STATE_BOSS_FOUR && j < 6) || (gameState == STATE_BOSS_EIGHT && j < 7)) {
					ex += cameraX;
					ey += cameraY;
				}

				if (abs(ex - playerShots[i][3]) < (enemySprites[j][10] + playerShots[i][7])
						&& abs(ey - playerShots[i][4]) < (enemySprites[j][11] + playerShots[i][8])) {
					switch (enemySprites[j][1]) {
					case ENEMY_TYPE_2:
					case ENEMY_TYPE_3:
					case ENEMY_TYPE_4:
					case ENEMY_TYPE_5:
					case ENEMY_TYPE_6:
					case ENEMY_TYPE_7:
					case ENEMY_TYPE_8:
					case ENEMY_TYPE_9:
					case ENEMY_TYPE_11:
					case ENEMY_TYPE_13:
						// A normal shot does 1 damage, or 6 while the plane-2 freeze bomb is
						// active. A laser does 2.
						if (playerShots[i][1] == PLAYER_SHOT) {
							if (bombActive && planeType == 2) {
								enemySprites[j][7] -= 5;
							}
							enemySprites[j][7]--;
						} else if (playerShots[i][1] == PLAYER_LASER) {
							enemySprites[j][7] -= 2;
						}
						// A kill leaves a large explosion for types above 4 and a blast otherwise,
						// reusing the shot row; a hit that does not kill turns the shot into a
						// one-frame spark pushed back 5 pixels.
						if (enemySprites[j][7] <= 0) {
							drawFrame(graphics, spriteIndexTable[24], spriteSheet1, ex, ey, Graphics.HCENTER | Graphics.VCENTER);

							if (enemySprites[j][1] > 4) {
								playerShots[i][2] = 26;
							} else {
								playerShots[i][2] = 24;
							}

							onEnemyDestroyed(enemySprites[j]);
						} else {
							playerShots[i][2] = 23;
							playerShots[i][4] += 5;
						}
						break;
					default:
						break;
					}
				}
			}
		}
		// While the countdown runs the plane is out of play: contact, enemy shots and the stage
		// end wait until it is over.
		if (deathCountdown > 0) {
			deathCountdown--;
			// From 12 this is reached 11 frames after the hit.
			if (deathCountdown == 1) {
				lives--;
				// Game over: the first three times the upload prompt follows, leading to the
				// continue menu; after that the game goes straight to the high-score table.
				if (lives > 0) {
					initPlayer();
				} else if (deathCount >= 3) {
					highScoreRank = insertHighScore();
					gameState = STATE_HIGH_SCORE;
					// Frees the stage tiles and play images before loading the menu set.
					for (int i = 70; i < 89; i++) {
						imageCache[i] = null;
					}
					imageCache[97] = null;
					imageCache[116] = null;
					imageCache[117] = null;
					System.gc();
					loadImages();
					transitionOffset = 0;
					setupMenu();
				} else {
					deathCount++;
					scoreText = String.valueOf(score);
					gameState = STATE_UPLOAD_PROMPT;
					setupMenu();
					repaint();
				}
				deathCountdown = 0;
			} else if (lives == 1) {
				if (imageCache[116] == null) {
					try {
						imageCache[116] = Image.createImage("/19.png");
					} catch (Exception e) {
					}
				}
				graphics.drawImage(imageCache[116], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}

		for (int j = 0; j < enemySprites.length; j++) {
			if (enemySprites[j][0] == 2) {
				break;
			}
			if (enemySprites[j][0] != SLOT_ACTIVE) {
				continue;
			}
			int ex = enemySprites[j][3];
			int ey = enemySprites[j][4];

			if ((gameState == STATE_BOSS_FOUR && j < 6) || (gameState == STATE_BOSS_EIGHT && j < 7)) {
				ex += cameraX;
				ey += cameraY;
			}

			if (abs(ex - player.x) < (enemySprites[j][10] + player.halfWidth)
					&& abs(ey - player.y) < (enemySprites[j][11] + player.halfHeight)) {
				switch (enemySprites[j][1]) {
				case ENEMY_TYPE_2:
				case ENEMY_TYPE_3:
				case ENEMY_TYPE_4:
				case ENEMY_TYPE_5:
				case ENEMY_TYPE_6:
				case ENEMY_TYPE_7:
				case ENEMY_TYPE_8:
				case ENEMY_TYPE_9:
				case ENEMY_TYPE_11:
				case ENEMY_TYPE_13:
					// A shield above 1 absorbs the hit, and reaching 1 sets state 0; contact also
					// costs the enemy 1 hit point, even while the plane is protected.
					if (!invulnerable) {
						if (player.shield >= 2) {
							player.shield--;
							if (player.shield == 1) {
								setPlayerState(0);
							}
						} else {
							onPlayerHit();
						}
					}

					enemySprites[j][7]--;
					drawFrame(graphics, spriteIndexTable[24], spriteSheet1, ex, ey, Graphics.HCENTER | Graphics.VCENTER);

					if (enemySprites[j][7] <= 0) {
						onEnemyDestroyed(enemySprites[j]);
						// Like a shot kill, a destroyed large sprite leaves an explosion with a 10
						// by 15 half-size box that can still hit others.
						if (enemySprites[j][1] > 4) {
							int slot = findFreeSlot(playerShots);
							if (slot == -1) {
								break;
							}
							int[] shot = playerShots[slot];
							shot[0] = SLOT_ACTIVE;
							shot[1] = PLAYER_SHOT;
							shot[2] = 26;
							shot[3] = ex;
							shot[4] = ey;
							shot[6] = 2;
							shot[7] = 10;
							shot[8] = 15;
						}
					}
					break;
				case PICKUP_POWER:
					// Plane 0 can reach power mode 4, the others 3; a plane already at its top
					// scores 200 instead.
					if ((planeType == 0 && player.mode < 4)
							|| (planeType > 0 && player.mode < 3)) {
						player.mode++;
					} else {
						score += 200;
					}
					enemySprites[j][0] = 0;
					break;
				case PICKUP_LIFE:
					if (lives < 4) {
						lives++;
					} else {
						score += 200;
					}
					enemySprites[j][0] = 0;
					break;
				case PICKUP_POINTS:
					score += 200;
					enemySprites[j][0] = 0;
					break;
				case PICKUP_BOMB:
					if (bombs < 3) {
						bombs++;
					} else {
						score += 200;
					}
					enemySprites[j][0] = 0;
					break;
				default:
					break;
				}
			}
		}

		// Enemy shots are tested only against the plane, never against player shots.
		for (int j = 0; j < enemyShots.length; j++) {
			if (enemyShots[j][0] == 2) {
				break;
			}
			if (enemyShots[j][0] != SLOT_ACTIVE) {
				continue;
			}

			if (abs(enemyShots[j][3] - player.x) < (enemyShots[j][7] + player.halfWidth)
					&& abs(enemyShots[j][4] - player.y) < (enemyShots[j][8] + player.halfHeight)) {
				switch (enemyShots[j][1]) {
				case ENEMY_BULLET:
				case ENEMY_SHELL:
					drawFrame(graphics, spriteIndexTable[24], spriteSheet1, enemyShots[j][3],
							enemyShots[j][4], Graphics.HCENTER | Graphics.VCENTER);

					if (!invulnerable) {
						if (player.shield >= 2) {
							player.shield--;
							if (player.shield == 1) {
								setPlayerState(0);
							}
						} else {
							onPlayerHit();
						}
					}
					enemyShots[j][0] = 0;
					break;
				// The laser ignores the shield and takes the life at once unless the plane is in
				// grace.
				case ENEMY_LASER:
					if (!invulnerable) {
						onPlayerHit();
					}
					enemyShots[j][0] = 0;
					break;
				default:
					break;
				}
			}

			// Laser rows last one frame whether or not they hit; the firing part adds a new one
			// each frame.
			if (enemyShots[j][1] == ENEMY_LASER) {
				enemyShots[j][0] = 0;
			}
		}

		// Mid-stage event: frames 1476 to 1524 on normal stages, 1771 to 1829 on boss stages, with
		// iconTable[1] drawn on even frames. Stages 3 and 7 hold dropRate at 150, so every
		// eligible kill drops a pickup; stages 2 and 6 scroll at 2 from then on.
		if ((abs(frameCounter - stageLength + 300) < 25 && stageNumber % 4 != 0)
				|| (stageNumber % 4 == 0 && abs(frameCounter - stageLength) < 30)) {
			if (frameCounter % 2 == 0) {
				drawFrame(graphics, iconTable[1], spriteSheet3, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (stageNumber % 4 == 3) {
				dropRate = 150;
			}
			if (stageNumber % 4 == 2) {
				scrollSpeed = 2;
			}
		}

		// Frame 1800 ends the stage, or the first frame after a death countdown that covered it.
		// Boss stages 4 and 8 instead switch to their boss state and build the boss layout. Only
		// a running stage (state 9) ends here, so the boss fight does not start again.
		if (frameCounter >= stageLength && gameState == STATE_PLAYING) {
			if (stageNumber % 4 != 0) {
				scrollSpeed = MIN_SCROLL_SPEED;
				clearTable(enemyShots);
				gameState = STATE_STAGE_CLEAR;
				canInput = false;
				keyHeld = false;
			} else if (stageNumber == 4) {
				gameState = STATE_BOSS_FOUR;
				buildBossFour();
			} else {
				gameState = STATE_BOSS_EIGHT;
				buildBossEight();
			}
		}
		// The boss falls once isStageCleared finds all shooting parts out; the body's dy of 1 then
		// lets the camera and the wreck drift down while the stage-clear sequence runs.
		if ((gameState == STATE_BOSS_FOUR || gameState == STATE_BOSS_EIGHT) && isStageCleared()) {
			clearTable(enemyShots);
			spawnBossExplosion();
			enemySprites[0][1] = SCENERY;
			enemySprites[0][6] = 1;
			gameState = STATE_STAGE_CLEAR;
			canInput = false;
			keyHeld = false;
		}
	}

	/**
	 * Copies one frame of a sheet into a new image of the frame's size; packed 64003232 yields the
	 * 32 by 32 square at x 64, y 0.
	 */
	Image extractFrame(Image image, int geometry) {
		int cropHeight = getPackedValue(geometry, 0);
		int cropWidth = getPackedValue(geometry, 1);
		int cropY = getPackedValue(geometry, 2);
		int cropX = geometry / 1000000;
		Image extracted = Image.createImage(cropWidth, cropHeight);
		extracted.getGraphics().drawImage(image, -cropX, -cropY, Graphics.TOP | Graphics.LEFT);
		return extracted;
	}

	/**
	 * Returns the first free row, or -1. When rows 1 to 9 of a block are all taken, the scan turns
	 * the next block's end marker into 3, opening the rows after it to loops that stop at 2; the
	 * marker row itself is never handed out. Row 0 is checked first on its own.
	 */
	int findFreeSlot(int[][] table) {
		if (table[0][0] == 0) {
			return 0;
		}
		for (int i = 1; i < table.length; i++) {
			// A passed marker is overwritten whether it held 2 or 3, so opening a block is
			// permanent until clearTable runs.
			if (i % 10 == 0) {
				table[i][0] = 3;
			}
			if (table[i][0] == 0) {
				return i;
			}
		}
		return -1;
	}

	Image getCachedImage(int imageId) {
		return imageCache[imageId];
	}

	/**
	 * Loads the main sheets and the menu set once the title delay ends, and cuts the enemy and
	 * player shot frames used by ids 89 and 90. Menu image failures are ignored, leaving those
	 * entries null.
	 */
	void loadJarImages() {
		try {
			spriteSheet1 = Image.createImage("/1.png");
			spriteSheet2 = Image.createImage("/2.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			imageCache[68] = Image.createImage("/7.png");
			imageCache[93] = Image.createImage("/9.png");
			backgroundImage = Image.createImage("/9_90.png");
			mirroredPanel = Image.createImage(imageCache[93].getWidth(),
					imageCache[93].getHeight());
			drawMirrored(imageCache[93], mirroredPanel.getGraphics(),
					0, 0);
			imageCache[94] = Image.createImage("/10.png");
			imageCache[95] = Image.createImage("/11.png");
			imageCache[96] = Image.createImage("/12.png");
			imageCache[98] = Image.createImage("/14.png");
			imageCache[115] = Image.createImage("/15.png");
			imageCache[112] = Image.createImage("/16.png");
			imageCache[113] = Image.createImage("/17.png");
			imageCache[114] = Image.createImage("/18.png");
		} catch (Exception e) {
		}
		// Stage-1 shot frames; resetStage swaps in other frames from stage 5, and game completion
		// on normal restores these.
		imageCache[89] = extractFrame(spriteSheet1, spriteIndexTable[33]);
		imageCache[90] = extractFrame(spriteSheet1, spriteIndexTable[47]);
		planeFrame = 15;
		// Rows whose image id is 99, such as destroyed boss parts, type-12 parts and lasers, are
		// drawn with this 1 by 1 image.
		imageCache[99] = Image.createImage(1, 1);
	}

	/**
	 * Returns the n-th two-digit field from the right: for 3050709, n 0 gives 9, n 1 gives 7, n 2
	 * gives 5 and n 3 gives 3.
	 */
	int getPackedValue(int packed, int n) {
		int r = packed;
		for (int i = 0; i < n; i++) {
			r = r / 100;
		}
		return r % 100;
	}

	/**
	 * Fills in a row's image, hit points and hit box from its type. Shot types use columns 7 and 8
	 * as half sizes instead; pickups keep the image chosen by the caller.
	 */
	void configureSprite(int[] sprite) {
		switch (sprite[1]) {
		case ENEMY_TYPE_2:
			sprite[2] = 36;
			sprite[7] = 3;
			sprite[10] = 9;
			sprite[11] = 9;
			break;
		case ENEMY_TYPE_3:
			sprite[2] = 37;
			sprite[7] = 70;
			// A type 3 spawned in the last 300 frames of a stage gets 500 hit points instead of
			// 70.
			if (frameCounter > stageLength - 300) {
				sprite[7] = 500;
			}
			sprite[10] = 30;
			sprite[11] = 10;
			break;
		case ENEMY_TYPE_4:
			sprite[2] = 38;
			sprite[7] = 3;
			sprite[10] = 8;
			sprite[11] = 8;
			break;
		case ENEMY_TYPE_5:
			sprite[2] = 35;
			sprite[7] = 5;
			sprite[10] = 7;
			sprite[11] = 11;
			break;
		case ENEMY_TYPE_6:
			sprite[2] = 39;
			sprite[7] = 5;
			sprite[10] = 9;
			sprite[11] = 10;
			break;
		case ENEMY_TYPE_7:
			sprite[7] = 110;
			sprite[10] = 9;
			sprite[11] = 18;
			break;
		case ENEMY_TYPE_8:
			sprite[2] = 45;
			sprite[7] = 150;
			sprite[10] = 8;
			sprite[11] = 6;
			break;
		case ENEMY_TYPE_9:
			if (stageNumber == 4) {
				sprite[2] = 40;
				sprite[7] = 180;
				sprite[10] = 8;
				sprite[11] = 11;
				break;
			}
			sprite[2] = 42;
			sprite[7] = 150;
			sprite[10] = 11;
			sprite[11] = 13;
			break;
		case ENEMY_TYPE_11:
			if (stageNumber == 4) {
				sprite[2] = 41;
				sprite[7] = 100;
				sprite[10] = 8;
				sprite[11] = 10;
				break;
			}
			sprite[2] = 46;
			sprite[7] = 100;
			sprite[10] = 4;
			sprite[11] = 5;
			break;
		case ENEMY_TYPE_12:
			sprite[2] = 99;
			// With 0 hit points it never holds up isStageCleared, and no hit case covers type 12.
			sprite[7] = 0;
			sprite[10] = 0;
			sprite[11] = 0;
			break;
		case ENEMY_TYPE_13:
			// Type 13 picks one of two looks at random, each with its own hit box.
			if (random.nextInt() % 2 == 0) {
				sprite[2] = 21;
				sprite[10] = 7;
				sprite[11] = 8;
			} else {
				sprite[2] = 22;
				sprite[10] = 9;
				sprite[11] = 11;
			}
			sprite[7] = 1000;
			break;
		case PICKUP_POWER:
		case PICKUP_LIFE:
		case PICKUP_BOMB:
			sprite[10] = 7;
			sprite[11] = 5;
			break;
		case PICKUP_POINTS:
			sprite[10] = 5;
			sprite[11] = 3;
			break;
		case ENEMY_BULLET:
			sprite[2] = 89;
			sprite[7] = 2;
			sprite[8] = 2;
			break;
		case ENEMY_SHELL:
			sprite[2] = 34;
			sprite[7] = 3;
			sprite[8] = 5;
			break;
		case ENEMY_LASER:
			sprite[2] = 99;
			sprite[7] = 4;
			// Half height 128 makes the laser's box reach across the whole field height from its
			// start.
			sprite[8] = 128;
			break;
		default:
			break;
		}
	}

	/**
	 * Places the score in the first entry it beats, shifting lower entries down and dropping the
	 * fifth, with initials AAA ready for editing. Returns the new row, or 6 when the score beats
	 * none. Scores are read big-endian from bytes 3 to 6.
	 */
	byte insertHighScore() {
		for (byte i = 0; i < scores.length; i++) {
			int entryScore = 0;
			entryScore = entryScore | ((255 & scores[i][3]) << 24);
			entryScore = entryScore | ((255 & scores[i][4]) << 16);
			entryScore = entryScore | ((255 & scores[i][5]) << 8);
			entryScore = entryScore | (255 & scores[i][6]);

			if (score > entryScore) {
				// Moves row references down; the new array assigned below keeps row i from sharing
				// an array with row i + 1.
				for (byte j = 4; j > i; j--) {
					if (j > 0) {
						scores[j] = scores[j - 1];
					}
				}

				scores[i] = new byte[] {
						65,
						65,
						65,
						(byte) (255 & (score >> 24)),
						(byte) (255 & (score >> 16)),
						(byte) (255 & (score >> 8)),
						(byte) (255 & (score)) };
				return i;
			}
		}
		return 6;
	}

	/**
	 * Soft keys are -6 and -7, and -5 is select. -1 to -4 are up, down, left and right. 49 to 56
	 * are the digit keys 1 to 8, with 1 for the bomb and 3 to toggle autofire. Every press also
	 * sets keyHeld, which makes updatePlayer apply movement.
	 */
	protected void keyPressed(int keyCode) {
		if (!canInput) {
			return;
		}
		// Recorded in every state, so menu keys also update lastKey and keyHeld.
		lastKey = keyCode;
		keyHeld = true;
		switch (gameState) {
		case STATE_MENU:
			switch (keyCode) {
			case -6:
			case -5:
				// Menu choices start a slide animation with input off until it ends.
				needsRedraw = true;
				canInput = false;
				switch (menuSelection) {
				case 0:
					gameState = STATE_PLANE_SELECT;
					planeFrame = 15;
					setupMenu();
					break;
				case 1:
					gameState = STATE_DIFFICULTY;
					setupMenu();
					break;
				case 2:
					gameState = STATE_HELP;
					setupMenu();
					break;
				case 3:
					gameState = STATE_HIGH_SCORE;
					loadHighScores();
					repaint();
					break;
				case 4:
					gameThread = null;
					midlet.notifyDestroyed();
					break;
				default:
					break;
				}
				break;
			case -2:
				menuSelection++;
				menuSelection %= menuCount;
				repaint();
				break;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_DIFFICULTY:
			switch (keyCode) {
			case -6:
			case -5:
				if (menuSelection == 0) {
					difficultyOffset = 0;
				} else {
					difficultyOffset = 25;
				}
				gameState = STATE_MENU;
				setupMenu();
				needsRedraw = true;
				canInput = false;
				break;
			case -2:
				menuSelection++;
				menuSelection %= menuCount;
				repaint();
				break;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_HIGH_SCORE:
			// Below 5 the new entry's initials are being edited: left and right pick one of the
			// three letters, down steps it forward and up back through A to Z, wrapping at either
			// end.
			if (highScoreRank < 5) {
				// entering initials for a new high score
				switch (keyCode) {
				case -7:
				case -6:
				case -5:
					// Any soft key or select saves all five entries and ends editing; a second
					// press then leaves for the menu.
					saveHighScores();
					highScoreRank = 6;
					repaint();
					break;
				case -4:
					menuSelection++;
					menuSelection %= menuCount;
					repaint();
					break;
				case -3:
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = menuCount - 1;
					}
					repaint();
					break;
				case -2:
					scores[highScoreRank][menuSelection]++;
					if (scores[highScoreRank][menuSelection] > 90) {
						scores[highScoreRank][menuSelection] = 65;
					}
					repaint();
					break;
				case -1:
					scores[highScoreRank][menuSelection]--;
					if (scores[highScoreRank][menuSelection] < 65) {
						scores[highScoreRank][menuSelection] = 90;
					}
					repaint();
					break;
				default:
					break;
				}
				break;
			}
			// Without an entry being edited, only the soft keys and select leave the table.
			if (keyCode != -6 && keyCode != -5 && keyCode != -7) {
				break;
			}
			gameState = STATE_MENU;
			setupMenu();
			needsRedraw = true;
			canInput = false;
			break;
		case STATE_OPTIONS:
			switch (keyCode) {
			case -7:
				gameState = STATE_MENU;
				setupMenu();
				needsRedraw = true;
				canInput = false;
				break;
			case -6:
			case -5:
				if (menuSelection == 0) {
					gameState = STATE_DIFFICULTY;
					setupMenu();
					repaint();
					break;
				}
				gameState = STATE_SOUND;
				setupMenu();
				repaint();
				break;
			case -2:
				menuSelection++;
				menuSelection %= menuCount;
				repaint();
				break;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_PAUSE:
			switch (keyCode) {
			case -6:
			case -5:
				if (menuSelection == 0) {
					// Resume returns to the play state saved on pausing; needsRedraw restarts the
					// frame loop.
					gameState = previousState;
					needsRedraw = true;
					break;
				}
				if (menuSelection == 1) {
					// Quit to menu: the score is cleared and the stage tiles freed before the menu
					// set loads.
					score = 0;
					levelScore = 0;
					nextLifeScore = 20000;
					for (int z = 70; z < 89; z++) {
						imageCache[z] = null;
					}
					System.gc();
					gameState = STATE_MENU;
					loadImages();
					transitionOffset = 0;
					planeFrame = 15;
					setupMenu();
					needsRedraw = true;
					break;
				}
				// Exit: clearing gameThread ends the run loop before the midlet is destroyed.
				gameThread = null;
				midlet.notifyDestroyed();
				break;
			case -2:
				menuSelection++;
				menuSelection %= menuCount;
				repaint();
				break;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_PLANE_SELECT:
			switch (keyCode) {
			case -7:
				gameState = STATE_MENU;
				setupMenu();
				needsRedraw = true;
				canInput = false;
				break;
			case -6:
			case -5:
				gameState = STATE_TAKEOFF;
				needsRedraw = true;
				canInput = false;
				// menuSelection 0 to 2 becomes the plane type; initPlayer sees STATE_TAKEOFF and
				// grants a full loadout, then the plane is placed for the takeoff climb.
				planeType = menuSelection;
				initPlayer();
				player.x = 64;
				player.y = 50;
				setPlayerState(menuSelection);
				break;
			case -4:
				menuSelection++;
				menuSelection %= menuCount;
				// Frames 15, 14 and 0 preview planes 0, 1 and 2.
				if (menuSelection == 0) {
					planeFrame = 15;
				} else if (menuSelection == 1) {
					planeFrame = 14;
				} else {
					planeFrame = 0;
				}
				repaint();
				break;
			case -3:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				if (menuSelection == 0) {
					planeFrame = 15;
				} else if (menuSelection == 1) {
					planeFrame = 14;
				} else {
					planeFrame = 0;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_PLAYING:
		case STATE_BOSS_FOUR:
		case STATE_BOSS_EIGHT:
			switch (keyCode) {
			case -6:
			case -5:
				// Pausing clears needsRedraw, so run stops repainting and the game stands still
				// until resume.
				previousState = gameState;
				gameState = STATE_PAUSE;
				setupMenu();
				needsRedraw = false;
				repaint();
				break;
			case -4:
			case 54:
				// A press moves one pixel at once; updatePlayer continues the move while keyHeld
				// stays set.
				player.x++;
				break;
			case -3:
			case 52:
				player.x--;
				break;
			case -2:
			case 56:
				player.y++;
				break;
			case -1:
			case 50:
				player.y--;
				break;
			case 49:
				// Only one bomb runs at a time, and none without stock.
				if (bombActive) {
					return;
				}
				if (bombs == 0) {
					return;
				}
				bombActive = true;
				bombs--;
				bombTimer = 30;
				startBomb();
				break;
			case 51:
				// The rate is read the same way as in updatePlayer. Resetting fireCounter makes the
				// first shot go out on the next frame.
				if (player.autofire == 0) {
					player.autofire = 5 - planeType % 2;
					player.fireCounter = 0;
					break;
				}
				player.autofire = 0;
				break;
			default:
				break;
			}
			clampPlayerPosition();
			break;
		case STATE_GAME_COMPLETE:
			if (keyCode != -6 && keyCode != -5) {
				break;
			}
			// Finishing on normal restarts at stage 1 on hard, with the stage-1 shot frames
			// restored; finishing on hard goes to the high scores.
			if (difficultyOffset < 25) {
				gameState = STATE_STAGE_INTRO;
				difficultyOffset = 25;
				stageNumber = 1;
				imageCache[67] = null;
				imageCache[89] = extractFrame(spriteSheet1, spriteIndexTable[33]);
				imageCache[90] = extractFrame(spriteSheet1, spriteIndexTable[47]);
				loadTiles();
				resetStage();
				break;
			}
			highScoreRank = insertHighScore();
			gameState = STATE_HIGH_SCORE;
			for (int z = 70; z < 89; z++) {
				imageCache[z] = null;
			}
			System.gc();
			loadImages();
			transitionOffset = 0;
			setupMenu();
			break;
		case STATE_GAME_OVER:
			switch (keyCode) {
			case -6:
			case -5:
				// Continue restarts the current stage with 3 lives but the score reset to 0.
				if (menuSelection == 0) {
					gameState = STATE_STAGE_INTRO;
					lives = 3;
					score = 0;
					levelScore = 0;
					nextLifeScore = 20000;
					resetStage();
					break;
				}
				// High scores; any other selection exits.
				if (menuSelection == 1) {
					highScoreRank = insertHighScore();
					gameState = STATE_HIGH_SCORE;
					for (int z = 70; z < 89; z++) {
						imageCache[z] = null;
					}
					System.gc();
					loadImages();
					transitionOffset = 0;
					setupMenu();
					break;
				}
				gameThread = null;
				midlet.notifyDestroyed();
				break;
			case -2:
				menuSelection++;
				menuSelection %= menuCount;
				repaint();
				break;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_SOUND:
			switch (keyCode) {
			case -6:
			case -5:
				if (menuSelection == 0) {
					soundOff = false;
				} else {
					soundOff = true;
				}
				gameState = STATE_MENU;
				setupMenu();
				needsRedraw = true;
				canInput = false;
				break;
			case -2:
				menuSelection++;
				menuSelection %= menuCount;
				repaint();
				break;
			case -1:
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = menuCount - 1;
				}
				repaint();
				break;
			default:
				break;
			}
			break;
		case STATE_UPLOAD_PROMPT:
			// Key 1 goes to name entry and key 2 to the continue menu; other keys are ignored.
			if (keyCode == 49) {
				System.gc();
				gameState = STATE_NAME_ENTRY;
			}
			if (keyCode == 50) {
				System.gc();
				gameState = STATE_GAME_OVER;
			}
			break;
		case STATE_UPLOADED:
			// Any key returns to the continue menu.
			setupMenu();
			gameState = STATE_GAME_OVER;
			break;
		case STATE_UPLOAD_ERROR:
			// Any key returns to name entry for another try.
			gameState = STATE_NAME_ENTRY;
			break;
		default:
			break;
		}
	}

	/**
	 * Ends movement during play and resets speed to 1, so the next press accelerates from rest;
	 * lastKey 0 also ends the shot speed bonus.
	 */
	protected void keyReleased(int value) {
		if (!canInput) {
			return;
		}
		if (gameState == STATE_PLAYING || gameState == STATE_BOSS_FOUR || gameState == STATE_BOSS_EIGHT) {
			keyHeld = false;
			player.speed = 1;
			lastKey = 0;
		}
	}

	int max(int p, int q) {
		return (p > q) ? p : q;
	}

	/**
	 * Handles a lost life: an explosion at the plane, a higher dropRate, the lost power and bombs
	 * scattered as pickup rolls, then shield 0 and a 12-frame death countdown. Shield 0 makes
	 * initPlayer restore the starting loadout on respawn.
	 */
	void onPlayerHit() {
		drawFrame(graphics, spriteIndexTable[24], spriteSheet1, player.x,
				player.y, Graphics.HCENTER | Graphics.VCENTER);
		int slot = findFreeSlot(playerShots);
		if (slot != -1) {
			playerShots[slot][0] = SLOT_ACTIVE;
			playerShots[slot][1] = PLAYER_SHOT;
			playerShots[slot][2] = 26;
			playerShots[slot][3] = player.x;
			playerShots[slot][4] = player.y;
			playerShots[slot][6] = 2;
			playerShots[slot][7] = 10;
			playerShots[slot][8] = 15;
		}
		// Raised before the scatter loop, so the lost items roll against the higher rate.
		dropRate += 20;
		// scatter the lost power-ups and bombs around the wreck
		for (int i = 0; i < player.mode + bombs; i++) {
			int drop = findFreeSlot(enemySprites);
			if (drop == -1) {
				break;
			}
			enemySprites[drop][0] = SLOT_ACTIVE;
			// Type 100 matches no scoring case, so onEnemyDestroyed only rolls a pickup for the
			// row or frees it.
			enemySprites[drop][1] = 100;
			enemySprites[drop][3] = player.x + random.nextInt() % 15;
			enemySprites[drop][4] = player.y + random.nextInt() % 15;
			onEnemyDestroyed(enemySprites[drop]);
		}
		// Cleared after the loop, which needs the old mode and bombs for its count.
		player.shield = 0;
		deathCountdown = 12;
		bombActive = false;
		bombs = 0;
		player.autofire = 0;
	}

	/**
	 * Fires every 5 frames on planes 0 and 2, and every 4 frames on plane 1, while
	 * autofire is on. The plane-0 bomb replaces normal fire with its laser stream. The bomb's
	 * own timer counts down one per frame.
	 */
	void updatePlayer() {
		// Toggles every frame so drawPlayer alternates its frames.
		player.flameFrame = (player.flameFrame == 0) ? 1 : 0;
		if (player.autofire > 0 && player.fireCounter == 0
				&& !(bombActive && planeType == 0)) {
			// Power modes 1 to 4 fire one, two, three or four shots per volley.
			switch (player.mode) {
			case 1:
				firePlayerShot(player.x, player.y - 5);
				break;
			case 2:
				firePlayerShot(player.x - 2, player.y - 5);
				firePlayerShot(player.x + 2, player.y - 5);
				break;
			case 3:
				firePlayerShot(player.x, player.y - 8);
				firePlayerShot(player.x - 4, player.y - 3);
				firePlayerShot(player.x + 4, player.y - 3);
				break;
			case 4:
				firePlayerShot(player.x - 2, player.y - 8);
				firePlayerShot(player.x + 2, player.y - 8);
				firePlayerShot(player.x - 4, player.y - 3);
				firePlayerShot(player.x + 4, player.y - 3);
				break;
			default:
				break;
			}
		}

		player.fireCounter++;
		// Keeps fireCounter within 0 to 3 or 0 to 4, and a shot goes out whenever it is 0.
		player.fireCounter = player.fireCounter % (5 - (planeType % 2));

		// The plane-0 laser fires every frame of the bomb.
		if (bombActive) {
			if (planeType == 0) {
				firePlayerShot(player.x, player.y - 5);
			}
			bombTimer--;
			// Plane 1 adds another spread each frame until the timer is down to 2, so each spread
			// starts higher as spawnSpreadShots follows the timer.
			if (bombTimer > 2 && planeType == 1) {
				spawnSpreadShots();
			}
			if (bombTimer == 0) {
				bombActive = false;
			}
		}

		if (graceTimer > 0) {
			graceTimer--;
			// Grace ends by setting the plane type as state, which setPlayerState may turn to 0 on
			// plane 2.
			if (graceTimer == 0) {
				invulnerable = false;
				setPlayerState(planeType);
			}
		}
		if (keyHeld) {
			// Speed grows by 1 each held frame up to maxSpeed: 4, or 6 on plane 1.
			if (player.speed < player.maxSpeed) {
				player.speed++;
			}
			switch (lastKey) {
			case -4:
			case 54:
				player.x += player.speed;
				break;
			case -3:
			case 52:
				player.x -= player.speed;
				break;
			case -2:
			case 56:
				player.y += player.speed;
				break;
			case -1:
			case 50:
				player.y -= player.speed;
				break;
			default:
				break;
			}
			clampPlayerPosition();
		}
	}

	/**
	 * Opens the store, creating and seeding it with five default entries when it does not exist
	 * yet. Records in a new store are numbered from 1, so these are 1 to 5, which loadHighScores
	 * and saveHighScores rely on.
	 */
	private void openScores() {
		try {
			recordStore = RecordStore.openRecordStore("striker", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Opening without create fails when the store is missing, leaving recordStore null.
		if (recordStore == null) {
			try {
				recordStore = RecordStore.openRecordStore("striker", true);

				scores = new byte[5][7];

				int[] initialScores = { 100000, 50000, 25000, 10000, 100 };

				for (int i = 0; i < scores.length; i++) {
					scores[i][0] = 65;
					scores[i][1] = 65;
					scores[i][2] = 65;
					scores[i][3] = (byte) (255 & (initialScores[i] >> 24));
					scores[i][4] = (byte) (255 & (initialScores[i] >> 16));
					scores[i][5] = (byte) (255 & (initialScores[i] >> 8));
					scores[i][6] = (byte) (255 & (initialScores[i]));
				}

				for (int i = 0; i < scores.length; i++) {
					recordStore.addRecord(scores[i], 0, scores[i].length);
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the plane's hit box inside the field: with half sizes 8 and 7, x stays within 8 to 120
	 * and y within 7 to 121.
	 */
	void clampPlayerPosition() {
		if (player.x < player.halfWidth) {
			player.x = player.halfWidth;
		}
		if (player.x > 128 - player.halfWidth) {
			player.x = 128 - player.halfWidth;
		}
		if (player.y < player.halfHeight) {
			player.y = player.halfHeight;
		}
		if (player.y > 128 - player.halfHeight) {
			player.y = 128 - player.halfHeight;
		}
	}

	/**
	 * Draws the current screen and, in play states, also advances the game, so each repaint is one
	 * game step.
	 */
	protected void paint(Graphics g) {
		// Centres the 128 by 128 field on screens of any size.
		g.translate((screenWidth - 128) / 2, (screenHeight - 128) / 2);
		graphics = g;

		switch (gameState) {
		case STATE_SPLASH:
			if (titleImage == null) {
				try {
					titleImage = Image.createImage("/bbmf.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			graphics.setColor(0xffffff);
			graphics.fillRect(-24, -29, 176, 187);
			graphics.drawImage(titleImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			break;
		// Frees the splash image and shows 0.png during run's four-second wait, loading
		// overlayImage for the screens that follow.
		case STATE_TITLE: {
			if (titleImage != null) {
				titleImage = null;
			}
			Image image = null;
			try {
				image = Image.createImage("/0.png");
				overlayImage = Image.createImage("/bg.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			graphics.drawImage(image, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			image = null;
			System.gc();
			break;
		}
		case STATE_MENU:
			drawOverlay();
			drawTitleBackground();
			// The cursor and menu image appear only once the halves have closed.
			if (transitionOffset == 0) {
				drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 36, 25 + menuSelection * 18,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(imageCache[96], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			}
			drawOverlay();
			break;
		case STATE_DIFFICULTY:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("Normal", 50, 55, Graphics.LEFT | Graphics.BASELINE);
			graphics.drawString("Hard", 50, 83, Graphics.LEFT | Graphics.BASELINE);
			drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 36, 44 + menuSelection * 28,
					Graphics.LEFT | Graphics.TOP);
			drawIntroScroll();
			drawOverlay();
			break;
		case STATE_HIGH_SCORE:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
			graphics.setColor(0x0000ff);
			graphics.drawString("High Score", 64, 2, Graphics.HCENTER | Graphics.TOP);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			for (int i = 0; i < 5; i++) {
				if (i == highScoreRank) {
					graphics.setColor(0xff0000);
					graphics.drawString(formatScoreEntry(scores[i]),
							25, 25 + i * 20, Graphics.LEFT | Graphics.TOP);
					// highlight the initial being edited
					graphics.setColor(0x770044);
					// x sums the widths of the letters before the edited one, so the recoloured
					// letter lands on top of it.
					int x = 0;
					for (int j = 0; j < menuSelection; j++) {
						x += graphics.getFont().charWidth((char) scores[i][j]);
					}
					graphics.drawChar((char) scores[i][menuSelection], 25 + x, 25 + i * 20,
							Graphics.LEFT | Graphics.TOP);
					graphics.setColor(0x0000ff);
				} else {
					graphics.drawString(formatScoreEntry(scores[i]),
							25, 25 + i * 20, Graphics.LEFT | Graphics.TOP);
				}
			}
			drawIntroScroll();
			drawOverlay();
			break;
		case STATE_HELP:
			// The help text lives on a Form that replaces the canvas until its OK returns to the
			// menu through commandAction.
			confirmCommand = new Command("OK", Command.SCREEN, 1);
			form = new Form("Game Help");
			form.append("Game Background:\n"
					+ "Sahara desert is now infested with missiles and tanks as the German forces have invaded the African soil. Thousands of soldiers have died in the last 66 days. The disappearing food and water supply will soon worsen the war condition. Can you bring your army out alive?\n\n"
					+ "Game Controls:\n"
					+ "Key 2, 4, 6, & 8 or direction keys control the plane. Key 3 is for shooting. Press it once to start shooting. Press it again to stop shooting. Key 1 is for releasing a bomb. Use Direction keys to select items in the menu. Left Soft Key is to confirm selection. Right Soft Key is to cancel selection.");
			form.addCommand(confirmCommand);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case STATE_OPTIONS:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("Difficulty", 40, 45, Graphics.LEFT | Graphics.BASELINE);
			graphics.drawString("Sound", 40, 85, Graphics.LEFT | Graphics.BASELINE);
			drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 26, 34 + menuSelection * 40,
					Graphics.LEFT | Graphics.TOP);
			drawIntroScroll();
			drawOverlay();
			break;
		case STATE_PAUSE:
			graphics.drawImage(imageCache[97], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 36, 46 + menuSelection * 16,
					Graphics.LEFT | Graphics.TOP);
			drawOverlay();
			break;
		case STATE_PLANE_SELECT:
		case STATE_TAKEOFF:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.drawImage(imageCache[95], 64, 0, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(imageCache[95], 64,
					imageCache[95].getHeight(), Graphics.TOP | Graphics.HCENTER);
			// Takeoff climbs 4 pixels more than the growing speed each frame; past y -22 resetGame
			// starts stage 1.
			if (gameState == STATE_TAKEOFF) {
				drawPlayer();
				player.flameFrame = (player.flameFrame == 0) ? 1 : 0;
				if (player.speed < player.maxSpeed) {
					player.speed++;
				}
				player.y -= player.speed + 4;
			} else {
				drawFrame(graphics, spriteIndexTable[planeFrame], spriteSheet1, 64, 50,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			if (gameState == STATE_PLANE_SELECT) {
				graphics.drawImage(imageCache[68], 64, 10, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.drawImage(backgroundImage, 0, 64, Graphics.LEFT | Graphics.TOP);
			for (int i = 0; i < 3; i++) {
				drawFrame(graphics, spriteIndexTable[11 + i], spriteSheet1, 64 + (i - 1)
						* 30, 85, Graphics.HCENTER | Graphics.VCENTER);
			}
			// imageCache[112] to [114] give one image per selection.
			graphics.drawImage(imageCache[112 + menuSelection], 64, 115, Graphics.HCENTER | Graphics.VCENTER);
			graphics.setColor(0xffffff);
			// The bracket sits under the selected plane at x 34, 64 or 94.
			graphics.drawString("[   ]", 34 + menuSelection * 30, 92, Graphics.BASELINE | Graphics.HCENTER);
			drawIntroScroll();
			if (gameState == STATE_PLANE_SELECT) {
				if (!needsRedraw) {
					graphics.drawImage(imageCache[98], 18, 120, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else if (player.y < -22) {
				resetGame();
			}
			drawOverlay();
			break;
		// Frame order: background and spawns, sprites, shots, plane, HUD, enemy behaviour, plane
		// update, then collisions against this frame's positions.
		case STATE_PLAYING:
			drawScrollingBackground();
			updateSprites();
			updateBullets();
			// The plane is hidden and not updated during the death countdown.
			if (deathCountdown == 0) {
				drawPlayer();
			}
			drawScore();
			updateEnemyAi();
			if (deathCountdown == 0) {
				updatePlayer();
			}
			checkCollisions();
			drawOverlay();
			break;
		case STATE_STAGE_CLEAR:
			drawScrollingBackground();
			updateResultScreen();
			drawOverlay();
			break;
		case STATE_BOSS_FOUR:
		case STATE_BOSS_EIGHT:
			drawScrollingBackground();
			drawEnemies();
			updateBullets();
			if (deathCountdown == 0) {
				drawPlayer();
			}
			drawScore();
			updateEnemyAi();
			if (deathCountdown == 0) {
				updatePlayer();
			}
			checkCollisions();
			drawOverlay();
			break;
		case STATE_GAME_COMPLETE:
			drawScrollingBackground();
			drawEnemies();
			updateBullets();
			drawBanner();
			drawOverlay();
			break;
		case STATE_GAME_OVER:
			drawScrollingBackground();
			graphics.drawImage(imageCache[97], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 36, 46 + menuSelection * 16,
					Graphics.LEFT | Graphics.TOP);
			drawOverlay();
			break;
		case STATE_STAGE_INTRO:
			drawScrollingBackground();
			drawPlayer();
			drawScore();
			drawStatusIcons();
			graphics.setColor(0);
			// the black curtain opens from the middle
			graphics.fillRect(0, 0, 128, 64 - transitionOffset);
			graphics.fillRect(0, 64 + transitionOffset, 128,
					64 - transitionOffset);
			transitionOffset += 4;
			// Once fully open, play starts; from the 2 set by resetGame this takes 16 frames.
			if (transitionOffset > 64) {
				gameState = STATE_PLAYING;
				transitionOffset = 2;
			}
			drawOverlay();
			break;
		case STATE_SOUND:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("On", 50, 55, Graphics.LEFT | Graphics.BASELINE);
			graphics.drawString("Off", 50, 83, Graphics.LEFT | Graphics.BASELINE);
			drawFrame(graphics, spriteIndexTable[5], spriteSheet1, 36, 44 + menuSelection * 28,
					Graphics.LEFT | Graphics.TOP);
			drawIntroScroll();
			drawOverlay();
			break;
		case STATE_UPLOAD_PROMPT:
			System.gc();
			clearScreen(graphics, 0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("Your score is:", 0x40, 20, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(scoreText, 0x40, 35, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("Upload your score?", 0x40, 55, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("(Extra cost", 0x40, 70, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(" for uploading)", 0x40, 85, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("1 OK , 2 CANCEL", 0x40, 100, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("www.gamescores.example", 0x40, 115, Graphics.TOP | Graphics.HCENTER);
			break;
		case STATE_UPLOADED:
			clearScreen(graphics, 0xffffff);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString("Your score has been ", 0x40, 20, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("uploaded Load on ", 0x40, 40, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("www.gamescores.example Check .", 0x40, 60, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("the game rank.", 0x40, 80, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("Please press any ", 0x40, 100, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("key to turn back.", 0x40, 120, Graphics.HCENTER | Graphics.BOTTOM);
			break;
		case STATE_NAME_ENTRY:
			clearScreen(graphics, 0xffffff);
			// A new form and text field on each visit; Confirm and Cancel come back through
			// commandAction.
			confirmCommand = new Command("Confirm", Command.SCREEN, 1);
			formCancelCommand = new Command("Cancel", Command.SCREEN, 2);
			form = new Form("");
			nameField = new TextField(
					"Please input your name:",
					null, 50, TextField.EMAILADDR);
			form.append(nameField);
			form.addCommand(confirmCommand);
			form.addCommand(formCancelCommand);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case STATE_UPLOADING:
			clearScreen(graphics, 0xffffff);
			graphics.setColor(0);
			graphics.drawString("Uploading...", 10, 40, Graphics.LEFT | Graphics.TOP);
			// The upload runs on its own thread and sets serverResponse once it is done.
			if (serverResponse == null) {
				break;
			}
			System.out.println(serverResponse);
			// Any other reply, including ERROR! from a failed request, goes to the error screen.
			if (serverResponse.equals("OK")) {
				gameState = STATE_UPLOADED;
				break;
			}
			gameState = STATE_UPLOAD_ERROR;
			break;
		case STATE_UPLOAD_ERROR:
			clearScreen(graphics, 0xffffff);
			graphics.drawString("Error", 10, 10, Graphics.LEFT | Graphics.TOP);
			// Only these two replies get a specific line.
			if (serverResponse.equals("Err|2")) {
				graphics.drawString("Player name can't be empty", 10, 30, Graphics.LEFT | Graphics.TOP);
			}
			if (serverResponse.equals("Err|6")) {
				graphics.drawString("Score can't be negative", 10, 30, Graphics.LEFT | Graphics.TOP);
			}
			graphics.drawString("Please press any", 10, 70, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("key to turn back.", 10, 85, Graphics.LEFT | Graphics.TOP);
			break;
		case STATE_SENDING:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.drawString("Uploading...", 10, 40, Graphics.LEFT | Graphics.TOP);
			// An empty name after trimming sends the player back to name entry.
			playerName = nameField.getString().trim();
			if (playerName.equals("")) {
				gameState = STATE_NAME_ENTRY;
				break;
			}
			// The name is percent-encoded; gameName and scoreText are sent as they are.
			final String parameters = "GameName=" + gameName + "&PlayerName=" + urlEncode(playerName)
					+ "&Score=" + scoreText;
			System.out.println(parameters);
			// Cleared before the thread starts so STATE_UPLOADING waits for this request's reply.
			serverResponse = null;
			new Thread() {
				public void run() {
					uploadScore(parameters);
				}
			}.start();
			gameState = STATE_UPLOADING;
			break;
		default:
			drawOverlay();
			break;
		}
	}

	/**
	 * Percent-encodes the UTF-8 bytes of value, keeping only ASCII letters and digits; every other
	 * byte becomes % and two upper-case hex digits, so a space gives %20 and é gives %C3%A9. Falls
	 * back to the platform encoding when UTF-8 is unavailable.
	 */
	String urlEncode(String value) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int ch = bytes[i] & 0xff;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				out.append((char) ch);
			} else {
				out.append('%');
				// Pads bytes below 16 to two hex digits, so a line feed becomes %0A.
				if (ch < 16) {
					out.append('0');
				}
				out.append(Integer.toHexString(ch).toUpperCase());
			}
		}
		return out.toString();
	}

	/**
	 * Starts a new game after takeoff: frees the menu images, makes fresh tables of 35, 40 and 40
	 * rows, resets stage, lives and score, and enters the stage-1 intro.
	 */
	void resetGame() {
		imageCache[68] = null;
		imageCache[93] = null;
		backgroundImage = null;
		mirroredPanel = null;
		imageCache[94] = null;
		imageCache[95] = null;
		imageCache[96] = null;
		imageCache[98] = null;
		imageCache[112] = null;
		imageCache[113] = null;
		imageCache[114] = null;
		imageCache[116] = null;
		System.gc();

		player.autofire = 0;

		// The tables must exist before resetStage, whose clearTable calls mark their blocks.
		playerShots = new int[35][9];
		enemyShots = new int[40][9];
		enemySprites = new int[40][12];

		stageNumber = 1;
		deathCount = 0;
		lives = 3;
		score = 0;
		levelScore = 0;
		nextLifeScore = 20000;
		needsRedraw = true;
		gameState = STATE_STAGE_INTRO;
		loadImages();
		transitionOffset = 2;
		loadTiles();
		resetStage();
	}

	/**
	 * Runs on the thread that the name entry starts, so painting goes on during the request.
	 * Only as many bytes as Content-Length are read, so a reply without a length gives an empty
	 * response. Any exception gives ERROR!.
	 */
	public void uploadScore(String parameters) {
		// Frees the last-life image to make room during the request; checkCollisions loads it
		// again when needed.
		imageCache[116] = null;
		System.gc();
		String url = scoreUrl + parameters;
		HttpConnection http = null;
		DataInputStream dis = null;
		StringBuffer result = new StringBuffer();

		try {
			// With no method set the request goes out as a GET, carrying the parameters in the
			// URL.
			http = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			dis = new DataInputStream(http.openDataInputStream());
			long len = http.getLength();
			if (len != -1) {
				for (int i = 0; i < len; i++) {
					int ch;
					if ((ch = dis.read()) == -1) {
						while ((ch = dis.read()) != -1) {
							result.append((char) ch);
						}
					} else {
						result.append((char) ch);
					}
				}
			}
			dis.close();
		} catch (Exception ex) {
			result = new StringBuffer("ERROR!");
		} finally {
			try {
				if (http != null) {
					http.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}
		}

		// Written last, after cleanup, so paint only sees a finished reply.
		serverResponse = result.toString();
		System.gc();
	}

	/**
	 * Reads records 1 to 5 into scores, opening the store first and closing it after.
	 */
	void loadHighScores() {
		scores = new byte[5][7];
		try {
			openScores();
			for (int i = 0; i < scores.length; i++) {
				scores[i] = recordStore.getRecord(i + 1);
			}
			closeRecords();
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteScores() {
		try {
			RecordStore.deleteRecordStore("striker");
		} catch (Exception e) {
		}
	}

	/**
	 * Frame loop: shows the splash for 2 s and the title for 4 s, loading the main images, then
	 * repaints each frame while needsRedraw is set and waits out the rest of FRAME_DELAY.
	 */
	public void run() {
		Thread thread = Thread.currentThread();
		try {
			while (thread == gameThread) {
				System.gc();
				// The first two states are timed here instead of by frames.
				if (gameState == STATE_SPLASH) {
					repaint();
					Thread.sleep(2000);
					gameState = STATE_TITLE;
					canInput = true;
					repaint();
					continue;
				}
				if (gameState == STATE_TITLE) {
					repaint();
					Thread.sleep(4000);
					loadJarImages();
					gameState = STATE_MENU;
					setupMenu();
					canInput = true;
					repaint();
					continue;
				}
				long nextTick = System.currentTimeMillis();
				if (needsRedraw) {
					repaint();
					// Forces paint to finish before the elapsed time is measured, so a slow frame
					// shortens the wait.
					serviceRepaints();
				}
				long elapsed = System.currentTimeMillis() - nextTick;
				if (elapsed < FRAME_DELAY) {
					// A timed wait on this object paces the loop.
					synchronized (this) {
						wait(FRAME_DELAY - elapsed);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats an entry as its three initials, two dashes and the score, such as AAA--100000.
	 */
	String formatScoreEntry(byte[] entry) {
		int value = (entry[3] & 0xff) << 24 | (entry[4] & 0xff) << 16
				| (entry[5] & 0xff) << 8 | entry[6] & 0xff;
		StringBuffer buffer = new StringBuffer();
		buffer.append((char) entry[0]);
		buffer.append((char) entry[1]);
		buffer.append((char) entry[2]);
		buffer.append("--");
		buffer.append(value);
		return buffer.toString();
	}

	/**
	 * Sets the option count for the new state and selects the first; states not listed, such as
	 * plane select, pause, game over and initials editing, get three.
	 */
	void setupMenu() {
		switch (gameState) {
		case STATE_MENU:
		case STATE_HELP:
			menuCount = 5;
			menuSelection = 0;
			break;
		case STATE_DIFFICULTY:
		case STATE_OPTIONS:
		case STATE_SOUND:
			menuCount = 2;
			menuSelection = 0;
			break;
		default:
			menuCount = 3;
			menuSelection = 0;
			break;
		}
	}

	/**
	 * Scenery entries for stages 5 to 8 in rising tick order, as spawnScheduledScenery reads them
	 * one after another.
	 */
	void initSchedule() {
		schedule = new int[] { 7704820, 11304818, 23005119, 44605320, 54809718,
				67009019, 83404418, 87504520, 105404619, 119810420, 124410818,
				138402618, 154502720, 167308619, 172009520 };
	}

	// each row: frame, enemy type, count, packed x columns, packed y rows, dx, dy, fire interval
	void loadWaves() {
		// Rows are read in order, one at a time, so a row waits for every row before it. Rows past
		// frame 1800, as on stages 4 and 8, come during the boss fight, where frameCounter keeps
		// running.
		switch (stageNumber) {
		case 1:
			waveTable = new int[][] { { 40, 2, 1, 6, 0, 0, 2, -1 },
					{ 90, 2, 2, 507, 0, 0, 2, -1 },
					{ 100, 2, 1, 6, 0, 0, 2, 1000 },
					{ 102, 2, 2, 408, 0, 0, 2, -1 },
					{ 150, 2, 2, 507, 0, 0, 2, 100 },
					{ 190, 5, 3, 40608, 0, 0, 1, 140 },
					{ 250, 2, 2, 309, 0, 0, 2, 1000 },
					{ 300, 2, 2, 309, 0, 0, 2, 100 },
					{ 380, 2, 2, 507, 0, 0, 2, -1 },
					{ 450, 2, 2, 507, 0, 0, 2, 1000 },
					{ 470, 5, 2, 309, 0, 0, 1, 140 },
					{ 520, 2, 1, 4, 0, 0, 2, 100 },
					{ 540, 2, 1, 6, 0, 0, 2, 1000 },
					{ 560, 2, 1, 8, 0, 0, 2, 100 },
					{ 580, 2, 1, 6, 0, 0, 2, 1000 },
					{ 600, 2, 1, 4, 0, 0, 2, 100 },
					{ 700, 5, 1, 4, 0, 0, 1, 140 },
					{ 740, 5, 1, 9, 0, 0, 1, 140 },
					{ 760, 3, 1, 6, 0, 0, 1, 80 },
					{ 820, 5, 1, 3, 0, 0, 1, 140 },
					{ 850, 5, 1, 8, 0, 0, 1, 140 },
					{ 900, 2, 3, 40608, 0, 0, 2, 100 },
					{ 950, 2, 4, 3050709, 0, 0, 2, 100 },
					{ 1050, 5, 2, 309, 0, 0, 1, 140 },
					{ 1090, 5, 2, 507, 0, 0, 1, 140 },
					{ 1130, 5, 1, 6, 0, 0, 1, 140 },
					{ 1250, 2, 3, 10002, 20100, 2, 2, -1 },
					{ 1300, 2, 3, 111210, 20100, -2, 2, -1 },
					{ 1350, 2, 3, 10002, 20100, 2, 2, -1 },
					{ 1400, 2, 3, 111210, 20100, -2, 2, -1 },
					{ 1450, 5, 3, 40608, 0, 0, 1, 140 },
					{ 1540, 2, 3, 10101, 10203, 2, 2, -1 },
					{ 1560, 2, 3, 111111, 102, -2, 2, -1 },
					{ 1600, 2, 3, 30609, 0, 0, 3, 1000 },
					{ 1620, 2, 5, 204060810, 0, 0, 3, 1000 },
					{ 1680, 2, 1, 5, 0, 0, 3, -1 },
					{ 1685, 2, 1, 5, 0, 0, 3, 1000 },
					{ 1690, 2, 1, 5, 0, 0, 3, -1 },
					{ 1695, 2, 1, 5, 0, 0, 3, 1000 },
					{ 1700, 2, 1, 5, 0, 0, 3, -1 },
					{ 1701, 2, 1, 11, 3, -2, 3, -1 },
					{ 1705, 2, 1, 11, 2, -2, 3, -1 },
					{ 1710, 2, 1, 11, 1, -2, 3, -1 },
					{ 1740, 2, 3, 30609, 0, 0, 3, 1000 },
					{ 1750, 2, 2, 101, 102, 2, 2, 1000 },
					{ 1751, 2, 2, 1111, 102, -2, 2, 1000 },
					{ 1750, 2, 4, 3050709, 0, 0, 4, -1 },
					{ 1770, 2, 4, 3050709, 0, 0, 4, 1000 } };
			break;
		case 2:
			waveTable = new int[][] { { 20, 2, 2, 408, 0, 0, 2, 1000 },
					{ 50, 5, 3, 30609, 0, 0, 1, 70 },
					{ 140, 2, 2, 408, 0, 0, 2, 1000 },
					{ 182, 5, 1, 6, 0, 0, 1, 70 },
					{ 220, 2, 2, 309, 0, 0, 2, 70 },
					{ 260, 5, 2, 408, 0, 0, 1, 80 },
					{ 300, 2, 2, 405, 0, 0, 2, 1000 },
					{ 301, 2, 1, 3, 0, 0, 2, 70 },
					{ 340, 2, 2, 708, 0, 0, 2, 70 },
					{ 341, 2, 1, 9, 0, 0, 2, 1000 },
					{ 380, 2, 2, 101, 102, 2, 2, 80 },
					{ 400, 2, 2, 1111, 102, -2, 2, 80 },
					{ 430, 2, 1, 6, 0, 0, 2, -1 },
					{ 435, 2, 2, 507, 0, 0, 2, 80 },
					{ 440, 2, 2, 408, 0, 0, 2, -1 },
					{ 490, 2, 2, 309, 0, 0, 4, -1 },
					{ 550, 2, 1, 6, 0, 0, 4, 1000 },
					{ 590, 5, 2, 309, 0, 0, 1, 80 },
					{ 620, 5, 2, 507, 0, 0, 1, 80 },
					{ 680, 3, 1, 6, 0, 0, 2, 50 },
					{ 730, 2, 2, 408, 0, 0, 2, 1000 },
					{ 800, 5, 1, 6, 0, 0, 1, 80 },
					{ 820, 2, 3, 50607, 0, 0, 2, 80 },
					{ 880, 5, 2, 408, 0, 0, 1, 80 },
					{ 900, 2, 1, 6, 0, 0, 3, 1000 },
					{ 950, 2, 2, 507, 0, 0, 2, 80 },
					{ 1000, 2, 2, 408, 0, 0, 2, 1000 },
					{ 1005, 2, 2, 309, 0, 0, 2, 1000 },
					{ 1080, 5, 1, 6, 0, 0, 1, 80 },
					{ 1100, 3, 1, 6, 0, 0, 2, 60 },
					{ 1150, 5, 4, 3050709, 0, 0, 1, 80 },
					{ 1200, 2, 2, 408, 0, 0, 3, 1000 },
					{ 1250, 2, 2, 507, 0, 0, 2, 70 },
					{ 1300, 2, 2, 408, 0, 0, 3, 1000 },
					{ 1350, 5, 3, 30405, 0, 0, 1, 80 },
					{ 1400, 2, 3, 70809, 0, 0, 1, 80 },
					{ 1530, 3, 1, 4, 0, 0, 3, 20 },
					{ 1580, 3, 1, 7, 0, 0, 3, 20 } };
			break;
		case 3:
			waveTable = new int[][] { { 20, 2, 2, 408, 0, 0, 2, 50 },
					{ 50, 2, 2, 507, 0, 0, 3, 1000 },
					{ 140, 5, 4, 3050709, 0, 0, 1, 70 },
					{ 182, 5, 1, 6, 0, 0, 1, 70 },
					{ 220, 2, 2, 507, 0, 0, 3, -1 },
					{ 260, 2, 3, 40608, 0, 0, 2, 80 },
					{ 280, 2, 2, 507, 0, 0, 2, -1 },
					{ 320, 2, 2, 309, 0, 0, 2, 70 },
					{ 325, 2, 2, 507, 0, 0, 2, 1000 },
					{ 330, 2, 1, 6, 0, 0, 2, 70 },
					{ 360, 5, 2, 408, 0, 0, 1, 70 },
					{ 380, 5, 1, 6, 0, 0, 1, 50 },
					{ 400, 5, 2, 408, 0, 0, 1, 70 },
					{ 440, 3, 1, 4, 0, 0, 2, 60 },
					{ 460, 2, 1, 7, 0, 0, 2, 60 },
					{ 465, 2, 1, 8, 0, 0, 2, 60 },
					{ 470, 2, 1, 9, 0, 0, 2, 60 },
					{ 540, 2, 3, 40608, 0, 0, 3, 1000 },
					{ 580, 2, 2, 507, 0, 0, 4, 1000 },
					{ 620, 5, 2, 309, 0, 0, 1, 70 },
					{ 650, 2, 2, 507, 0, 0, 2, 70 },
					{ 660, 2, 1, 6, 0, 0, 2, 50 },
					{ 710, 2, 2, 408, 0, 0, 3, 1000 },
					{ 720, 2, 2, 507, 0, 0, 3, 1000 },
					{ 730, 2, 2, 408, 0, 0, 3, 1000 },
					{ 800, 5, 3, 40608, 0, 0, 1, 60 },
					{ 860, 2, 1, 6, 0, 0, 2, 80 },
					{ 880, 3, 2, 309, 0, 0, 2, 60 },
					{ 950, 5, 1, 3, 0, 0, 1, 70 },
					{ 970, 5, 1, 3, 0, 0, 1, 70 },
					{ 990, 5, 1, 3, 0, 0, 1, 70 },
					{ 1030, 2, 3, 111111, 102, -1, 2, 80 },
					{ 1100, 5, 1, 9, 0, 0, 1, 70 },
					{ 1120, 5, 1, 9, 0, 0, 1, 70 },
					{ 1140, 5, 1, 9, 0, 0, 1, 70 },
					{ 1200, 2, 3, 10101, 102, 1, 2, 1000 },
					{ 1280, 5, 2, 408, 0, 0, 1, 70 },
					{ 1300, 5, 1, 6, 0, 0, 1, 50 },
					{ 1320, 5, 2, 408, 0, 0, 1, 70 },
					{ 1400, 2, 4, 4050708, 0, 0, 3, -1 },
					{ 1430, 2, 2, 507, 0, 0, 2, 60 },
					{ 1530, 5, 3, 40608, 0, 0, 1, -1 },
					{ 1560, 5, 4, 3050709, 0, 0, 1, -1 },
					{ 1590, 2, 3, 40608, 0, 0, 1, -1 },
					{ 1620, 5, 4, 3050709, 0, 0, 1, -1 },
					{ 1650, 2, 3, 40608, 0, 0, 1, -1 },
					{ 1680, 2, 4, 3050709, 0, 0, 1, -1 },
					{ 1710, 5, 3, 40608, 0, 0, 1, -1 },
					{ 1740, 2, 4, 3050709, 0, 0, 1, -1 },
					{ 1770, 5, 3, 40608, 0, 0, 1, -1 }

			};
			break;
		case 4:
			waveTable = new int[][] { { 10, 5, 2, 408, 0, 0, 1, 50 },
					{ 50, 2, 1, 6, 0, 0, 3, 1000 },
					{ 60, 2, 1, 6, 0, 0, 3, 1000 },
					{ 70, 2, 2, 507, 0, 0, 3, 1000 },
					{ 120, 2, 3, 30609, 0, 0, 2, 50 },
					{ 170, 5, 2, 309, 0, 0, 1, 60 },
					{ 200, 5, 2, 507, 0, 0, 1, 60 },
					{ 240, 2, 2, 408, 0, 0, 3, 1000 },
					{ 260, 3, 1, 6, 0, 0, 2, 60 },
					{ 300, 2, 2, 507, 0, 0, 2, 60 },
					{ 330, 2, 1, 6, 0, 0, 4, 1000 },
					{ 350, 5, 1, 4, 0, 0, 1, 50 },
					{ 360, 5, 1, 5, 0, 0, 1, 50 },
					{ 365, 2, 2, 708, 0, 0, 3, 1000 },
					{ 370, 5, 1, 6, 0, 0, 1, 50 },
					{ 380, 5, 1, 7, 0, 0, 1, 50 },
					{ 385, 2, 2, 405, 0, 0, 3, 1000 },
					{ 390, 5, 1, 8, 0, 0, 1, 50 },
					{ 440, 2, 3, 40608, 0, 0, 3, 1000 },
					{ 480, 2, 2, 507, 0, 0, 3, 1000 },
					{ 540, 5, 3, 40608, 0, 0, 1, 50 },
					{ 600, 2, 2, 309, 0, 0, 2, 50 },
					{ 620, 2, 2, 408, 0, 0, 2, 50 },
					{ 680, 3, 1, 6, 0, 0, 2, 70 },
					{ 720, 2, 2, 309, 0, 0, 4, 1000 },
					{ 800, 3, 1, 4, 0, 0, 2, 50 },
					{ 840, 3, 1, 8, 0, 0, 2, 50 },
					{ 940, 5, 3, 40608, 0, 0, 1, 50 },
					{ 1050, 2, 1, 6, 0, 0, 4, 1000 },
					{ 1100, 5, 2, 309, 0, 0, 1, 50 },
					{ 1140, 5, 2, 309, 0, 0, 1, 50 },
					{ 1180, 5, 2, 309, 0, 0, 1, 50 },
					{ 1220, 5, 2, 309, 0, 0, 1, 50 },
					{ 1240, 2, 2, 408, 0, 0, 3, -1 },
					{ 1260, 5, 2, 309, 0, 0, 1, 50 },
					{ 1300, 2, 1, 6, 0, 0, 3, -1 },
					{ 1340, 5, 2, 507, 0, 0, 1, -1 },
					{ 1380, 5, 2, 507, 0, 0, 1, -1 },
					{ 1420, 2, 2, 1, 203, 3, 0, 50 },
					{ 1440, 2, 2, 1112, 201, -3, 0, 50 },
					{ 1700, 5, 2, 309, 0, 0, 1, 50 },
					{ 1850, 2, 1, 4, 0, 0, 2, 50 },
					{ 1950, 2, 2, 308, 0, 0, 2, 60 },
					{ 2100, 5, 1, 2, 0, 0, 1, 60 },
					{ 2200, 2, 1, 8, 0, 0, 2, 60 },
					{ 2300, 2, 1, 3, 0, 0, 2, 60 },
					{ 2400, 2, 1, 9, 0, 0, 2, 60 },
					{ 2500, 2, 1, 5, 0, 0, 3, 1000 },
					{ 2800, 5, 1, 3, 0, 0, 1, 60 },
					{ 2900, 4, 1, 4, 0, 0, 2, 60 },
					{ 3000, 5, 1, 9, 0, 0, 1, 60 }

			};
			break;
		case 5:
			waveTable = new int[][] { { 20, 4, 2, 507, 0, 0, 3, 1000 },
					{ 60, 4, 2, 408, 0, 0, 2, 60 },
					{ 100, 4, 2, 309, 0, 0, 2, 1000 },
					{ 150, 6, 2, 309, 0, 0, 1, 70 },
					{ 190, 4, 2, 408, 0, 0, 2, 60 },
					{ 250, 3, 1, 5, 0, 0, 2, 50 },
					{ 300, 6, 2, 309, 0, 0, 1, 60 },
					{ 360, 4, 2, 507, 0, 0, 4, -1 },
					{ 420, 4, 2, 507, 0, 0, 4, 1000 },
					{ 470, 4, 2, 309, 0, 0, 2, 60 },
					{ 510, 6, 1, 1, 2, 2, 0, 50 },
					{ 560, 4, 2, 309, 0, 0, 2, 60 },
					{ 580, 4, 2, 408, 0, 0, 3, 1000 },
					{ 600, 4, 1, 6, 0, 0, 2, 60 },
					{ 680, 3, 1, 4, 0, 0, 1, 60 },
					{ 740, 3, 1, 8, 0, 0, 1, 60 },
					{ 780, 4, 1, 5, 0, 0, 3, 1000 },
					{ 830, 6, 2, 408, 0, 0, 1, 60 },
					{ 900, 4, 4, 3050709, 0, 0, 2, 1000 },
					{ 950, 6, 2, 408, 0, 0, 1, 60 },
					{ 1000, 4, 2, 309, 0, 0, 2, 60 },
					{ 1050, 4, 2, 408, 0, 0, 2, 60 },
					{ 1090, 4, 2, 309, 0, 0, 4, -1 },
					{ 1120, 4, 1, 5, 0, 0, 4, -1 },
					{ 1150, 4, 1, 8, 0, 0, 4, 1000 },
					{ 1180, 6, 1, 4, 0, 0, 1, 50 },
					{ 1200, 3, 1, 7, 0, 0, 2, 50 },
					{ 1240, 6, 1, 9, 0, 0, 1, 50 },
					{ 1300, 4, 3, 40608, 0, 0, 2, 50 },
					{ 1340, 4, 2, 507, 0, 0, 2, 50 },
					{ 1380, 4, 3, 40608, 0, 0, 3, 1000 },
					{ 1430, 6, 2, 309, 0, 0, 1, 60 },
					{ 1530, 4, 4, 3050709, 0, 0, 5, -1 },
					{ 1550, 4, 1, 3, 0, 0, 2, 40 },
					{ 1554, 4, 1, 5, 0, 0, 2, 40 },
					{ 1558, 4, 1, 7, 0, 0, 2, 40 },
					{ 1562, 4, 1, 9, 0, 0, 2, 40 },
					{ 1600, 4, 2, 101, 102, 2, 2, 1000 },
					{ 1601, 4, 2, 1111, 102, -2, 2, 1000 },
					{ 1640, 4, 3, 40608, 0, 0, 4, -1 },
					{ 1641, 4, 4, 3050709, 0, 0, 4, -1 },
					{ 1680, 4, 3, 111111, 20304, -2, 2, 60 },
					{ 1690, 4, 3, 10101, 102, 2, 2, 60 },
					{ 1730, 4, 4, 3050709, 0, 0, 2, 30 },
					{ 1731, 4, 3, 40608, 0, 0, 2, 30 },
					{ 1770, 4, 4, 3050709, 0, 0, 2, 30 },
					{ 1771, 4, 3, 40608, 0, 0, 2, 30 } };
			break;
		case 6:
			waveTable = new int[][] { { 20, 4, 1, 6, 0, 0, 2, 70 },
					{ 50, 4, 3, 30609, 0, 0, 3, 1000 },
					{ 100, 6, 2, 408, 0, 0, 1, 60 },
					{ 150, 6, 1, 1, 3, 3, 0, 50 },
					{ 180, 6, 1, 11, 2, 3, 0, 50 },
					{ 210, 13, 1, 8, 0, 0, 4, -1 },
					{ 250, 3, 2, 408, 0, 0, 2, 60 },
					{ 300, 4, 1, 4, 0, 0, 3, 1000 },
					{ 320, 4, 1, 8, 0, 0, 3, 1000 },
					{ 350, 6, 2, 408, 0, 0, 1, 50 },
					{ 390, 4, 2, 306, 0, 0, 2, 50 },
					{ 430, 4, 2, 508, 0, 0, 3, 1000 },
					{ 480, 4, 3, 40608, 0, 0, 3, -1 },
					{ 510, 4, 2, 408, 0, 0, 3, 1000 },
					{ 540, 4, 2, 408, 0, 0, 3, 1000 },
					{ 550, 6, 1, 6, 0, 0, 1, 40 },
					{ 590, 4, 3, 40608, 0, 0, 2, 60 },
					{ 620, 4, 2, 507, 0, 0, 3, -1 },
					{ 680, 6, 1, 4, 0, 0, 1, 50 },
					{ 730, 6, 1, 8, 0, 0, 1, 50 },
					{ 780, 4, 2, 507, 0, 0, 3, 1000 },
					{ 820, 4, 3, 20304, 0, 0, 3, -1 },
					{ 860, 4, 3, 80910, 0, 0, 3, -1 },
					{ 900, 6, 1, 3, 0, 0, 1, 50 },
					{ 930, 3, 1, 5, 0, 0, 2, 50 },
					{ 950, 6, 1, 8, 0, 0, 1, 50 },
					{ 1000, 3, 1, 7, 0, 0, 2, 50 },
					{ 1020, 6, 1, 3, 0, 0, 1, 50 },
					{ 1100, 3, 1, 6, 0, 0, 2, 60 },
					{ 1150, 6, 1, 8, 0, 0, 1, 50 },
					{ 1200, 4, 2, 408, 0, 0, 3, 1000 },
					{ 1250, 4, 3, 50607, 0, 0, 2, 50 },
					{ 1300, 3, 1, 7, 0, 0, 2, 50 },
					{ 1350, 13, 1, 4, 0, 0, 3, -1 },
					{ 1400, 4, 2, 709, 0, 0, 3, 1000 },
					{ 1530, 13, 2, 509, 0, 0, 5, -1 },
					{ 1538, 13, 3, 40508, 0, 0, 2, -1 },
					{ 1542, 13, 2, 306, 0, 0, 5, -1 },
					{ 1560, 13, 2, 509, 0, 0, 2, 1000 },
					{ 1600, 13, 2, 408, 0, 0, 5, -1 },
					{ 1630, 6, 1, 6, 0, 0, 1, 50 },
					{ 1650, 6, 2, 309, 0, 0, 1, 50 },
					{ 1690, 13, 3, 40508, 0, 0, 5, -1 },
					{ 1710, 13, 2, 509, 0, 0, 2, -1 },
					{ 1717, 13, 3, 30607, 0, 0, 5, -1 },
					{ 1740, 13, 3, 50810, 0, 0, 2, -1 },
					{ 1760, 13, 2, 207, 0, 0, 5, -1 },
					{ 1780, 13, 3, 30609, 0, 0, 4, -1 } };
			break;
		case 7:
			waveTable = new int[][] { { 10, 4, 2, 408, 0, 0, 2, 50 },
					{ 50, 4, 2, 309, 0, 0, 2, 50 },
					{ 51, 4, 2, 408, 0, 0, 3, 1000 },
					{ 100, 6, 2, 309, 0, 0, 1, 50 },
					{ 152, 6, 1, 1, 2, 3, 0, 50 },
					{ 180, 13, 2, 306, 0, 0, 2, -1 },
					{ 200, 13, 1, 4, 0, 0, 5, -1 },
					{ 250, 4, 2, 507, 0, 0, 2, 50 },
					{ 251, 4, 2, 408, 0, 0, 2, 1000 },
					{ 270, 4, 2, 507, 0, 0, 2, 1000 },
					{ 290, 4, 2, 507, 0, 0, 2, 1000 },
					{ 291, 4, 2, 408, 0, 0, 2, 50 },
					{ 360, 6, 1, 4, 0, 0, 1, 50 },
					{ 380, 6, 1, 8, 0, 0, 1, 50 },
					{ 400, 4, 2, 507, 0, 0, 2, 50 },
					{ 440, 6, 2, 507, 0, 0, 1, 50 },
					{ 460, 4, 1, 7, 0, 0, 5, -1 },
					{ 485, 4, 2, 408, 0, 0, 2, 50 },
					{ 540, 3, 2, 408, 0, 0, 2, 50 },
					{ 580, 6, 1, 6, 0, 0, 1, 50 },
					{ 620, 4, 2, 309, 0, 0, 2, 70 },
					{ 650, 4, 2, 507, 0, 0, 4, 1000 },
					{ 660, 4, 2, 408, 0, 0, 4, 1000 },
					{ 710, 6, 2, 306, 0, 0, 1, 40 },
					{ 750, 6, 2, 407, 0, 0, 1, 50 },
					{ 800, 4, 2, 309, 0, 0, 4, 1000 },
					{ 820, 4, 2, 507, 0, 0, 2, 50 },
					{ 840, 4, 2, 309, 0, 0, 3, 1000 },
					{ 900, 3, 1, 6, 0, 0, 2, 50 },
					{ 930, 3, 1, 6, 0, 0, 2, 50 },
					{ 990, 6, 3, 40608, 0, 0, 1, 50 },
					{ 1050, 4, 5, 204060810, 0, 0, 4, -1 },
					{ 1120, 3, 2, 408, 0, 0, 2, 50 },
					{ 1200, 4, 2, 309, 0, 0, 2, 1000 },
					{ 1280, 4, 2, 408, 0, 0, 2, 50 },
					{ 1300, 4, 1, 6, 0, 0, 2, 40 },
					{ 1320, 4, 2, 408, 0, 0, 2, 50 },
					{ 1400, 6, 3, 40608, 0, 0, 1, 50 },
					{ 1430, 6, 1, 6, 0, 0, 1, 50 },
					{ 1580, 4, 4, 3050709, 0, 0, 1, -1 },
					{ 1610, 6, 3, 40608, 0, 0, 1, -2 },
					{ 1640, 4, 4, 3050709, 0, 0, 1, -1 },
					{ 1670, 6, 3, 40608, 0, 0, 1, -2 },
					{ 1700, 4, 4, 3050709, 0, 0, 1, -2 },
					{ 1730, 6, 3, 40608, 0, 0, 1, -2 } };
			break;
		case 8:
			waveTable = new int[][] { { 10, 3, 1, 7, 0, 0, 2, 50 },
					{ 50, 3, 1, 4, 0, 0, 2, 50 },
					{ 70, 13, 1, 5, 0, 0, 2, -1 },
					{ 120, 13, 2, 509, 0, 0, 2, 1000 },
					{ 170, 6, 1, 9, 0, 0, 1, 50 },
					{ 205, 6, 1, 6, 0, 0, 1, 50 },
					{ 240, 6, 1, 3, 0, 0, 1, 50 },
					{ 260, 4, 1, 9, 0, 0, 2, 50 },
					{ 290, 4, 1, 6, 0, 0, 2, 50 },
					{ 320, 4, 2, 309, 0, 0, 2, 50 },
					{ 360, 6, 1, 6, 0, 0, 1, 50 },
					{ 390, 4, 1, 3, 0, 0, 4, -1 },
					{ 392, 4, 1, 4, 0, 0, 4, -1 },
					{ 394, 4, 1, 5, 0, 0, 4, -1 },
					{ 440, 6, 2, 408, 0, 0, 1, 40 },
					{ 480, 4, 2, 507, 0, 0, 2, 40 },
					{ 540, 4, 3, 40608, 0, 0, 3, 1000 },
					{ 600, 3, 1, 4, 0, 0, 2, 50 },
					{ 640, 4, 2, 709, 0, 0, 3, 1000 },
					{ 680, 4, 2, 305, 0, 0, 3, 1000 },
					{ 720, 3, 1, 8, 0, 0, 2, 50 },
					{ 760, 13, 1, 8, 0, 0, 3, -1 },
					{ 770, 13, 1, 5, 0, 0, 3, -1 },
					{ 800, 13, 2, 307, 0, 0, 2, 1000 },
					{ 820, 13, 1, 4, 0, 0, 2, -1 },
					{ 840, 4, 1, 5, 0, 0, 2, 50 },
					{ 870, 13, 2, 609, 0, 0, 2, -1 },
					{ 920, 6, 2, 507, 0, 0, 1, 50 },
					{ 970, 6, 2, 309, 0, 0, 1, 50 },
					{ 1000, 4, 2, 507, 0, 0, 2, 50 },
					{ 1050, 4, 2, 309, 0, 0, 4, 1000 },
					{ 1080, 4, 4, 3050709, 0, 0, 2, 50 },
					{ 1100, 6, 2, 408, 0, 0, 1, 50 },
					{ 1150, 3, 2, 408, 0, 0, 2, 50 },
					{ 1200, 3, 1, 6, 0, 0, 2, 40 },
					{ 1250, 6, 2, 408, 0, 0, 1, 50 },
					{ 1280, 6, 2, 309, 0, 0, 1, 40 },
					{ 1320, 13, 2, 305, 0, 0, 2, -1 },
					{ 1340, 13, 1, 8, 0, 0, 2, -1 },
					{ 1350, 13, 1, 6, 0, 0, 5, -1 },
					{ 1380, 13, 2, 508, 0, 0, 4, -1 },
					{ 1400, 13, 2, 307, 0, 0, 3, 100 },
					{ 1420, 4, 2, 507, 0, 0, 3, 1000 },
					{ 1430, 4, 2, 408, 0, 0, 3, 50 },
					{ 1800, 4, 2, 309, 0, 0, 4, -1 },
					{ 1850, 4, 1, 4, 0, 0, 2, 50 },
					{ 1950, 4, 2, 308, 0, 0, 2, 60 },
					{ 2100, 4, 1, 2, 0, 0, 2, 60 },
					{ 2200, 4, 1, 8, 0, 0, 2, 60 },
					{ 2300, 4, 1, 3, 0, 0, 2, 60 },
					{ 2400, 4, 1, 9, 0, 0, 2, 60 },
					{ 2500, 4, 1, 5, 0, 0, 3, 1000 },
					{ 2800, 4, 1, 8, 0, 0, 2, 60 },
					{ 2900, 4, 1, 3, 0, 0, 2, 60 },
					{ 3000, 4, 1, 9, 0, 0, 2, 60 } };
			break;
		default:
			break;
		}
	}

	/**
	 * Maps an image id to its source: 0 to 50 are spriteIndexTable frames on spriteSheet1, 51 to
	 * 65 the 3 by 5 frames along spriteSheet2, 100 to 111 iconTable frames on spriteSheet3, and
	 * any other id an imageCache entry drawn whole.
	 */
	public void drawSpriteById(Graphics g, int spriteId, int dstX, int dstY, int anchor) {
		if (spriteId >= 0 && spriteId <= 50) {
			drawFrame(g, spriteIndexTable[spriteId], spriteSheet1, dstX, dstY, anchor);
		} else if (spriteId >= 51 && spriteId <= 65) {
			drawFrame(g, (spriteId - 51) * 3000000 + 305, spriteSheet2, dstX, dstY, anchor);
		} else if (spriteId >= 100 && spriteId <= 111) {
			drawFrame(g, iconTable[spriteId - 100], spriteSheet3, dstX, dstY, anchor);
		} else {
			g.drawImage(getCachedImage(spriteId), dstX, dstY, anchor);
		}
	}

	/**
	 * The thread is made and the state set before the canvas shows, and the high scores load
	 * before the loop starts.
	 */
	public synchronized void startGame() {
		gameThread = new Thread(this);
		gameState = STATE_SPLASH;
		display.setCurrent(this);
		loadHighScores();
		gameThread.start();
	}

	/**
	 * Stages 1 to 4 use tile ids between 70 and 82 in 33 rows, stages 5 to 8 ids 83 to 88 in 17
	 * rows; each table repeats its first rows near the end for the wrap in
	 * drawScrollingBackground.
	 */
	void loadTiles() {
		if (stageNumber < 5) {
			stageTiles = new byte[][] { { 80, 81, 81, 77 }, { 79, 78, 77, 75 },
					{ 78, 80, 76, 82 }, { 74, 78, 78, 76 }, { 76, 82, 74, 77 },
					{ 78, 76, 75, 76 }, { 82, 74, 78, 79 }, { 75, 76, 82, 82 },
					{ 79, 72, 70, 76 }, { 78, 70, 77, 82 }, { 82, 74, 76, 75 },
					{ 76, 75, 78, 78 }, { 80, 81, 81, 77 }, { 79, 78, 77, 75 },
					{ 78, 80, 76, 82 }, { 74, 78, 78, 76 }, { 76, 82, 74, 77 },
					{ 78, 76, 75, 76 }, { 82, 74, 78, 79 }, { 75, 76, 74, 82 },
					{ 79, 72, 70, 76 }, { 78, 70, 77, 82 }, { 82, 74, 76, 75 },
					{ 76, 75, 78, 78 }, { 80, 81, 81, 77 }, { 79, 78, 77, 75 },
					{ 78, 80, 76, 82 }, { 74, 78, 78, 76 }, { 76, 74, 74, 77 },
					{ 78, 76, 75, 76 }, { 82, 74, 78, 79 }, { 75, 76, 74, 82 },
					{ 79, 72, 70, 76 } };
		} else {
			stageTiles = new byte[][] { { 83, 85, 88, 84 }, { 83, 87, 88, 84 },
					{ 83, 86, 87, 84 }, { 83, 87, 86, 84 }, { 83, 85, 86, 84 },
					{ 83, 87, 88, 84 }, { 83, 85, 87, 84 }, { 83, 86, 87, 84 },
					{ 83, 87, 86, 84 }, { 83, 86, 87, 84 }, { 83, 88, 85, 84 },
					{ 83, 86, 85, 84 }, { 83, 85, 88, 84 }, { 83, 87, 88, 84 },
					{ 83, 86, 87, 84 }, { 83, 87, 86, 84 }, { 83, 85, 86, 84 } };
		}
	}

	/**
	 * Prepares the current stageNumber: records the score at its start, rewinds the background,
	 * loads its waves and, from stage 5, its schedule, clears all three tables and places the
	 * plane.
	 */
	void resetStage() {
		levelScore = score;
		bgRow = 4;

		// Stage 5 switches tiles, shot frames and schedule once; later stages keep them.
		if (stageNumber == 5) {
			loadTiles();
			imageCache[89] = extractFrame(spriteSheet1, spriteIndexTable[32]);
			imageCache[90] = extractFrame(spriteSheet1, spriteIndexTable[3]);
			initSchedule();
		}

		// Every stage from 5 restarts the schedule from its first entry.
		if (stageNumber > 4) {
			scheduleIndex = 0;
			nextScheduleTick = schedule[scheduleIndex] / 100000;
		}

		stageLength = 1800;
		// Drops start at 20 percent each stage.
		dropRate = 20;
		loadWaves();
		canInput = true;
		frameCounter = 0;
		// Every stage started adds 2, so enemies fire a little faster each stage.
		difficultyOffset += 2;
		waveIndex = 0;
		clearTable(playerShots);
		clearTable(enemyShots);
		clearTable(enemySprites);
		initPlayer();
	}

	/**
	 * On plane 2, state 0 is forced while the shield is down to its last point.
	 */
	void setPlayerState(int newState) {
		if (planeType == 2 && player.shield == 1) {
			newState = 0;
		}
		player.state = newState;
	}

	/**
	 * Writes all five entries back over records 1 to 5.
	 */
	void saveHighScores() {
		openScores();
		try {
			for (int i = 0; i < scores.length; i++) {
				recordStore.setRecord(i + 1, scores[i], 0, scores[i].length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeRecords();
	}
}

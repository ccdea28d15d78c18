/*
 * Runs a tile-based action RPG on a MIDP GameCanvas. A thread started by the constructor walks
 * through the stages of run(): first the sound prompt and asset loading, then the title menu, then
 * a loop of gameTick. Each tick runs a queued script, the cutscene camera, hit tests, drawing,
 * step triggers and input. Monsters live in parallel arrays indexed by slot, while projectiles,
 * popups, pickups and particles sit in small pools where a zero life or timer marks a free entry.
 * Scripts fetched from ParseTable are short arrays run by runScript; each can chain another script
 * or open a blocking screen. Dialogs, shops and menus run their own loops on the same thread and
 * poll the single pendingKey set by the key callbacks, and those that call renderFrame keep
 * monsters acting underneath.
 */
package darksky;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas is also the Runnable. Game logic, drawing and every blocking menu run on the one
 * thread started in the constructor, while keyPressed and keyReleased only write pendingKey. Each
 * modal screen polls pendingKey in its own loop instead of returning to gameTick, so whether a
 * later loop still sees a key depends on which code clears it.
 */
public class MainCanvas extends GameCanvas implements Runnable {

	/**
	 * Used only to end the application from the title menu.
	 */
	MIDlet1 midlet;
	/**
	 * Off-screen graphics of the GameCanvas; every draw goes here and becomes visible only at
	 * flushGraphics.
	 */
	Graphics gfx;
	/**
	 * Shared by all random rolls. Math.abs(rng.nextInt()) % n gives 0 to n-1. Taking the remainder
	 * first, without abs, gives -(n-1) to n-1, which the particle drift and the skill 4 scatter
	 * use as signed offsets.
	 */
	Random rng;
	/**
	 * Run phase read by run(): -1 until initGame finishes, 0 while the title menu loops, 1 while
	 * gameTick loops. The quit entry of the settings tab sets it back to 0.
	 */
	short stage;

	/**
	 * The negative codes are the arrow, fire and soft-key codes this code expects from the device;
	 * the positive ones are the characters '*', '#' and '0' to '9'. FRAME_MS is the target length
	 * of one game frame, and MAP_WIDTH by MAP_HEIGHT bounds every scan of world.cells.
	 */
	final int FRAME_MS = 55, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			KEY_STAR = 42, KEY_FIRE = -5, KEY_SOFT_LEFT = -6,
			KEY_SOFT_RIGHT = -7, KEY_POUND = 35, KEY_NUM2 = 50,
			KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54, KEY_NUM7 = 55,
			KEY_NUM8 = 56, KEY_NUM9 = 57, KEY_NUM0 = 48, MAP_WIDTH = 40,
			MAP_HEIGHT = 40, SLOT_COUNT = 20;

	/**
	 * Pool sizes: 23 monster slots, 10 skill slots, 8 projectiles, 7 popups and 6 pickups. When
	 * full, the projectile and popup pools drop new entries, while the pickup pool replaces the
	 * entry closest to expiring.
	 */
	final byte ENEMY_CAP = 23, SKILL_SLOTS = 10, EFFECT_CAP = 8,
			POPUP_CAP = 7, PICKUP_CAP = 6;

	/**
	 * rebirth keeps the skill slots from WEAPON_SLOTS - 1, that is 2, upward.
	 */
	final int DIR_COUNT = 4, WEAPON_SLOTS = 3, DIALOG_ROWS = 2, ITEM_ROWS = 3,
			ITEM_COLS = 2;
	/**
	 * Pixel nudges for the 48x35 attack frame, indexed by direction - 4 so that attack directions
	 * 5 to 8 map to 1 to 4 (up, right, down, left).
	 */
	final int[] ATTACK_OFFSET_X = { 0, 0, 11, 0, -11 },
			ATTACK_OFFSET_Y = { 0, 5, 8, 20, 8 };

	/**
	 * The constructor fixes these at 240x320, so screenWidth / 16 / 2 = 7 and screenHeight / 16 /
	 * 2 = 10; whenever gameTick derives the player tile, it is the camera tile plus (7, 10).
	 */
	int screenWidth, screenHeight;
	/**
	 * Direction steps in tiles: 1 up, 2 right, 3 down, 4 left. Index 0 is no step, which lets
	 * canMoveTo(x, y, 0) test the tile (x, y) itself.
	 */
	int[] DIR_DX = { 0, 0, 1, 0, -1 }, DIR_DY = { 0, -1, 0, 1, 0 };
	/**
	 * Bumped once per pass of every frame loop. Animations, AI pacing and regeneration key off its
	 * remainder, e.g. frameCounter % 40 == 0 for regeneration.
	 */
	int frameCounter;
	/** các phím ấn */
	int pendingKey;
	final boolean paused = false;
	/** vị trí x,y của camera trong tile */
	int cameraX, cameraY;
	/** độ lệch vẽ khi nhân vật đang di chuyển giữa hai tile */
	int scrollX, scrollY;
	/** khung hình hiện tại của nhân vật */
	int playerFrame;
	/** bước di chuyển hiện tại, 0 là đứng yên */
	int moveStep = 0;
	int stepTimer;
	/** số khung hình phải chờ trước thao tác tiếp theo */
	int actionCooldown;
	/**
	 * Slot of the monster the player hurt last; drawHud shows its name and HP bar while hudTimer
	 * is above 0.
	 */
	int targetIndex;
	/** bảng máu mỗi khi quái đánh */
	int hudTimer = 0;
	/**
	 * Sprite sheets are loaded once in initGame; a failed load leaves the field null.
	 */
	Image playerSprite = null;
	Image hudBarFrame = null, hpBar = null, mpBar = null;
	/**
	 * Three strips of ten equal-width digit glyphs. drawNumber picks one by its digitSet argument;
	 * damage popups pass 1 for a hit on a monster and 2 for a hit on the player.
	 */
	Image[] digitImages = new Image[3];
	Image talkFrame = null, skillBarImg = null, playerAttackImg = null,
			signImg = null, throwImg = null, signIcons = null, skillsImg = null;

	/**
	 * Map data. In world.cells, a 0 blocks movement and projectiles. A value from 100 to 999
	 * spawns monster definition value - 100 when the level loads. A value above 1000 runs script
	 * value - 1000 on each tick the player stands on it.
	 */
	TileMap world = null;
	MonsterTable monsterTable = null;
	/**
	 * Source of script commands: getCommand(id) returns the short array that runScript reads.
	 */
	ParseTable scriptRunner = null;
	PlayerState player = null;
	ItemTable itemTable = null;
	SoundPlayer sound = null;
	/**
	 * Projectile pool. initGame puts a placeholder in every entry, so loops can read life without
	 * null checks. Life 0 marks a free entry that spawnProjectile may replace.
	 */
	Projectile[] effects = new Projectile[EFFECT_CAP];
	Billing billing = null;

	/**
	 * Raised on each spawn into a free slot and lowered on each kill.
	 */
	int monsterCount = 0;
	/**
	 * Monster state lives in parallel arrays indexed by slot. A slot is in play while
	 * monsterActive is true. monsterDef is -1 after loadMonsters clears a slot and otherwise holds
	 * the MonsterTable row.
	 */
	boolean[] monsterActive = new boolean[ENEMY_CAP];
	int[] monsterDef = new int[ENEMY_CAP], monsterX = new int[ENEMY_CAP];
	int[] monsterY = new int[ENEMY_CAP];
	/**
	 * monsterDir uses the DIR_DX/DIR_DY codes 1 to 4. monsterSteps is 0 when the monster is idle
	 * and 1 to 4 while a one-tile step is in progress.
	 */
	int[] monsterDir = new int[ENEMY_CAP], monsterSteps = new int[ENEMY_CAP];
	/**
	 * monsterDrawX/Y hold the pixel offset of the step in progress, 4 px per step count.
	 */
	int[] monsterHp = new int[ENEMY_CAP], monsterDrawX = new int[ENEMY_CAP];
	int[] monsterDrawY = new int[ENEMY_CAP], monsterFrame = new int[ENEMY_CAP];
	/** thời gian chết */
	short[] monsterDeathTimer = new short[ENEMY_CAP];
	/**
	 * Index into npcImages of this slot's sprite sheet.
	 */
	int[] monsterImageIdx = new int[ENEMY_CAP];
	/**
	 * Set by script command 16: the monster walks toward (sentX, sentY) instead of running its
	 * normal AI, then queues arrivalScript once it gets there.
	 */
	boolean[] monsterSent = new boolean[ENEMY_CAP];
	int[] sentX = new int[ENEMY_CAP], sentY = new int[ENEMY_CAP],
			arrivalScript = new int[ENEMY_CAP];
	/**
	 * Behaviour mode, copied from MonsterTable.behavior at spawn and changed by script command 26.
	 * In updateMonsterAI, 0 never moves on its own, 1 makes a hostile chase, and 2 makes an NPC
	 * follow.
	 */
	byte[] monsterState = new byte[ENEMY_CAP];
	/**
	 * Sheet cache for the current map, holding at most 10 distinct sheets. Monsters whose
	 * definitions share a sprite id share an entry, and loadMonsters clears the cache.
	 */
	Image[] npcImages = new Image[10];

	/**
	 * Floating text pool. popupTimer starts at 32 and falls by 2 per drawn frame, and the text is
	 * drawn popupTimer pixels below its tile, so it rises 32 px over 16 frames.
	 */
	int[] popupType = new int[POPUP_CAP], popupValue = new int[POPUP_CAP],
			popupX = new int[POPUP_CAP], popupY = new int[POPUP_CAP],
			popupTimer = new int[POPUP_CAP], popupArg = new int[POPUP_CAP];

	/**
	 * Screen shake. shakeTimer counts the frames left, shakeBaseY is the scrollY the shake swings
	 * around, and shakeSign alternates the direction. shakeSign is never reset, so a shake may
	 * start either way.
	 */
	int shakeTimer, shakeBaseY, shakeSign = 1;

	/**
	 * Ground drop pool. pickupType 0 is gold worth pickupValue coins; type 1 is item pickupValue
	 * with pickupUpgrade and pickupElement. pickupTimer counts down from 300 frames, and 0 marks a
	 * free slot.
	 */
	int[] pickupType = new int[PICKUP_CAP], pickupValue = new int[PICKUP_CAP],
			pickupUpgrade = new int[PICKUP_CAP], pickupElement = new int[PICKUP_CAP],
			pickupTimer = new int[PICKUP_CAP], pickupX = new int[PICKUP_CAP],
			pickupY = new int[PICKUP_CAP];
	/**
	 * Weather particles. particleType is 5 for a rain streak, 1 to 4 for a splash phase, or 2 to 5
	 * as a snowflake diameter; 0 means the particle respawns on the next weather frame.
	 */
	final int PARTICLE_COUNT = 70;
	int[] particleX = new int[PARTICLE_COUNT], particleY = new int[PARTICLE_COUNT];
	int[] particleType = new int[PARTICLE_COUNT],
			particleDX = new int[PARTICLE_COUNT], particleDY = new int[PARTICLE_COUNT];

	/**
	 * Frames per second, estimated from the work time of one tick before the pacing sleep, and
	 * shown in the HUD.
	 */
	long fps;
	long frameStart, frameEnd;
	/**
	 * While cutscene is true, gameTick moves the camera toward (cutsceneX, cutsceneY) and then
	 * runs cutsceneAction; savedX/savedY hold the camera for command 18 to restore.
	 */
	boolean cutscene = false;
	/**
	 * pendingCall is a script id that runs at the start of a later tick, once pendingDelay has
	 * counted down to 0.
	 */
	int cutsceneX, cutsceneY, savedX, savedY, cutsceneAction,
			pendingCall = 0, pendingDelay;
	/**
	 * False makes the next tick jump the camera straight to the cutscene target and run its
	 * action; true makes the camera scroll there one tile per tick first.
	 */
	boolean cutsceneStarted;
	/**
	 * Set by script command 19; gameTick then steps the player toward (walkTargetX, walkTargetY)
	 * and runs walkAction on arrival.
	 */
	boolean autoWalk = false;
	/** tọa độ muốn đi đến khi đi tự động */
	int walkTargetX, walkTargetY, walkAction;
	/** tọa độ của NPC vừa được nói chuyện */
	int lastTargetX, lastTargetY;
	/** ảnh hiệu ứng vẽ kèm quái số 18 */
	Image skillImage = null;
	/**
	 * soundOn follows the start-up prompt and the settings tab. vibrateOn is toggled by the third
	 * settings row, and renderFrame draws weather only while it is true.
	 */
	boolean soundOn = false, vibrateOn = true;

	/**
	 * super(false) keeps the keyPressed and keyReleased calls coming. The logical size is set to
	 * 240x320 rather than read from the display, and all layout math uses these two values.
	 */
	public MainCanvas(MIDlet1 midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
		gfx = getGraphics();

		// Stage -1 sends the new thread through the sound prompt and initGame first.
		stage = -1;
		new Thread(this).start();
	}

	/**
	 * Loads the map in player.mapIndex and resets everything tied to a level. Callers set
	 * cameraX/cameraY and the player tile beforehand, because world.refresh and the entry script
	 * use them. A yellow strip along the bottom of the loading screen grows by fifths as the steps
	 * finish.
	 */
	void loadLevel() {
		Image img = null;
		try {
			img = Image.createImage("/sys/loading.png");
		} catch (Exception e) {
		}
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		// The image is centred horizontally, with its centre at two fifths of the screen height.
		gfx.drawImage(img, screenWidth / 2 - img.getWidth() / 2, screenHeight
				/ 5 * 2 - img.getHeight() / 2, Graphics.TOP
				| Graphics.LEFT);

		drawOutlinedText("_Vantor\u2122_...", 5, screenHeight - 20);
		// The later progress fills reuse the current colour, so they stay yellow as long as
		// nothing between them changes it.
		gfx.setColor(253, 241, 28);
		gfx.fillRect(0, screenHeight - 4, screenWidth / 5, 4);
		flushGraphics();
		world.currentMap = player.mapIndex;
		world.loadMap();
		gfx.fillRect(0, screenHeight - 4, screenWidth / 2, 4);
		flushGraphics();
		world.refresh(cameraX, cameraY);
		gfx.fillRect(0, screenHeight - 4, screenWidth / 5 * 3, 4);
		Projectile.resetAll();
		// Clearing every pool keeps the projectiles, drops and popups of the old map from showing
		// on the new one.
		for (int i = 0; i < EFFECT_CAP; i++)
			effects[i].life = 0;
		for (int i = 0; i < PICKUP_CAP; i++)
			pickupTimer[i] = 0;
		for (int i = 0; i < POPUP_CAP; i++)
			popupTimer[i] = 0;
		gfx.fillRect(0, screenHeight - 4, screenWidth / 5 * 4, 4);
		flushGraphics();
		// loadMonsters reads world.cells, so it comes after loadMap.
		loadMonsters();
		recalculateStats();
		player.addMp(0);
		player.addHp(0);
		autoWalk = false;
		hudTimer = 0;
		moveStep = 0;
		playerFrame = 1;
		gfx.fillRect(0, screenHeight - 4, screenWidth, 4);
		flushGraphics();
		cutscene = false;
		shakeTimer = 0;
		pendingKey = 0;
		// A level loaded mid-attack leaves direction at 5 to 8. Subtracting 4 returns it to the
		// walking direction, so the walking sprite row and the DIR arrays index correctly.
		if (player.direction > 4) {
			player.direction -= 4;
		}
		// Runs the map's entry script; runScript ignores id 0.
		runScript(world.entryScripts[player.mapIndex]);
		// Reseeds every particle. Weather 1 makes them all rain streaks, weather 2 makes them
		// snowflakes of diameter 2 to 5, and any other weather keeps the types as they were. Drift
		// particleDX spans -3 to 3 and fall speed particleDY spans 2 to 6.
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			if (world.weatherTypes[player.mapIndex] == 1)
				particleType[i] = 5;
			else if (world.weatherTypes[player.mapIndex] == 2)
				particleType[i] = Math.abs(rng.nextInt()) % 4 + 2;
			particleY[i] = Math.abs(rng.nextInt()) % screenHeight;
			particleX[i] = Math.abs(rng.nextInt()) % screenWidth;
			particleDX[i] = rng.nextInt() % 4;
			particleDY[i] = Math.abs(rng.nextInt()) % 5 + 2;
		}
		try {
			// The track restarts only when it differs, so walking between maps that share a track
			// keeps the music playing. Exceptions from the player are caught, so a sound failure
			// cannot stop the load.
			if (SoundPlayer.track != world.musicTracks[player.mapIndex]) {
				SoundPlayer.track = world.musicTracks[player.mapIndex];
				if (soundOn) {
					SoundPlayer.player.stop();
					sound.play();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Waits for the given time; an interruption just ends the wait early.
	 */
	void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	/**
	 * Only the most recent key is kept; it overwrites any key still held.
	 */
	protected void keyPressed(int key) {
		pendingKey = key;
	}

	protected void keyReleased(int key) {
		// A release clears the state only if that key is still the current one, so letting go of
		// an older key leaves a newer held key active.
		if (key == pendingKey)
			pendingKey = 0;
	}

	/**
	 * Fills a monster slot with definition defIndex at tile (x, y), with full HP, facing down and
	 * the table's behaviour. The sprite sheet is shared with an earlier slot whose definition has
	 * the same sprite id; otherwise it is loaded from /npcs/<spriteId>.png into the first free
	 * npcImages entry.
	 */
	void spawnMonster(int slot, int defIndex, int x, int y) {
		boolean needImage = true;
		monsterActive[slot] = true;
		monsterX[slot] = x;
		monsterY[slot] = y;
		monsterSteps[slot] = 0;
		monsterHp[slot] = monsterTable.maxHp[defIndex];
		monsterDir[slot] = 3;
		monsterState[slot] = monsterTable.behavior[defIndex];
		// load ảnh phép
		if (defIndex == 18) {
			try {
				skillImage = Image.createImage("/magic7.png");
			} catch (Exception e) {
			}
		}

		// Only slots below this one are searched, and the -1 that marks a cleared slot never
		// matches.
		try {
			for (int k = 0; k < slot; k++) {
				if (monsterDef[k] >= 0
						&& monsterTable.spriteIds[monsterDef[k]] == monsterTable.spriteIds[defIndex]) {
					monsterImageIdx[slot] = monsterImageIdx[k];
					needImage = false;
					break;
				}
			}

			if (needImage) {
				// If all 10 entries are taken, monsterImageIdx keeps whatever index the slot held
				// before.
				for (int k = 0; k < 10; k++) {
					if (npcImages[k] == null) {
						npcImages[k] = Image.createImage("/npcs/"
								+ monsterTable.spriteIds[defIndex] + ".png");
						monsterImageIdx[slot] = k;
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		monsterDef[slot] = defIndex;

	}

	/**
	 * Rebuilds every monster for the current map. After all slots are cleared, spawn cells are
	 * taken in row-major order into the first inactive slot, so slot k holds the k-th spawn cell
	 * counted along the rows. Scripts address monsters by slot number, so moving spawn cells in a
	 * map changes which monster a script command reaches. Spawn cells beyond the 23 slots are
	 * ignored.
	 */
	void loadMonsters() {
		skillImage = null;
		for (int i = 0; i < ENEMY_CAP; i++) {
			monsterActive[i] = false;
			monsterDef[i] = -1;
			monsterSent[i] = false;
			monsterState[i] = 0;
			monsterDeathTimer[i] = 0;
		}
		// With the cache cleared, spawnMonster loads the sheets of the new map into entries 0
		// upward.
		for (int i = 0; i < 10; i++)
			npcImages[i] = null;
		monsterCount = 0;
		for (int i = 0; i < MAP_HEIGHT; i++) {
			for (int j = 0; j < MAP_WIDTH; j++)
				if (world.cells[i][j] >= 100 && world.cells[i][j] < 1000) {
					for (int k = 0; k < ENEMY_CAP; k++)
						if (!monsterActive[k]) {
							spawnMonster(k, world.cells[i][j] - 100, j, i);
							monsterCount++;
							break;
						}
				}
		}
	}

	/**
	 * Returns 1 when the tile one step from (x, y) in dir is inside the map, is not a 0 cell, is
	 * not the player's tile and is not held by an active monster; otherwise it returns 0. With dir
	 * 0, the tile (x, y) itself is tested.
	 */
	int canMoveTo(int x, int y, int dir) {
		if (y + DIR_DY[dir] < 0 || y + DIR_DY[dir] > MAP_HEIGHT - 1
				|| x + DIR_DX[dir] < 0 || x + DIR_DX[dir] > MAP_WIDTH - 1) {
			return 0;
		}
		if (world.cells[y + DIR_DY[dir]][x + DIR_DX[dir]] == 0) {
			return 0;
		}
		if (y + DIR_DY[dir] == player.tileY && x + DIR_DX[dir] == player.tileX) {
			return 0;
		}
		for (int k = 0; k < ENEMY_CAP; k++) {
			// A monster partway through a step already counts as standing on its destination: one
			// at (5, 5) stepping right blocks (6, 5), not (5, 5).
			int mx = monsterX[k], my = monsterY[k];
			if (monsterSteps[k] > 0) {
				mx += DIR_DX[monsterDir[k]];
				my += DIR_DY[monsterDir[k]];
			}
			if (monsterActive[k] && mx == x + DIR_DX[dir]
					&& my == y + DIR_DY[dir]) {
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Picks a random direction from 1 to 4 and starts a step only if that tile is open; otherwise
	 * the monster stays idle this frame and keeps its old direction.
	 */
	void moveMonsterRandom(int index) {
		int dir = Math.abs(rng.nextInt()) % 4 + 1;
		if (canMoveTo(monsterX[index], monsterY[index], dir) == 1) {
			monsterSteps[index] = 1;
			monsterDir[index] = dir;
		}
	}

	/**
	 * Turns horizontally first, so a monster off by both x and y faces left or right. On the
	 * player's own tile it keeps its direction.
	 */
	void faceTowardPlayer(int index) {
		if (monsterX[index] < player.tileX)
			monsterDir[index] = 2;
		else if (monsterX[index] > player.tileX)
			monsterDir[index] = 4;
		else if (monsterY[index] < player.tileY)
			monsterDir[index] = 3;
		else if (monsterY[index] > player.tileY)
			monsterDir[index] = 1;
	}

	/**
	 * Closes the x gap before the y gap. The monster turns toward the player even when blocked,
	 * and a blocked step is replaced by a random step attempt.
	 */
	void chasePlayer(int index) {
		if (monsterX[index] < player.tileX) {
			monsterDir[index] = 2;
			if (canMoveTo(monsterX[index], monsterY[index], 2) == 1) {
				monsterSteps[index] = 1;
			} else {
				moveMonsterRandom(index);
			}
		} else if (monsterX[index] > player.tileX) {
			monsterDir[index] = 4;
			if (canMoveTo(monsterX[index], monsterY[index], 4) == 1) {
				monsterSteps[index] = 1;
			} else {
				moveMonsterRandom(index);
			}
		} else if (monsterY[index] < player.tileY) {
			monsterDir[index] = 3;
			if (canMoveTo(monsterX[index], monsterY[index], 3) == 1) {
				monsterSteps[index] = 1;
			} else {
				moveMonsterRandom(index);
			}
		} else if (monsterY[index] > player.tileY) {
			monsterDir[index] = 1;
			if (canMoveTo(monsterX[index], monsterY[index], 1) == 1) {
				monsterSteps[index] = 1;
			} else {
				moveMonsterRandom(index);
			}
		}
	}

	/**
	 * Reuses the first pool entry whose life is 0 or below, replacing it with a new Projectile;
	 * with all 8 busy the request is dropped. target selects what updateEffects tests: 1 the
	 * player, 2 monsters, any other value nothing. radius is a hit distance in tiles, and damage
	 * is raw, before defence.
	 */
	void spawnProjectile(int x, int y, int type, double dx, double dy,
			int frame, int lifetime, int damage, int radius, int target,
			boolean piercing) {
		for (int slot = 0; slot < EFFECT_CAP; slot++) {
			if (effects[slot].life > 0)
				continue;
			effects[slot] = new Projectile(x, y, type, dx, dy, frame);
			effects[slot].life = lifetime;
			effects[slot].damage = damage;
			effects[slot].target = target;
			effects[slot].radius = radius;
			effects[slot].piercing = piercing;
			break;
		}
	}

	/**
	 * Runs the special attack from MonsterTable.specialAttack: 0 is none, 1 summons definition 24,
	 * and 2 teleports or fires depending on dist, the distance in tiles.
	 */
	void monsterAttack(int index, int attackType, double dist) {
		if (attackType == 0)
			return;
		else if (attackType == 1) {
			// A summon takes the first free slot and appears on the tile in front of the caster if
			// that tile is open; if it is not, nothing spawns.
			for (int k = 0; k < ENEMY_CAP; k++) {
				if (!monsterActive[k]) {
					if (canMoveTo(monsterX[index]
							+ DIR_DX[monsterDir[index]], monsterY[index]
							+ DIR_DY[monsterDir[index]], 0) == 1) {
						spawnMonster(k, 24, monsterX[index]
								+ DIR_DX[monsterDir[index]],
								monsterY[index] + DIR_DY[monsterDir[index]]);
						monsterCount++;
					}
					break;
				}
			}

		} else if (attackType == 2) {
			// Farther than 3 tiles away, the monster jumps next to the player, trying up, right,
			// down and left in that order, and leaves an effect where it stood.
			if (dist > 3) {
				for (int k = 1; k < 5; k++) {
					if (canMoveTo(player.tileX, player.tileY, k) == 1) {
						spawnProjectile(monsterX[index],
								monsterY[index] + 1, 5, 0, 0, 9, 5, 0, 0, 0,
								false);

						monsterX[index] = player.tileX + DIR_DX[k];
						monsterY[index] = player.tileY + DIR_DY[k];

						break;
					}
				}

			} else if (dist > 1 && dist < 3) {
				// Between 1 and 3 tiles, both exclusive, it fires a piercing bolt whose velocity
				// is a tenth of the offset to the player and which carries the monster's minimum
				// damage. At exactly 3 tiles, or at 1 tile or less, nothing happens.
				spawnProjectile(monsterX[index], monsterY[index], 3,
						(player.tileX - monsterX[index]) / 10.0,
						(player.tileY - monsterY[index]) / 10.0, 10, 20,
						monsterTable.minDamage[monsterDef[index]], 2, 1, true);
			}
		}

	}

	/**
	 * This is monster AI for one idle frame. Monsters sent by a script walk to their spot and then
	 * fire a one-shot script. The others attack, chase, or wander, each chance rolled from a
	 * single 0..100 value.
	 */
	void updateMonsterAI(int index) {
		// Euclidean distance in tiles, so a diagonal neighbour is about 1.41 away and counts as
		// beyond a melee range of 1.
		double dist = Math.sqrt((player.tileX - monsterX[index])
				* (player.tileX - monsterX[index])
				+ (player.tileY - monsterY[index])
				* (player.tileY - monsterY[index]));

		if (monsterSent[index]) {
			// A sent monster tries x toward its target, then y. A blocked axis falls through to
			// the next check, and when no step is open before it arrives, it waits.
			if (monsterX[index] < sentX[index]
					&& canMoveTo(monsterX[index], monsterY[index], 2) == 1) {
				monsterSteps[index] = 1;
				monsterDir[index] = 2;
			} else if (monsterX[index] > sentX[index]
					&& canMoveTo(monsterX[index], monsterY[index], 4) == 1) {
				monsterSteps[index] = 1;
				monsterDir[index] = 4;
			} else if (monsterY[index] > sentY[index]
					&& canMoveTo(monsterX[index], monsterY[index], 1) == 1) {
				monsterSteps[index] = 1;
				monsterDir[index] = 1;
			} else if (monsterY[index] < sentY[index]
					&& canMoveTo(monsterX[index], monsterY[index], 3) == 1) {
				monsterSteps[index] = 1;
				monsterDir[index] = 3;
			} else if (monsterX[index] == sentX[index]
					&& monsterY[index] == sentY[index] && arrivalScript[index] > 0) {
				// The arrival script runs one tick later through pendingCall. It is cleared so it
				// fires only once.
				pendingCall = arrivalScript[index];
				pendingDelay = 1;
				arrivalScript[index] = 0;
			}
		} else {
			// One roll from 0 to 100 serves every chance below, so the checks are not independent:
			// on a frame where both timers match, a roll under 30 that passes the attack test has
			// also passed the special-attack test under 40.
			int roll = Math.abs(rng.nextInt()) % 101;
			// A special attack is tried on every 16th frame with a 40 in 101 chance, for non-NPCs
			// only.
			if (frameCounter % 16 == 0 && roll < 40
					&& !monsterTable.isNpc[monsterDef[index]]) {
				monsterAttack(index, monsterTable.specialAttack[monsterDef[index]],
						dist);
			}
			// A normal attack is tried on every 9th frame with a 30 in 101 chance while the player
			// is within attackRange.
			if (frameCounter % 9 == 0 && roll < 30
					&& dist <= monsterTable.attackRange[monsterDef[index]]
					&& !monsterTable.isNpc[monsterDef[index]]) {
				faceTowardPlayer(index);
				// Damage is uniform in [minDamage, maxDamage] less the player's defence: min 5,
				// max 8 and defence 3 give 2 to 5.
				int dmg = Math.abs(rng.nextInt())
						% (monsterTable.maxDamage[monsterDef[index]] - monsterTable.minDamage[monsterDef[index]] + 1)
						+ monsterTable.minDamage[monsterDef[index]] - player.defense;

				// Ranged attackers add the defence back, so the bolt carries the raw roll;
				// updateEffects subtracts defence when it lands.
				if (monsterTable.attackRange[monsterDef[index]] > 1)
					spawnProjectile(monsterX[index], monsterY[index] + 1,
							monsterTable.projectileType[monsterDef[index]],
							(player.tileX - monsterX[index]) / 10.0,
							(player.tileY - monsterY[index]) / 10.0,
							monsterTable.projectileFrame[monsterDef[index]],
							monsterTable.projectileLife[monsterDef[index]], dmg
									+ player.defense,
							monsterTable.projectileRadius[monsterDef[index]], 1, false);
				else {
					// The dodge chance is about dodgeRate + agility / 20 percent: dodgeRate 10 and
					// agility 40 give roughly 12 in 101.
					if (Math.abs(rng.nextInt() % 101) < player.dodgeRate + player.agility
							/ 20) {
						dmg = 0;
					}
					// A dodge, or a hit fully absorbed by defence, shows a miss popup and ends
					// this monster's turn.
					if (dmg <= 0) {
						addPopup(5, 0, player.tileX, player.tileY - 1, 0);
						return;
					}
					player.addHp(-dmg);
					addPopup(0, dmg, player.tileX, player.tileY - 1, 2);
					spawnProjectile(player.tileX, player.tileY, 3, 0, 0, 2, 3,
							0, 0, 0, false);
					startShake(6);
				}
			} else {
				// Out of sight, a monster in a non-zero state idles on rolls 0 to 89. On 90 to 94
				// it takes a random step. On 95 to 100 it keeps walking its current way when that
				// tile is open, and takes a random step otherwise.
				if (dist > monsterTable.sightRange[monsterDef[index]]
						&& monsterState[index] != 0) {
					if (roll < 90)
						return;
					if (roll > 94
							&& canMoveTo(monsterX[index], monsterY[index],
									monsterDir[index]) == 1) {
						monsterSteps[index] = 1;
					} else {
						moveMonsterRandom(index);
					}
				} else if (monsterState[index] == 1
						&& dist > monsterTable.attackRange[monsterDef[index]]
						&& !monsterTable.isNpc[monsterDef[index]]) {
					// Hostile chasers idle on rolls under 20; otherwise they chase until exactly
					// adjacent and then face the player.
					if (roll < 20)
						return;
					if (dist > 1.0)
						chasePlayer(index);
					else if (dist == 1.0) {
						faceTowardPlayer(index);
					}
				} else if (monsterState[index] == 2
						&& monsterTable.isNpc[monsterDef[index]]) {
					// NPC followers in state 2 stop within 2 tiles and face the player at exactly
					// 1 tile. Any other pairing of state and NPC flag, and state 0, leaves the
					// monster where it is.
					if (roll < 20)
						return;
					if (dist > 2.0)
						chasePlayer(index);
					else if (dist == 1.0) {
						faceTowardPlayer(index);
					}
				}
			}
		}
	}

	/**
	 * This only acts on a monster still active whose HP has reached 0 or below, so callers can
	 * run it after every hit and a monster dies once. It gives EXP, rolls a drop, starts the
	 * 25-frame death blink, and may run the death script.
	 */
	void killMonster(int index) {
		if (monsterHp[index] > 0 || !monsterActive[index])
			return;
		// EXP goes straight into player.exp; checkGameState turns it into levels.
		player.exp += monsterTable.expReward[monsterDef[index]] * player.expMultiplier;
		addPopup(1, monsterTable.expReward[monsterDef[index]] * player.expMultiplier,
				player.tileX, player.tileY - 1, 0);

		// The roll is 0 to 17, with 0 drawn about half as often. 0 to 4 drops an item, 5 to 10
		// drops gold, and 11 to 17 drops nothing. variant is the upgrade level, 0 to 3, given to
		// an item drop. Gold is (definition + 1) * expReward / level / 2 in integer steps:
		// definition 2, reward 10 and level 3 give 3 * 10 / 3 / 2 = 5 coins.
		int roll = Math.abs(rng.nextInt() % 18);
		int variant = Math.abs(rng.nextInt() % 4);
		if (roll < 5) {
			// About 1 in 20 item drops give item 12 instead of a table entry; otherwise the roll
			// picks column 0 to 4 of the monster's drop table.
			if (Math.abs(rng.nextInt() % 100) <= 4) {
				addPickup(1, 12, 0, 0, monsterX[index], monsterY[index]);
			} else {
				// Consumables (slot type 0) never carry an upgrade variant.
				if (monsterTable.dropTable[monsterDef[index]][roll] != 0
						&& itemTable.slotType[monsterTable.dropTable[monsterDef[index]][roll]] == 0)
					variant = 0;

				addPickup(1, monsterTable.dropTable[monsterDef[index]][roll],
						variant, 0, monsterX[index], monsterY[index]);
			}
		}

		else if (roll > 4 && roll < 11)

			addPickup(0, (monsterDef[index] + 1)
					* monsterTable.expReward[monsterDef[index]] / player.level / 2,
					0, 0, monsterX[index], monsterY[index]);
		// The slot stops acting at once but keeps monsterDef and its position, so renderFrame can
		// blink the body for monsterDeathTimer frames. Setting hudTimer to 0 hides the target bar.
		monsterActive[index] = false;
		monsterCount--;
		hudTimer = 0;
		monsterDeathTimer[index] = 25;

		// Kill quests (type 1) count kills of the quest's target definition.
		if (player.questType == 1 && player.questTarget == monsterDef[index]) {
			player.questProgress++;
		}
		if (monsterTable.deathScript[monsterDef[index]] > 0)
			runScript(monsterTable.deathScript[monsterDef[index]]);
	}

	/**
	 * Damage is uniform in [minAttack, maxAttack - 1] less the monster's defence: attack 10 to 14
	 * against defence 3 gives 7 to 10.
	 */
	void meleeHit(int index) {
		// The player's melee hits only land mid-attack (direction above 4). They land on step 2 of
		// the animation, on the tile the player faces.
		if (player.direction < 5)
			return;
		if (moveStep == 2
				&& player.tileX + DIR_DX[player.direction - 4] == monsterX[index]
				&& player.tileY + DIR_DY[player.direction - 4] == monsterY[index]) {
			int dmg = Math.abs(rng.nextInt())
					% (player.maxAttack - player.minAttack) + player.minAttack
					- monsterTable.defense[monsterDef[index]];
			if (dmg <= 0) {

				addPopup(5, 0, monsterX[index], monsterY[index] - 1, 0);
				return;
			}
			monsterHp[index] -= dmg;
			addPopup(0, dmg, monsterX[index], monsterY[index] - 1, 1);
			// The target's HP bar then shows in the HUD for 100 frames.
			targetIndex = index;
			hudTimer = 100;
			// killMonster checks HP itself, so calling it after every hit is safe. It only acts
			// when HP is at 0 or below and the monster is not dead already.
			killMonster(index);
			// A short hit flash over the monster, with no target, so it deals no damage.
			spawnProjectile(monsterX[index], monsterY[index], 3, 0, 0, 1,
					3, 0, 0, 0, false);
		}
	}

	/**
	 * Runs one monster for one frame: interaction or hit checks first, then AI when idle, then the
	 * step animation. A step takes four frames of 4 px, one 16 px tile, and the tile position
	 * changes only when the fourth frame ends.
	 */
	void updateMonster(int index) {
		if (monsterTable.isNpc[monsterDef[index]]) {
			// Talking needs the player standing still, facing the NPC's tile and holding fire or
			// 5. The talk script is queued through pendingCall, which gameTick runs at its next
			// start, and the tile above the NPC is kept as the speaker spot for script command 3.
			if (moveStep == 0
					&& player.tileX + DIR_DX[player.direction] == monsterX[index]
					&& player.tileY + DIR_DY[player.direction] == monsterY[index]
					&& (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5)) {
				pendingCall = monsterTable.talkScript[monsterDef[index]];
				faceTowardPlayer(index);
				lastTargetX = monsterX[index];
				lastTargetY = monsterY[index] - 1;
			}

		} else {
			// Hostile monsters take the player's melee and projectile hits before they move.
			meleeHit(index);
			updateEffects(1, index);
		}
		// AI may start a step here, and the block below draws it at once, so a step begun this
		// frame shows 4 px of offset immediately.
		if (monsterSteps[index] == 0) {
			monsterDrawX[index] = 0;
			monsterDrawY[index] = 0;
			monsterFrame[index] = 1;
			updateMonsterAI(index);
		}
		if (monsterSteps[index] > 0) {
			monsterFrame[index] = monsterSteps[index] - 1;
			monsterDrawX[index] = DIR_DX[monsterDir[index]] * monsterSteps[index]
					* 4;
			monsterDrawY[index] = DIR_DY[monsterDir[index]] * monsterSteps[index]
					* 4;
			// At step 4 the tile advances and the offset resets: stepping right from x 5 shows
			// offsets 4, 8 and 12, and on the fourth frame the monster stands on x 6 with offset
			// 0.
			if (monsterSteps[index] == 4) {
				monsterSteps[index] = 0;
				monsterX[index] += DIR_DX[monsterDir[index]];
				monsterY[index] += DIR_DY[monsterDir[index]];
				monsterDrawX[index] = 0;
				monsterDrawY[index] = 0;
				monsterFrame[index] = 1;
			} else
				monsterSteps[index]++;
		} else
			monsterFrame[index] = 1;
	}

	/**
	 * Takes the first slot whose timer has run out; with all 7 busy the popup is dropped. type
	 * chooses the text in renderFrame: 0 a number in digit set arg, 1 EXP, 2 gold, 3 level up, 4
	 * the name of item value, 5 miss.
	 */
	void addPopup(int type, int value, int x, int y, int arg) {
		for (int slot = 0; slot < POPUP_CAP; slot++) {
			if (popupTimer[slot] > 0)
				continue;
			popupTimer[slot] = 32;
			popupX[slot] = x;
			popupY[slot] = y;
			popupValue[slot] = value;
			popupArg[slot] = arg;
			popupType[slot] = type;
			break;
		}
	}

	/**
	 * renderFrame adds shakeTimer * shakeSign to the saved base each frame, flipping the sign and
	 * counting down. Six frames give offsets like +6, -5, +4, -3, +2, -1, after which scrollY
	 * returns to 0.
	 */
	void startShake(int frames) {
		shakeTimer = frames;
		shakeBaseY = scrollY;
	}

	/**
	 * Places a drop on the map for 300 frames in the first free slot; renderFrame collects it when
	 * the player stands on its tile.
	 */
	void addPickup(int type, int value, int upgrade, int element, int x, int y) {
		boolean placed = false;
		for (int k = 0; k < PICKUP_CAP; k++) {
			if (pickupTimer[k] > 0)
				continue;
			pickupType[k] = type;
			pickupTimer[k] = 300;
			pickupX[k] = x;
			pickupY[k] = y;

			pickupValue[k] = value;
			pickupUpgrade[k] = upgrade;
			pickupElement[k] = element;
			placed = true;
			break;
		}
		if (placed)
			return;
		// mọi ô đều đầy: thay ô có thời gian còn lại ít nhất
		int slot = 0;
		// 1000 is above the 300-frame lifetime, so slot 0 always wins the first comparison.
		int bestTime = 1000;
		for (int j = 0; j < PICKUP_CAP; j++) {
			if (pickupTimer[j] < bestTime) {
				slot = j;
				bestTime = pickupTimer[j];
			}
		}

		pickupType[slot] = type;
		pickupTimer[slot] = 300;
		pickupX[slot] = x;
		pickupY[slot] = y;
		pickupValue[slot] = value;
		pickupUpgrade[slot] = upgrade;
		pickupElement[slot] = element;
	}

	/**
	 * Mode 0 checks hostile projectiles (target 1) against the player. Mode 1 checks player
	 * projectiles (target 2) against monster `index`. Non-piercing projectiles die on wall
	 * cells.
	 */
	void updateEffects(int mode, int index) {
		for (int k = 0; k < EFFECT_CAP; k++) {
			if (effects[k].life != 0) {
				// The tile tested is the projectile's tile, plus its offset divided by 16 and
				// truncated, plus half its size in tiles, one row up: a 32x32 projectile at tile
				// (4, 6) with offset (20, 0) tests (6, 6).
				int tx = effects[k].tileX + (int) (effects[k].offsetX / 16.0)
						+ effects[k].width / 16 / 2,
						ty = effects[k].tileY
								+ (int) (effects[k].offsetY / 16.0)
								+ effects[k].height / 16 / 2 - 1;

				// Bounds are checked before indexing, so a projectile off the map skips the wall
				// test. Piercing projectiles pass through 0 cells.
				if (!effects[k].piercing && tx > -1 && ty > -1 && tx < MAP_WIDTH
						&& ty < MAP_HEIGHT
						&& world.cells[ty][tx] == 0) {
					effects[k].life = 0;
					continue;
				}

				if (mode == 0) {
					// A hostile projectile is used up by any hit or miss on the player, piercing
					// or not.
					if (effects[k].target == 1) {
						if (Math.sqrt((player.tileX - tx)
								* (player.tileX - tx)
								+ (player.tileY - ty)
								* (player.tileY - ty)) <= effects[k].radius) {
							int dmg = effects[k].damage - player.defense;
							// Same dodge roll as melee: about dodgeRate + agility / 20 percent.
							if (Math.abs(rng.nextInt() % 101) < player.dodgeRate
									+ player.agility / 20) {
								dmg = 0;
							}
							if (dmg <= 0) {
								addPopup(5, 0, player.tileX, player.tileY - 1,
										0);

								effects[k].life = 0;
							} else {

								player.addHp(-dmg);
								addPopup(0, dmg, player.tileX, player.tileY - 1,
										2);
								spawnProjectile(player.tileX, player.tileY, 3,
										0, 0, 2, 3, 0, 0, 0, false);
								startShake(6);
								effects[k].life = 0;
							}
						}
					}
				} else if (mode == 1 && effects[k].target == 2) {
					// Player projectiles use the same radius test against the monster's tile. A
					// piercing one stays alive and may hit again on each later frame it overlaps.
					if (Math.sqrt((monsterX[index] - tx)
							* (monsterX[index] - tx)
							+ (monsterY[index] - ty)
							* (monsterY[index] - ty)) <= effects[k].radius) {
						int dmg = effects[k].damage
								- monsterTable.defense[monsterDef[index]];

						// When defence absorbs the hit the method returns, so no other projectile
						// is tested against this monster this frame.
						if (dmg <= 0) {

							addPopup(5, 0, monsterX[index],
									monsterY[index] - 1, 0);

							if (!effects[k].piercing)
								effects[k].life = 0;
							return;
						}
						monsterHp[index] -= dmg;

						addPopup(0, dmg, monsterX[index],
								monsterY[index] - 1, 1);

						targetIndex = index;
						hudTimer = 100;
						killMonster(index);

						spawnProjectile(monsterX[index], monsterY[index],
								3, 0, 0, 1, 3, 0, 0, 0, false);

						if (!effects[k].piercing)
							effects[k].life = 0;
					}
				}
			}
		}
	}

	/**
	 * Advances the player's animation by one frame. Walking (direction 1 to 4) slides the view
	 * opposite to the move by 4 px per step and commits the move to the camera at step 4.
	 * Attacking (direction 5 to 8) plays frames from the attack strip and then restores the
	 * walking direction.
	 */
	void updatePlayerMove() {
		if (moveStep > 0 && player.direction < 5) {
			playerFrame = moveStep - 1;
			// The world scrolls, not the player sprite: stepping right gives scrollX -4, -8 and
			// -12, and the fourth frame moves cameraX one tile and resets the offset.
			scrollX = DIR_DX[player.direction] * moveStep * 4 * -1;
			scrollY = DIR_DY[player.direction] * moveStep * 4 * -1;
			if (moveStep == 4) {
				moveStep = 0;
				cameraX += DIR_DX[player.direction];
				cameraY += DIR_DY[player.direction];
				// The player tile is re-derived from the new camera position.
				player.tileX = cameraX + screenWidth / 16 / 2;
				player.tileY = cameraY + screenHeight / 16 / 2;
				world.scroll(cameraX, cameraY, player.direction);
				scrollX = 0;
				scrollY = 0;
				playerFrame = 1;
			} else
				moveStep++;
		} else if (moveStep > 0 && player.direction > 4) {
			// Each attack direction owns five frames of the strip, so direction 6 uses frames 5 to
			// 9. Steps 1 to 5 show them, and the sixth call ends the attack.
			playerFrame = moveStep - 1 + (player.direction - 5) * 5;

			if (moveStep > 5) {
				moveStep = 0;
				player.direction -= 4;
				playerFrame = 1;
			} else
				moveStep++;
		} else if (moveStep == 0)
			playerFrame = 1;

	}

	/**
	 * Draws and advances the particles for the map's weather: 1 is rain, 2 is snow, and other
	 * values draw nothing.
	 */
	void drawWeather() {
		if (world.weatherTypes[player.mapIndex] == 1) {
			for (int k = 0; k < PARTICLE_COUNT; k++) {
				// A streak falls 15 px per frame. On a roll of 96 to 99 it turns into a splash
				// where it is, and once below the screen it is marked for respawn.
				int roll = Math.abs(rng.nextInt()) % 100;
				if (particleType[k] == 5) {
					gfx.setColor(0xCCCCCC);
					gfx.drawLine(particleX[k], particleY[k], particleX[k],
							particleY[k] + 20);
					particleY[k] += 15;
					if (roll > 95)
						particleType[k] = 4;
					if (particleY[k] > screenHeight)
						particleType[k] = 0;
				} else if (particleType[k] < 5 && particleType[k] > 0) {
					// Splash phases 4 down to 1 draw an ellipse whose width grows by 3 px per
					// phase, (4 - type) * 3, that is 0, 3, 6 and 9 px. After phase 1 the particle
					// becomes a new streak above the screen.
					gfx.setColor(255, 255, 255);
					gfx.drawArc(particleX[k] - (4 - particleType[k]) * 3 / 2,
							particleY[k] - ((4 - particleType[k]) * 3 - 3) / 2,
							(4 - particleType[k]) * 3,
							(4 - particleType[k]) * 3 - 3, 0, 360);
					particleType[k]--;
					if (particleType[k] == 0) {
						particleType[k] = 5;
						particleY[k] = -10;
						particleX[k] = Math.abs(rng.nextInt()) % screenWidth;
					}
				} else if (particleType[k] == 0) {
					particleType[k] = 5;
					particleY[k] = -10;
					particleX[k] = Math.abs(rng.nextInt()) % screenWidth;
				}
			}
		} else if (world.weatherTypes[player.mapIndex] == 2) {
			gfx.setColor(0xFFFFFF);
			for (int k = 0; k < PARTICLE_COUNT; k++)
				if (particleType[k] > 0) {
					// Flakes drift by their own dx and dy, and they vanish when they leave the
					// screen or on a roll under 2 of 0 to 179, about 1 in 90 per frame.
					int roll = Math.abs(rng.nextInt()) % 180;
					particleX[k] += particleDX[k];
					particleY[k] += particleDY[k];
					gfx.fillArc(particleX[k], particleY[k], particleType[k],
							particleType[k], 0, 360);
					if (particleY[k] > screenHeight || particleX[k] > screenWidth
							|| particleX[k] < 0 || roll < 2)
						particleType[k] = 0;
				} else if (particleType[k] == 0) {
					// A respawned flake starts just above the top edge with a new size, drift and
					// speed.
					particleType[k] = Math.abs(rng.nextInt()) % 4 + 2;
					particleY[k] = -particleType[k];
					particleX[k] = Math.abs(rng.nextInt())
							% screenWidth - particleType[k];
					particleDX[k] = rng.nextInt() % 4;
					particleDY[k] = Math.abs(rng.nextInt()) % 5 + 2;
				}
		}
	}

	/**
	 * Advances and draws one world frame: shake, player animation, map, drops, monsters, player,
	 * effects, overlay, popups and weather. Monster AI and hit checks run here through
	 * updateMonster, so any loop that calls renderFrame, such as dialogs and harvesting, keeps
	 * monsters moving and attacking. Each monster is drawn in two 16 px halves, the bottom before
	 * the player and the top after, so a monster's upper body covers the player.
	 */
	void renderFrame() {
		// The shake overrides scrollY for its frames and sets it back to 0 at the end.
		if (shakeTimer > 0) {
			scrollY = shakeBaseY;
			scrollY += shakeTimer * shakeSign;
			shakeTimer--;
			shakeSign *= -1;
			if (shakeTimer == 0)
				scrollY = 0;
		}
		updatePlayerMove();
		world.draw(gfx, cameraX, cameraY, scrollX, scrollY, frameCounter);
		for (int k = 0; k < PICKUP_CAP; k++) {
			if (pickupTimer[k] > 0) {
				// Drops age by one per drawn frame. Their icons sit in throwImg, 12 px per pickup
				// type.
				pickupTimer[k] -= 1;
				gfx.drawRegion(throwImg, 0, 12 * pickupType[k], 14, 12, 0,
						(pickupX[k] - cameraX) * 16 + scrollX + 5,
						(pickupY[k] - cameraY) * 16 + scrollY + 5, 20);
				// Collection needs only a tile match; gold is added directly.
				if (player.tileX == pickupX[k] && player.tileY == pickupY[k]) {
					if (pickupType[k] == 0) {
						player.gold += pickupValue[k];
						addPopup(2, pickupValue[k], pickupX[k], pickupY[k] - 1, 0);
					} else {
						player.addItem(pickupValue[k], pickupUpgrade[k],
								pickupElement[k], 1);
						addPopup(4, pickupValue[k], pickupX[k], pickupY[k] - 1, 0);
					}
					pickupTimer[k] = 0;
				}

			}
		}
		for (int k = 0; k < ENEMY_CAP; k++) {
			if (monsterActive[k]) {
				updateMonster(k);
				// Definition 18 gets an extra 3-frame effect drawn over it, advancing every 2
				// frames.
				if (monsterDef[k] == 18)
					gfx.drawRegion(skillImage, (frameCounter / 2) % 3 * 24, 0,
							24, 29, 0, (monsterX[k] - cameraX) * 16 + scrollX
									+ monsterDrawX[k],
							(monsterY[k] - cameraY - 1) * 16 + monsterDrawY[k]
									+ scrollY + 3, 20);
				// Bottom half: source row (direction - 1) * 32 + 16, 16 px tall, drawn on the
				// monster's tile.
				gfx.drawRegion(npcImages[monsterImageIdx[k]], monsterFrame[k]
						* 24, (monsterDir[k] - 1) * 32 + 16, 24, 16, 0,
						(monsterX[k] - cameraX) * 16 + monsterDrawX[k] + scrollX,
						(monsterY[k] - cameraY) * 16 + monsterDrawY[k]
								+ scrollY, 20);
			} else if (monsterDeathTimer[k] > 0) {
				monsterDeathTimer[k]--;
				// Dead monsters blink for their remaining death frames: drawn 2 frames out of 4 in
				// the full 32 px still pose.
				if (frameCounter % 4 < 2)
					gfx.drawRegion(npcImages[monsterImageIdx[k]], 24,
							(monsterDir[k] - 1) * 32, 24, 32, 0,
							(monsterX[k] - cameraX) * 16 + scrollX,
							(monsterY[k] - cameraY) * 16 + scrollY - 16, 20);
			}
		}
		// Walking frames are 24x32, with playerFrame picking the column. Attack frames are 48x35
		// stacked vertically and shifted by ATTACK_OFFSET for the facing.
		if (player.direction < 5)
			gfx.drawRegion(playerSprite, playerFrame * 24, (player.direction - 1) * 32,
					24, 32, 0, (player.tileX - cameraX) * 16 - 4,
					(player.tileY - cameraY - 1) * 16, 20);
		else
			gfx.drawRegion(playerAttackImg, 0, playerFrame * 35, 48, 35, 0,
					(player.tileX - cameraX) * 16 - 16
							+ ATTACK_OFFSET_X[player.direction - 4],
					(player.tileY - cameraY - 1) * 16 - 11
							+ ATTACK_OFFSET_Y[player.direction - 4], 20);
		for (int k = 0; k < ENEMY_CAP; k++) {
			// Top half, drawn 16 px higher and after the player.
			if (monsterActive[k])
				gfx.drawRegion(npcImages[monsterImageIdx[k]], monsterFrame[k]
						* 24, (monsterDir[k] - 1) * 32, 24, 16, 0,
						(monsterX[k] - cameraX) * 16 + monsterDrawX[k] + scrollX,
						(monsterY[k] - cameraY) * 16 + monsterDrawY[k]
								+ scrollY - 16, 20);
		}

		for (int k = 0; k < EFFECT_CAP; k++) {
			if (effects[k].life > 0)
				effects[k].draw(gfx, frameCounter, cameraX, cameraY,
						scrollX, scrollY);
		}
		world.drawOverlay(gfx, cameraX, cameraY, scrollX, scrollY,
				frameCounter);

		for (int k = 0; k < POPUP_CAP; k++) {
			if (popupTimer[k] > 0) {
				// Popups rise two pixels per frame. Type 3 adds one back, so a level-up rises at
				// half speed and lasts 32 frames instead of 16.
				popupTimer[k] -= 2;
				switch (popupType[k]) {

				case 0:
					// The number is centred on the tile: a 3-digit value starts 12 - 3 * 4 = 0 px
					// from the tile's left edge.
					drawNumber((popupX[k] - cameraX) * 16 + 12
							- digitCount(popupValue[k]) * 4 + scrollX,
							(popupY[k] - cameraY) * 16 + popupTimer[k]
									+ scrollY, popupValue[k], popupArg[k]);
					break;
				case 1:
					drawColoredText("EXP+",
							(popupX[k] - cameraX) * 16 + scrollX,
							(popupY[k] - cameraY) * 16 + popupTimer[k]
									+ scrollY, 0x660099, 0xFFFFFF);
					drawColoredText(String.valueOf(popupValue[k]),
							(popupX[k] - cameraX) * 16 + textWidth("EXP+")
									+ scrollX, (popupY[k] - cameraY) * 16
									+ popupTimer[k] + scrollY, 0x660099,
							0xFFFFFF);
					break;
				case 2:
					drawColoredText("Ti\u1ec1n+",
							(popupX[k] - cameraX) * 16 + scrollX,
							(popupY[k] - cameraY) * 16 + popupTimer[k]
									+ scrollY, 0xFF9933, 0x000000);
					drawColoredText(String.valueOf(popupValue[k]),
							(popupX[k] - cameraX) * 16 + textWidth("Ti\u1ec1n+")
									+ scrollX, (popupY[k] - cameraY) * 16
									+ popupTimer[k] + scrollY, 0xFF9933,
							0x000000);
					break;
				case 3:
					drawColoredText("L\u00ean C\u00e2\u0301p!",
							(popupX[k] - cameraX) * 16 + scrollX,
							(popupY[k] - cameraY) * 16 + popupTimer[k]
									+ scrollY, 0xFFFF00, 0x000000);
					popupTimer[k]++;
					break;
				case 4:
					drawColoredText("Nh\u1eadn", (popupX[k] - cameraX) * 16
							+ scrollX, (popupY[k] - cameraY) * 16
							+ popupTimer[k] + scrollY, 0x339966,
							0xFFFFFF);
					drawColoredText(itemTable.names[popupValue[k]],
							(popupX[k] - cameraX) * 16 + textWidth("Nh\u1eadn")
									+ scrollX, (popupY[k] - cameraY) * 16
									+ popupTimer[k] + scrollY, 0x339966,
							0xFFFFFF);
					break;
				case 5:
					drawColoredText("miss", (popupX[k] - cameraX) * 16
							+ scrollX, (popupY[k] - cameraY) * 16
							+ popupTimer[k] + scrollY, 0x666699,
							0xFFFFFF);
					break;
				}
			}
		}
		// Weather is drawn only while vibrateOn is true.
		if (vibrateOn) {
			drawWeather();
		}
	}

	/**
	 * Draws the HUD over the frame: HP and MP bars, the three skill slots for *, 0 and #, the bar
	 * of the last monster hit, an FPS readout and, during a kill quest, its counter.
	 */
	void drawHud() {
		gfx.drawImage(hudBarFrame, 4, 4, 20);
		// Bar widths go through a percentage: hp 45 of 60 gives 4500 / 60 = 75, then 75 * 87 / 100
		// = 65 of 87 px. The MP bar is 74 px long.
		gfx.drawRegion(hpBar, 0, 0, player.hp * 100 / player.maxHp * 87 / 100, 6,
				0, 38, 12, 20);
		gfx.drawRegion(mpBar, 0, 0, player.mp * 100 / player.maxMp * 74 / 100, 2,
				0, 38, 27, 20);
		gfx.drawImage(skillBarImg, screenWidth / 2 - 30, screenHeight - 21, 20);
		gfx.drawImage(skillBarImg, screenWidth / 2 - 10, screenHeight - 21, 20);
		gfx.drawImage(skillBarImg, screenWidth / 2 + 10, screenHeight - 21, 20);

		// Skill icons are 12 px rows in skillsImg, indexed by skill id - 1; an empty slot (0)
		// draws no icon.
		if (player.skills[player.starSkill] > 0)
			gfx.drawRegion(skillsImg, 0, player.skills[player.starSkill] * 12 - 12, 12, 12, 0,
					screenWidth / 2 - 28, screenHeight - 19, 20);
		if (player.skills[player.zeroSkill] > 0)
			gfx.drawRegion(skillsImg, 0, player.skills[player.zeroSkill] * 12 - 12, 12, 12, 0,
					screenWidth / 2 - 8, screenHeight - 19, 20);
		if (player.skills[player.poundSkill] > 0)
			gfx.drawRegion(skillsImg, 0, player.skills[player.poundSkill] * 12 - 12, 12, 12, 0,
					screenWidth / 2 + 12, screenHeight - 19, 20);

		gfx.drawRegion(signIcons, 0, 0, 7, 9, 0, screenWidth / 2 - 30,
				screenHeight - 21, 20);
		gfx.drawRegion(signIcons, 7, 0, 7, 9, 0, screenWidth / 2 - 10,
				screenHeight - 21, 20);
		gfx.drawRegion(signIcons, 13, 0, 8, 9, 0, screenWidth / 2 + 10,
				screenHeight - 21, 20);

		// The target bar fills 1 px per percent of HP within a 100 px frame, and it disappears
		// once drawHud has counted hudTimer down, one per call.
		if (hudTimer > 0) {
			gfx.setColor(0, 0, 0);
			gfx.drawRect((screenWidth - 102) / 2, screenHeight / 5 * 4, 102, 8);
			gfx.setColor(255, 0, 0);
			gfx.fillRect(
					(screenWidth - 102) / 2 + 1,
					screenHeight / 5 * 4 + 1,
					monsterHp[targetIndex]
							* 100
							/ monsterTable.maxHp[monsterDef[targetIndex]]
							* 100 / 100, 7);
			drawOutlinedText(
					monsterTable.names[monsterDef[targetIndex]],
					(screenWidth - 102)
							/ 2
							+ (100 - gfx.getFont().stringWidth(
									monsterTable.names[monsterDef[targetIndex]])) / 2,
					screenHeight / 5 * 4 - 4);
			hudTimer--;
		}
		drawOutlinedText("FPS: " + String.valueOf(fps), 0, 32);
		if (player.questType == 1) {
			StringBuffer sb = new StringBuffer("Nhi\u00ea\u0323m vu\u0323\uff1a");
			sb.append(player.questProgress).append("/").append(player.questGoal);
			drawColoredText(sb.toString(), 5, 35, 0xFF0033, 0xFFFFFF);
		}
	}

	/**
	 * Quest type 0 has no goal and always passes. Type 1 compares the kill count and type 2 the
	 * number of item questTarget in the bag; any other type fails.
	 */
	boolean questGoalMet() {
		if (player.questType == 0)
			return true;
		else if (player.questType == 1) {
			if (player.questProgress >= player.questGoal)
				return true;
		} else if (player.questType == 2) {
			if (player.countItem(player.questTarget) >= player.questGoal)
				return true;
		}
		return false;
	}

	/**
	 * Resets the character but keeps skill slots 2 to 9, raises the rebirth count, and grants 30
	 * stat points per rebirth so far. After the reset, each armour slot and the weapon are added
	 * to the bag and unequipped, and stats are recalculated. The player then gets one to three of
	 * each item whose rebirth threshold is reached, plus five of item 12.
	 */
	void rebirth() {
		int[] savedSkills = new int[SKILL_SLOTS];
		for (int i = WEAPON_SLOTS - 1; i < SKILL_SLOTS; i++)
			savedSkills[i] = player.skills[i];
		player.reset();
		player.rebirths++;
		player.statPoints = player.rebirths * 30;
		for (int i = 0; i < 4; i++) {
			player.addItem(player.armor[i], player.armorUpgrade[i], player.armorElement[i], 1);
			player.unequip(player.armor[i], player.armorUpgrade[i], player.armorElement[i]);
		}
		player.addItem(player.weapon, player.weaponUpgrade, player.weaponElement, 1);
		player.unequip(player.weapon, player.weaponUpgrade, player.weaponElement);
		recalculateStats();
		// Restoring after recalculateStats puts the saved skills back over whatever reset left in
		// those slots.
		for (int i = WEAPON_SLOTS - 1; i < SKILL_SLOTS; i++)
			player.skills[i] = savedSkills[i];

		// The same count, 1 to 3, applies to every threshold item: after 3 rebirths, items 36, 41
		// and 46 each come count times.
		int count = Math.abs(rng.nextInt() % 3) + 1;
		if (player.rebirths >= 1)
			player.addItem(36, 0, 0, count);
		if (player.rebirths >= 2)
			player.addItem(41, 0, 0, count);
		if (player.rebirths >= 3)
			player.addItem(46, 0, 0, count);
		if (player.rebirths >= 4)
			player.addItem(52, 0, 0, count);
		if (player.rebirths >= 5)
			player.addItem(29, 0, 0, count);

		player.addItem( 12, 0, 0, 5);
	}

	/**
	 * Runs the script command with the given id. cmd[0] selects the action and cmd[1] to cmd[4]
	 * are its arguments. cmd[5] names a follow-up script run at the end; some actions rewrite or
	 * clear it first, and actions that return early skip it. Branches recurse, so a chain runs
	 * depth-first on this thread, and any blocking screen inside it pauses the game.
	 */
	void runScript(int id) {
		if (id == 0)
			return;
		short[] cmd = scriptRunner.getCommand(id);
		switch (cmd[0]) {

		case 1:
			// A closed map (mapOpen 0) turns the player around, starts a step back and shows
			// dialog text id -1, returning without chaining. Direction 3 becomes 5 % 4 = 1 and
			// direction 4 becomes 2.
			if (player.mapOpen[cmd[1]] == 0) {

				player.direction += 2;
				if (player.direction > 4)
					player.direction = player.direction % 4;
				moveStep = 1;
				spawnProjectile(player.tileX + DIR_DX[player.direction],
						player.tileY - 1, 1, 0, 0, 6, 5, 0, 0, 0, true);
				showDialogText(-1);
				return;
			}

			player.mapIndex = cmd[1];
			world.currentMap = cmd[1];
			// The camera is placed so the player lands on tile (cmd[2], cmd[3]) before loadLevel
			// runs.
			cameraX = cmd[2] - screenWidth / 16 / 2;
			cameraY = cmd[3] - screenHeight / 16 / 2;
			player.tileX = cameraX + screenWidth / 16 / 2;
			player.tileY = cameraY + screenHeight / 16 / 2;
			loadLevel();
			break;

		case 3:

			// Dialog command. cmd[1] is the text id. cmd[2] is the speaker marker: -1 the player,
			// a value above 0 a monster slot, -2 the NPC talked to last. cmd[3] is a facing for
			// the player. cmd[4] == 1 requires fire or 5 to be held; without that key the chain is
			// cancelled and no text is shown.
			if (cmd[4] == 1 && pendingKey != KEY_FIRE
					&& pendingKey != KEY_NUM5) {
				cmd[5] = 0;
				break;
			}
			if (cmd[2] == -1)
				spawnProjectile(player.tileX, player.tileY - 1, 1, 0, 0, 6,
						12, 0, 0, 0, true);
			else if (cmd[2] > 0)
				spawnProjectile(monsterX[cmd[2]], monsterY[cmd[2]] - 1, 1, 0, 0,
						6, 12, 0, 0, 0, true);
			else if (cmd[2] == -2)
				spawnProjectile(lastTargetX, lastTargetY, 1, 0, 0, 6, 12, 0, 0,
						0, true);
			if (cmd[3] > 0 && cmd[2] == -1)
				player.direction = cmd[3];
			showDialogText(cmd[1]);
			break;
		// Reward command. cmd[1] of -1 gives gold and -2 gives EXP, both of amount cmd[2]. Any
		// other value gives cmd[2] of item cmd[1] with upgrade cmd[3] and element cmd[4]. Each
		// reward shows a blocking message.
		case 4:
			if (cmd[1] == -1) {
				player.gold += cmd[2];
				showMessage("Nh\u00e2\u0323n va\u0300ng:" + String.valueOf(cmd[2]), screenWidth
						/ 2 - textWidth("Nh\u00e2\u0323n va\u0300ng:") / 2, screenHeight / 2 - 26);
			} else if (cmd[1] == -2) {
				player.exp += cmd[2];
				showMessage("Nh\u00e2\u0323n EXP:" + String.valueOf(cmd[2]),
						screenWidth / 2
								- textWidth("Nh\u00e2\u0323n EXP:") / 2, screenHeight /2 - 26);
			} else {
				StringBuffer sb = new StringBuffer("Nh\u1eadn");
				sb.append(itemTable.names[cmd[1]]).append("*").append(cmd[2]);
				player.addItem(cmd[1], cmd[3], cmd[4], cmd[2]);
				showMessage(sb.toString(),
						screenWidth / 2 - textWidth(sb.toString()) / 2,
						screenHeight / 2 - 26);
			}
			break;
		case 5:
			// Spawns definition cmd[1] into slot cmd[2] at (cmd[3], cmd[4]); monsterCount rises
			// only if that slot was free.
			if (!monsterActive[cmd[2]])
				monsterCount++;
			spawnMonster(cmd[2], cmd[1], cmd[3], cmd[4]);

			break;
		case 6:
			// tileLayer is indexed [cmd[3]][cmd[2]], the same row-then-column order as cells.
			// refresh then runs with the current camera.
			world.tileLayer[cmd[3]][cmd[2]] = cmd[1];
			world.refresh(cameraX, cameraY);
			break;
		case 7:
			// Cost gate. cmd[1] of -1 checks gold and any other value checks the count of item
			// cmd[1], against cmd[2]. Success runs cmd[3] and failure cmd[4]. cmd[5] == 1 means
			// the cost is paid, and this case returns without chaining.
			if (cmd[1] == -1) {
				if (player.gold >= cmd[2]) {
					if (cmd[5] == 1) {
						player.gold -= cmd[2];
						cmd[5] = 0;
					}
					runScript(cmd[3]);
				} else
					runScript(cmd[4]);
				return;
			}
			
			if (player.countItem(cmd[1]) >= cmd[2]) {
				if (cmd[5] == 1)
					player.removeItem(cmd[1], cmd[2]);
				runScript(cmd[3]);
			} else
				runScript(cmd[4]);
			return;
		case 8:
			// Level gate: level cmd[1] or higher runs cmd[2], otherwise cmd[3] runs.
			if (player.level >= cmd[1])
				runScript(cmd[2]);
			else
				runScript(cmd[3]);
			break;
		case 11:
			// Writes world.cells, which canMoveTo, the projectile wall tests and the step triggers
			// read.
			world.cells[cmd[3]][cmd[2]] = cmd[1];
			break;
		case 12:
			// Opens shop cmd[1]; cmd[4] becomes the element of the items bought.
			openShop(cmd[1], cmd[2], cmd[3], cmd[4]);
			break;
		case 13:
			// Opens the bag in sell mode, paying cmd[1] percent of the list price.
			openItemMenu(true, cmd[1]);
			break;
		case 15:
			// Cutscene to camera (cmd[1], cmd[2]). cmd[3] of 0 jumps there on the next tick, and a
			// non-zero value scrolls there one tile per tick. cmd[4] runs on arrival.
			cutsceneX = cmd[1];
			cutsceneY = cmd[2];
			savedX = cameraX;
			savedY = cameraY;
			cutscene = true;
			cutsceneAction = cmd[4];
			if (cmd[3] == 0)
				cutsceneStarted = false;
			else
				cutsceneStarted = true;
			break;
		case 16:
			// Sends monster slot cmd[1] to (cmd[2], cmd[3]); cmd[4] runs once it arrives.
			monsterSent[cmd[1]] = true;
			sentX[cmd[1]] = cmd[2];
			sentY[cmd[1]] = cmd[3];
			arrivalScript[cmd[1]] = cmd[4];
			break;
		case 17:
			// cmd[1] of 0 removes slot cmd[2]; any other value removes every slot of definition
			// cmd[2]. Removed monsters vanish without a death blink, and monsterCount stays as it
			// is.
			if (cmd[1] == 0)
				monsterActive[cmd[2]] = false;
			else {
				for (int i = 0; i < ENEMY_CAP; i++)
					if (monsterDef[i] == cmd[2])
						monsterActive[i] = false;
			}
			break;
		case 18:
			// Ends a cutscene by restoring the camera saved by command 15.
			cameraX = savedX;
			cameraY = savedY;
			world.refresh(cameraX, cameraY);
			cutscene = false;
			break;
		case 19:
			// Auto-walk to (cmd[1], cmd[2]); cmd[4] runs on arrival.
			autoWalk = true;
			walkTargetX = cmd[1];
			walkTargetY = cmd[2];
			walkAction = cmd[4];
			break;
		case 20:
			// Choice menu built from /texts/select<cmd[1]>.txt and shown beside the player. Option
			// i, for i from 0 to 2, sets the follow-up to cmd[2 + i]; backing out leaves cmd[5] as
			// it was.
			switch (showOptionMenu(loadSelectOptions(cmd[1]),
					(player.tileX - cameraX) * 16 + 24, (player.tileY - cameraY) * 16)) {
			case 0:
				cmd[5] = cmd[2];
				break;
			case 1:
				cmd[5] = cmd[3];
				break;
			case 2:
				cmd[5] = cmd[4];
				break;
			}
		
			break;
		case 21:
			// Quest branch on quest cmd[1]. An earlier quest runs cmd[2] and a later one runs
			// cmd[5]. On this quest, a met goal runs cmd[4], and cmd[3] then runs only if the
			// quest is still this one, since cmd[4] may have moved it on. cmd[5] is then cleared
			// so it does not run again as the follow-up.
			if (player.questId < cmd[1])
				runScript(cmd[2]);
			else if (player.questId > cmd[1])
				runScript(cmd[5]);
			if (player.questId == cmd[1] && questGoalMet())
				runScript(cmd[4]);

			if (player.questId == cmd[1])
				runScript(cmd[3]);
			cmd[5] = 0;
			break;
		case 22:
			// Starts quest cmd[1] with type cmd[2], target cmd[3] and goal cmd[4], and progress at
			// 0.
			player.questId = cmd[1];
			player.questType = cmd[2];
			player.questTarget = cmd[3];
			player.questGoal = cmd[4];
			player.questProgress = 0;
			break;
		case 23:
			// Opens or closes map cmd[1] for the travel check of command 1.
			player.mapOpen[cmd[1]] = cmd[2];
			break;
		case 24:
			// Teaches skill cmd[1] into the first empty slot unless it is already known; with no
			// empty slot nothing happens.
			boolean found = false;
			for (int i = 0; i < SKILL_SLOTS; i++)
				if (player.skills[i] == cmd[1]) {
					found = true;
					break;
				}
			if (!found)
				for (int i = 0; i < SKILL_SLOTS; i++)
					if (player.skills[i] == 0) {
						player.skills[i] = cmd[1];
						showMessage("Ky\u0303 n\u0103ng m\u01a1\u0301i!", screenWidth / 2
								- textWidth("Ky\u0303 n\u0103ng m\u01a1\u0301i!") / 2,
								screenHeight / 2 - 26);
						break;
					}
			break;
		case 25:
			// Branches on whether skill cmd[1] is known.
			found = false;
			for (int i = 0; i < SKILL_SLOTS; i++)
				if (player.skills[i] == cmd[1]) {
					found = true;
					break;
				}
			if (found)
				runScript(cmd[2]);
			else
				runScript(cmd[3]);
			break;
		case 26:
			// Releases a sent monster. cmd[3] flips the NPC flag of its definition in the shared
			// MonsterTable, which affects every monster of that definition for as long as the
			// table object lives. cmd[2] sets the behaviour state, 0 to 2.
			monsterSent[cmd[1]] = false;
			if (cmd[3] == 1)
				monsterTable.isNpc[monsterDef[cmd[1]]] = true;
			else if (cmd[3] == 2)
				monsterTable.isNpc[monsterDef[cmd[1]]] = false;
			switch (cmd[2]) {
			case 0:
				monsterState[cmd[1]] = 0;
				break;
			case 1:
				monsterState[cmd[1]] = 1;
				break;
			case 2:
				monsterState[cmd[1]] = 2;
				break;
			}
			break;
		case 27:
			// Distance gate. If monster slot cmd[1] is active and within cmd[2] tiles, cmd[3]
			// runs, otherwise cmd[4]. An inactive slot runs neither, but the follow-up still runs.
			if (!monsterActive[cmd[1]])
				break;
			if (Math.sqrt((player.tileX - monsterX[cmd[1]])
					* (player.tileX - monsterX[cmd[1]])
					+ (player.tileY - monsterY[cmd[1]])
					* (player.tileY - monsterY[cmd[1]])) <= cmd[2])
				runScript(cmd[3]);
			else
				runScript(cmd[4]);
			break;
		case 28:
			// Percent gate: a roll of 0 to 100 below cmd[1] passes, so cmd[1] of 30 passes on 30
			// in 101.
			if (Math.abs(rng.nextInt()) % 101 < cmd[1])
				runScript(cmd[2]);
			else
				runScript(cmd[3]);
			break;

		case 31:
			rebirth();
			break;
		case 32:
			runHarvest();
			break;
		case 33:
			// Music change, skipped while sound is off. cmd[1] of -1 means the current map's
			// track.
			if (!soundOn)
				break;
			try {
				if (cmd[1] == -1)
					cmd[1] = (short) world.musicTracks[player.mapIndex];
				SoundPlayer.player.stop();
				SoundPlayer.track = cmd[1];
				sound.play();
			} catch (Exception e) {
			}
			break;
		}

		// The follow-up runs last, after any blocking screen above has closed.
		if (cmd[5] > 0)
			runScript(cmd[5]);
	}

	/**
	 * Death screen. Bars close in from the top and bottom 10 px at a time, then the two messages
	 * fade in and out. The player respawns with 1 HP and no EXP at tile (6, 4) of map 3, and the
	 * state is saved before the level loads.
	 */
	void playDeathSequence() {
		String[] texts = { "\u0110a\u0303 ch\u00ea\u0301t\u2026\u2026", "B\u1eaft \u0111\u1ea7u ngay", "1" };
		int[] widths = { textWidth(texts[0]), textWidth(texts[1]),
				textWidth(texts[2]) };

		gfx.setColor(0, 0, 0);
		for (int i = 0; i < screenHeight; i += 10) {
			gfx.fillRect(0, 0, screenWidth, i);
			gfx.fillRect(0, screenHeight - i, screenWidth, i);
			sleep(10);
			flushGraphics();
		}
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		flushGraphics();
		// Each fade runs 26 steps of 50 ms, about 1.3 s.
		for (int i = 0; i <= 255; i += 10) {
			gfx.setColor(i, i, i);
			gfx.drawString(texts[0], screenWidth / 2 - widths[0] / 2,
					screenHeight / 2 - widths[2] / 2,
					Graphics.TOP | Graphics.LEFT);
			sleep(50);
			flushGraphics();
		}
		for (int i = 255; i >= 0; i -= 10) {
			gfx.setColor(i, i, i);
			gfx.drawString(texts[0], screenWidth / 2 - widths[0] / 2,
					screenHeight / 2 - widths[2] / 2,
					Graphics.TOP | Graphics.LEFT);
			sleep(50);
			flushGraphics();
		}
		for (int i = 0; i <= 255; i += 10) {
			gfx.setColor(i, i, i);
			gfx.drawString(texts[1], screenWidth / 2 - widths[1] / 2,
					screenHeight / 2 - widths[2] / 2,
					Graphics.TOP | Graphics.LEFT);
			sleep(50);
			flushGraphics();
		}
		for (int i = 255; i >= 0; i -= 10) {
			gfx.setColor(i, i, i);
			gfx.drawString(texts[1], screenWidth / 2 - widths[1] / 2,
					screenHeight / 2 - widths[2] / 2,
					Graphics.TOP | Graphics.LEFT);
			sleep(50);
			flushGraphics();
		}
		player.hp = 1;
		player.exp = 0;
		player.mapIndex = 3;
		player.direction = 3;
		world.currentMap = 3;
		player.tileX = 6;
		player.tileY = 4;
		player.save();
		// The camera is placed so the player tile works out to (6, 4).
		cameraX = player.tileX - screenWidth / 16 / 2;
		cameraY = player.tileY - screenHeight / 16 / 2;
		loadLevel();
	}

	void checkGameState() {
		if (player.hp <= 0) {
			// With auto-buff bought and item 1 in the bag, that item is used instead of dying;
			// useMenuItem refills HP for item 1.
			if (player.autoBuff && (player.findItem(1) != -1))
				useMenuItem(player.findItem(1));
			else
				playDeathSequence();
		}

		// At most one level is gained per tick.
		if (player.exp >= player.nextLevelExp) {
			addPopup(3, 0, player.tileX, player.tileY - 1, 0);
			player.levelUp();
			recalculateStats();
		}
		// Every 40 frames, HP regains vitality / 5 + 1 + regenBonus and MP regains intellect / 5 +
		// 1 + regenBonus: vitality 12 with regenBonus 2 gives 12 / 5 + 1 + 2 = 5 HP.
		if (frameCounter % 40 == 0) {
			player.addHp(player.vitality / 5 + 1
					+ player.regenBonus);
			player.addMp(player.intellect / 5 + 1 + player.regenBonus);
		}
	}

	/**
	 * Casts the skill bound to *, 0 or #. Skills 1 and 2 use item 1 or item 3 from the bag. Skills
	 * 3 to 8 cost MP; when MP is short and auto-buff is on with item 3 in the bag, that item is
	 * used first (useMenuItem sets MP to its maximum), otherwise the skill does nothing. Skills 3,
	 * 5, 7 and 8 set the attack pose, and every skill from 3 to 8 except 6 sets a 12-frame
	 * cooldown.
	 */
	void useSkill(int key) {
		int slot = 0;
		boolean hitFound = false;
		if (key == KEY_STAR)
			slot = player.starSkill;
		else if (key == KEY_NUM0)
			slot = player.zeroSkill;
		else if (key == KEY_POUND)
			slot = player.poundSkill;
		switch (player.skills[slot]) {

		case 1: {
			int itemSlot = player.findItem(1);
			if (itemSlot != -1)
				useMenuItem(itemSlot);
			break;
		}
		case 2: {
			int itemSlot = player.findItem(3);
			if (itemSlot != -1)
				useMenuItem(itemSlot);
			break;
		}
		case 3:
			if (player.mp < 5) {
				if (player.autoBuff && (player.findItem(3) != -1))
					useMenuItem(player.findItem(3));
				else
					break;
			}
			player.addMp(-5);
			// Skill 3 fires one bolt at the first hostile, in slot order, closer than 5 +
			// intellect / 8 tiles, with a fifth of the offset as its velocity. When none is near,
			// the bolt goes straight ahead. Damage is minAttack + intellect / 2.
			int dmg = player.minAttack + player.intellect / 2;
			for (int k = 0; k < ENEMY_CAP; k++) {
				if (monsterActive[k] && !monsterTable.isNpc[monsterDef[k]]
						&& Math.sqrt((player.tileX - monsterX[k])
								* (player.tileX - monsterX[k])
								+ (player.tileY - monsterY[k])
								* (player.tileY - monsterY[k])) < 5
								+ player.intellect / 8) {

					spawnProjectile(player.tileX, player.tileY + 1, 3,
							(monsterX[k] - player.tileX) / 5.0,
							(monsterY[k] - player.tileY) / 5.0, 3, 6, dmg,
							0, 2, false);

					hitFound = true;
					break;
				}
			}
			if (!hitFound)
				spawnProjectile(player.tileX, player.tileY + 1, 3,
						DIR_DX[player.direction] / 2.0, DIR_DY[player.direction] / 2.0,
						3, 6, dmg, 0, 2, false);
			player.direction += 4;
			moveStep = 1;
			actionCooldown = 12;
			break;
		case 4:
			if (player.mp < 30) {
				if (player.autoBuff && (player.findItem(3) != -1))
					useMenuItem(player.findItem(3));
				else
					break;
			}
			player.addMp(-30);

			// Skill 4 drops intellect / 20 + 3 piercing bolts scattered -5 to 5 tiles in x and -8
			// to 2 in y around the player, each falling at 0.7 per update with radius 3.
			for (int k = 0; k < player.intellect / 20 + 3; k++) {

				dmg = player.minAttack + Math.abs(rng.nextInt())
						% (player.maxAttack - player.minAttack) + player.intellect;
				spawnProjectile(rng.nextInt() % 6 + player.tileX, rng.nextInt()
						% 6 + player.tileY - 3, 3, 0, .7, 5, 3, dmg, 3, 2,
						true);
			}
			startShake(7);
			actionCooldown = 12;
			break;
		case 5:
			if (player.mp < 10) {
				if (player.autoBuff && (player.findItem(3) != -1))
					useMenuItem(player.findItem(3));
				else
					break;
			}
			player.addMp(-10);
			// Skill 5 fires one bolt in each of the four directions.
			for (int k = 1; k < 5; k++) {
				dmg = player.minAttack + Math.abs(rng.nextInt())
						% (player.maxAttack - player.minAttack) + player.intellect / 2;
				spawnProjectile(player.tileX, player.tileY + 1, 3,
						DIR_DX[k] / 2.0, DIR_DY[k] / 2.0, 4, 6,
						dmg, 1, 2, false);
			}
			player.direction += 4;
			moveStep = 1;
			actionCooldown = 12;
			break;
		case 6:
			if (player.mp < 30) {
				if (player.autoBuff && (player.findItem(3) != -1))
					useMenuItem(player.findItem(3));
				else
					break;
			}
			player.addMp(-30);
			// Skill 6 blinks to the farthest open tile ahead, trying 4 + intellect / 10 tiles
			// first and then nearer ones; canMoveTo with direction 0 tests each tile itself. The
			// MP is spent even when no tile is open.
			for (int k = 4 + player.intellect / 10; k > 0; k--) {
				if (canMoveTo(player.tileX + DIR_DX[player.direction] * k,
						player.tileY + DIR_DY[player.direction] * k, 0) == 1) {
					spawnProjectile(player.tileX, player.tileY + 1, 5, 0, 0, 9,
							5, 0, 0, 0, false);
					player.tileX += DIR_DX[player.direction] * k;
					player.tileY += DIR_DY[player.direction] * k;
					cameraX = player.tileX - screenWidth / 16 / 2;
					cameraY = player.tileY - screenHeight / 16 / 2;
					world.refresh(cameraX, cameraY);
					break;
				}
			}
			break;
		case 7:
			if (player.mp < 20) {
				if (player.autoBuff && (player.findItem(3) != -1))
					useMenuItem(player.findItem(3));
				else
					break;
			}
			player.addMp(-20);
			dmg = player.minAttack + Math.abs(rng.nextInt())
					% (player.maxAttack - player.minAttack) + player.intellect;
			// Skill 7 sends two bolts the same way with velocities of 1/6 and 1/5 of a direction
			// step.
			spawnProjectile(player.tileX, player.tileY, 3, DIR_DX[player.direction]
					/ 6.0, DIR_DY[player.direction] / 6.0, 10, 20, dmg, 2, 2,
					false);
			spawnProjectile(player.tileX, player.tileY, 3, DIR_DX[player.direction]
					/ 5.0, DIR_DY[player.direction] / 5.0, 10, 20, dmg, 2, 2,
					false);
			player.direction += 4;
			moveStep = 1;
			actionCooldown = 12;
			break;
		case 8:
			if (player.mp < 30) {
				if (player.autoBuff && (player.findItem(3) != -1))
					useMenuItem(player.findItem(3));
				else
					break;
			}
			player.addMp(-30);
			// Skill 8 aims three bolts at 1/8, 2/8 and 3/8 of the offset to the first hostile
			// within 5 tiles; with none in range they go straight ahead at 1/4 to 3/4 of a
			// direction step.
			for (int k = 0; k < ENEMY_CAP; k++) {
				if (monsterActive[k] && !monsterTable.isNpc[monsterDef[k]])
					if (Math
							.sqrt((player.tileX - monsterX[k])
									* (player.tileX - monsterX[k])
									+ (player.tileY - monsterY[k])
									* (player.tileY - monsterY[k])) < 5) {
						for (int j = 1; j < 4; j++) {

							dmg = player.minAttack + player.intellect * 2;
							spawnProjectile(player.tileX, player.tileY + 1, 4,
									(monsterX[k] - player.tileX) / 8.0 * j,
									(monsterY[k] - player.tileY) / 8.0 * j, 8,
									10, dmg, 2, 2, false);
						}
						hitFound = true;
						break;
					}
			}
			if (!hitFound) {
				for (int j = 1; j < 4; j++) {

					dmg = player.minAttack + player.intellect * 2;
					spawnProjectile(player.tileX, player.tileY + 1, 4,
							DIR_DX[player.direction] / 4.0 * j, DIR_DY[player.direction] / 4.0
									* j, 8, 10, dmg, 2, 2, false);
				}
			}
			player.direction += 4;
			moveStep = 1;
			actionCooldown = 12;
			break;

		}
	}

	/**
	 * One gameplay frame, in this order: queued script, cutscene camera, projectile hits on the
	 * player, drawing (which also runs the monsters), HUD, death and level checks, step triggers,
	 * auto-walk, input, soft-key menus and frame pacing. Any exception is printed and the rest of
	 * the tick is abandoned; run then calls the next tick.
	 */
	void gameTick() {
		try {
			frameStart = System.currentTimeMillis();
			frameCounter++;
			// A queued script waits pendingDelay ticks, then runs once before anything else in the
			// frame.
			if (pendingCall > 0) {
				if (pendingDelay > 0) {
					pendingDelay--;
				} else {
					runScript(pendingCall);
					pendingCall = 0;
				}
			}
			if (cutscene) {
				// A cutscene moves the camera one tile per tick, y before x, and runs its action
				// on arrival; the player tile stays where it was.
				if (!cutsceneStarted) {
					cameraY = cutsceneY;
					cameraX = cutsceneX;
					world.refresh(cameraX, cameraY);
					cutsceneStarted = true;
					if (cutsceneAction > 0) {
						runScript(cutsceneAction);
						cutsceneAction = 0;
					}
				} else if (cameraY > cutsceneY) {
					cameraY--;
					world.scroll(cameraX, cameraY, 1);
				} else if (cameraY < cutsceneY) {
					cameraY++;
					world.scroll(cameraX, cameraY, 3);
				} else if (cameraX > cutsceneX) {
					cameraX--;
					world.scroll(cameraX, cameraY, 4);
				} else if (cameraX < cutsceneX) {
					cameraX++;
					world.scroll(cameraX, cameraY, 2);
				} else if (cutsceneAction > 0 && cameraX == cutsceneX
						&& cameraY == cutsceneY) {
					runScript(cutsceneAction);
					cutsceneAction = 0;
				}
			} else {
				// Outside cutscenes, the camera drives the player position.
				player.tileX = cameraX + screenWidth / 16 / 2;
				player.tileY = cameraY + screenHeight / 16 / 2;
			}
			// Hostile projectiles are tested here; player projectiles are tested per monster
			// inside renderFrame.
			updateEffects(0, 0);
			renderFrame();
			if (!cutscene)
				drawHud();
			drawOutlinedText("Menu", 5, screenHeight - 20);
			drawOutlinedText("C\u01b0\u0309a ha\u0300ng", screenWidth - textWidth("C\u01b0\u0309a ha\u0300ng")
					- 5, screenHeight - 20);
			checkGameState();
			// Step triggers fire on every tick the player stands on the cell: cell 1007 runs
			// script 7 each frame until the player leaves or the cell changes. A cell of exactly
			// 1000 runs nothing.
			if (world.cells[player.tileY][player.tileX] - 1000 > 0)
				runScript(world.cells[player.tileY][player.tileX] - 1000);
			flushGraphics();
			// Auto-walk tries x, then y, toward the target one tile per step, waits while both are
			// blocked, and runs walkAction once on arrival.
			if (autoWalk && moveStep == 0) {
				if (player.tileX < walkTargetX
						&& canMoveTo(player.tileX, player.tileY, 2) == 1) {
					moveStep = 1;
					player.direction = 2;
				} else if (player.tileX > walkTargetX
						&& canMoveTo(player.tileX, player.tileY, 4) == 1) {
					moveStep = 1;
					player.direction = 4;
				} else if (player.tileY > walkTargetY
						&& canMoveTo(player.tileX, player.tileY, 1) == 1) {
					moveStep = 1;
					player.direction = 1;
				} else if (player.tileY < walkTargetY
						&& canMoveTo(player.tileX, player.tileY, 3) == 1) {
					moveStep = 1;
					player.direction = 3;
				} else if (player.tileX == walkTargetX
						&& player.tileY == walkTargetY) {
					autoWalk = false;
					runScript(walkAction);
				}
			}
			// Input is read only when the player is idle, off cooldown and outside a cutscene;
			// otherwise the cooldown counts down, including during step and attack animations. An
			// arrow first turns the player, and only a press while already facing that way walks,
			// so a held key turns on one tick and walks from the next.
			if (actionCooldown <= 0 && !cutscene && (moveStep == 0)) {
				if (pendingKey == LEFT || pendingKey == KEY_NUM4) {
					if (player.direction != 4)
						player.direction = 4;
					else {

						if (canMoveTo(player.tileX, player.tileY, 4) == 1) {
							player.direction = 4;
							moveStep = 1;
						}
					}
				} else if (pendingKey == RIGHT || pendingKey == KEY_NUM6) {
					if (player.direction != 2)
						player.direction = 2;
					else {

						if (canMoveTo(player.tileX, player.tileY, 2) == 1) {
							player.direction = 2;
							moveStep = 1;
						}
					}
				} else if (pendingKey == UP || pendingKey == KEY_NUM2) {
					if (player.direction != 1)
						player.direction = 1;
					else {

						if (canMoveTo(player.tileX, player.tileY, 1) == 1) {
							player.direction = 1;
							moveStep = 1;
						}
					}
				} else if (pendingKey == DOWN || pendingKey == KEY_NUM8) {
					if (player.direction != 3)
						player.direction = 3;
					else {

						if (canMoveTo(player.tileX, player.tileY, 3) == 1) {
							player.direction = 3;
							moveStep = 1;
						}
					}
				} else if (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5) {
					// Attacking needs a weapon. The cooldown is 10 - agility / 15 frames, at least
					// 1, so agility 45 gives 7.
					if (player.weapon != 0) {
						player.direction += 4;
						moveStep = 1;
						actionCooldown = 10 - player.agility / 15;
						if (actionCooldown < 1)
							actionCooldown = 1;
					}
				} else if (pendingKey == KEY_STAR || pendingKey == KEY_POUND
						|| pendingKey == KEY_NUM0) {
					// pendingKey is cleared so that a held skill key casts only once.
					useSkill(pendingKey);
					pendingKey = 0;
				}

			} else
				actionCooldown--;
			// The soft keys open the blocking menus, which return here when closed.
			if (pendingKey == KEY_SOFT_LEFT
					&& !cutscene)
				showMainMenu();
			else if (pendingKey == KEY_SOFT_RIGHT
					&& !cutscene)
				showShopMenu();
			frameEnd = System.currentTimeMillis();
			// Pacing targets 55 ms per tick. fps is 1000 divided by the work time before the sleep
			// and is refreshed every 5th tick, so 20 ms of work reads 50.
			if (frameEnd - frameStart < FRAME_MS)
				sleep((int) (FRAME_MS - (frameEnd - frameStart)));
			if (frameCounter % 5 == 0)
				if ((frameEnd - frameStart) != 0)
					fps = 1000 / (frameEnd - frameStart);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Blocking minigame run by script command 32. Holding fire or 5 grows the bar x by 5 px per
	 * frame, wrapping to 0 past 150, and releasing shrinks it. While x is between 76 and max + 74
	 * the gauge y rises 6 per frame, and otherwise it falls 6. When y reaches 100 the player gets
	 * item 7 or 8. More than 70 frames with y at 0 fail, and the right soft key quits. max =
	 * vitality / 2 + 20, so vitality 10 gives a window of 76 to 99.
	 */
	void runHarvest() {
		int y = 0, x = 0, misses = 0, max = player.vitality / 2 + 20;
		Image gaugeFrame = null;
		try {
			gaugeFrame = Image.createImage("/sys/chan.png");
		} catch (Exception e) {
		}
		pendingKey = 0;
		for (;;) {
			frameStart = System.currentTimeMillis();
			frameCounter++;
			// The world keeps running underneath, monsters included.
			renderFrame();
			gfx.setColor(255, 0, 0);
			gfx.fillRect(screenWidth / 2 - 74, screenHeight - 28, x, 6);
			gfx.fillRect(screenWidth - 19, screenHeight / 2 - 49, 3, y);
			gfx.setColor(255, 255, 255);
			gfx.drawRect(screenWidth - 20, screenHeight / 2 - 50, 5, 100);
			gfx.drawRect(screenWidth / 2 - 75, screenHeight - 30, 150, 8);
			gfx.drawLine(screenWidth / 2, screenHeight - 40, screenWidth / 2,
					screenHeight - 12);
			gfx.drawLine(screenWidth / 2 + max, screenHeight - 40,
					screenWidth / 2 + max, screenHeight - 12);
			gfx.drawImage(gaugeFrame, screenWidth / 2 - 95, screenHeight - 42,
					Graphics.LEFT | Graphics.TOP);

			if (x > 75 && x < max + 75) {
				gfx.setColor(0x66FF66);
				gfx.fillRect(screenWidth / 2, screenHeight - 28, x - 74, 6);
				y += 6;
				if (y >= 100) {

					// Reaching 100 takes 17 frames in the window, since 17 * 6 = 102.
					int itemType = 7 + Math.abs(rng.nextInt() % 2);
					player.addItem(itemType, 0, 0, 1);

					showMessage("\u0110a\u0300o" + (itemTable.names[itemType]),
							screenWidth / 2 - textWidth("\u0110a\u0300o" + (itemTable.names[itemType])) / 2,
							screenHeight / 2 - 26);
					pendingKey = 0;
					sleep(500);

					break;
				}
			} else {
				y -= 6;
				if (y < 0) {
					y = 0;
					misses++;
					if (misses > 70) {
						showMessage("Khai th\u00e1c th\u00e2\u0301t ba\u0323i!", screenWidth / 2
								- textWidth("Khai th\u00e1c th\u00e2\u0301t ba\u0323i!") / 2, screenHeight/ 2 - 26);
						break;
					}
				}
			}
			flushGraphics();
			if (pendingKey == KEY_SOFT_RIGHT)
				break;
			if (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5) {
				x += 5;
				if (x > 150)
					x = 0;
			} else {
				x -= 5;
				if (x < 0)
					x = 0;
			}
			frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < FRAME_MS)
				sleep((int) (FRAME_MS - (frameEnd - frameStart)));
		}

		pendingKey = 0;
	}

	/**
	 * Shows one randomly chosen ';'-separated entry of /texts/text<id>.txt in a two-line box at
	 * the bottom, advancing two lines per press of fire or 5. The world keeps running through
	 * renderFrame under the box.
	 */
	void showDialogText(int textId) {
		InputStream is = getClass().getResourceAsStream(
				"/texts/text" + textId + ".txt");
		char[] buf = new char[256];
		StringBuffer sb = new StringBuffer();
		String text = null;
		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			int n;
			try {
				while ((n = isr.read(buf, 0, buf.length)) > -1) {
					sb.append(buf, 0, n);
				}
				text = sb.toString();
				isr.close();
				is.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}

		String[] dialogs = TextUtil.split(text, ";");

		// With a single entry in the file, that entry is always the one shown.
		int index = Math.abs(rng.nextInt() % dialogs.length);
		Vector texts = TextUtil.wrap(gfx.getFont(), dialogs[index], screenWidth - 10);
		int line = 0;
		pendingKey = 0;
		// r animates the box. Positive values open it over three frames (10, 25, 40), 0 shows the
		// text, and -47 closes it over four frames (-47, -32, -17, -2) before the method returns.
		int r = 10;
		Image panel = createPanelImage(screenWidth, 50);
		for (;;) {
			frameStart = System.currentTimeMillis();
			frameCounter++;
			renderFrame();
			drawHud();
			if (r > 0) {
				gfx.setColor(9 + r * 4, 9 + r * 4, 9 + r * 4);
				gfx.fillRect(0, screenHeight - 25 - r / 2, screenWidth, r);
				r += 15;
				if (r > 50)
					r = 0;
			} else if (r < 0) {
				gfx.setColor(209 - (50 + r) * 4, 209 - (50 + r) * 4,
						209 - (50 + r) * 4);
				gfx.fillRect(0, screenHeight - 25 + r / 2, screenWidth, -r);
				r += 15;
				if (r >= 0) {
					return;
				}
			} else {
				gfx.drawImage(panel, 0, screenHeight - 50, 20);
				drawOutlinedText(texts.elementAt(line).toString(), 7,
						screenHeight - 45);
				if (line + 1 < texts.size()) {
					drawOutlinedText(texts.elementAt(line + 1).toString(),
							7, screenHeight - 23);
				}
			}
			flushGraphics();
			if (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5) {
				line += 2;
				pendingKey = 0;
				// Past the last pair of lines, the box starts closing.
				if (line >= texts.size())
					r = -47;
			}
			frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < FRAME_MS)
				sleep((int) (FRAME_MS - (frameEnd - frameStart)));
		}
	}

	/**
	 * This loads a shop file and runs a 7-column buy grid until the right soft key is pressed. The
	 * price shown and charged is the item price plus 100 per upgrade level.
	 */
	void openShop(int shopId, int param2, int param3, int tier) {
		// Up to 29 listed items; count ends as the number of records read.
		int[] itemIds = new int[29];
		int count = 0;
		int[] upgrades = new int[29];
		Image arrow = null;
		InputStream is = getClass().getResourceAsStream(
				"/texts/shop" + shopId + ".txt");
		// Read with the default encoding, one character at a time.
		InputStreamReader isr = new InputStreamReader(is);
		int i;
		try {
			// mỗi dòng: 1 chữ số nâng cấp, 2 chữ số mã vật phẩm, 1 ký tự phân cách
			while ((i = isr.read()) != -1) {
				upgrades[count] = i - 48;
				i = (isr.read() - 48);
				itemIds[count] = i * 10;
				i = isr.read() - 48;
				itemIds[count] += i;
				count++;
				isr.skip(1);
			}
			isr.close();
			is.close();
		} catch (Exception e) {
		}
		try {
			arrow = Image.createImage("/sys/chsbar2.png");
		} catch (Exception e) {
		}

		// The cursor walks a grid of 7 columns spaced 21 px apart.
		int cursor = 0, panelX = screenWidth / 2 - 80, panelY = screenHeight / 2 - 97;
		Image panel = createPanelImage(160, 194);
		for (;;) {
			frameCounter++;
			gfx.drawImage(panel, panelX, panelY, 20);

			for (int k = 0; k < count; k++) {
				itemTable.drawIcon(gfx, panelX + 8 + k % 7 * 21, panelY + 7
						+ k / 7 * 21, itemIds[k]);
			}
			if (frameCounter % 5 < 3)
				gfx.drawImage(arrow, panelX + 6 + cursor % 7 * 21,
						panelY + 5 + cursor / 7 * 21, 20);
			drawColoredText("Va\u0300ng:", panelX + 8, panelY + 89, 0xFF9933, 0x000000);
			drawColoredText(String.valueOf(player.gold), panelX + 11 + textWidth("Va\u0300ng:"), panelY + 89, 0xFF9933, 0x000000);
			gfx.setColor(109, 109, 109);
			gfx.fillRect(panelX + 5, panelY + 107, 150, 81);
			drawOutlinedText(itemTable.names[itemIds[cursor]], panelX + 8,panelY + 110);
			if (upgrades[cursor] > 0) {
				drawOutlinedText("+", panelX + 8 + textWidth(itemTable.names[itemIds[cursor]]),
						panelY + 110);
				drawOutlinedText(String.valueOf((upgrades[cursor])),
						panelX
								+ 8
								+ textWidth(itemTable.names[itemIds[cursor]]
										+ "+"), panelY + 110);
			}
			drawOutlinedText("Gia\u0301:", panelX + 90, panelY + 110);
			drawColoredText(String.valueOf(itemTable.prices[itemIds[cursor]] + upgrades[cursor] * 100), panelX + 92 + textWidth("Gia\u0301:"), panelY + 110, 0xFF9933, 0x000000);
			if (itemTable.slotType[itemIds[cursor]] == 1) {
				drawOutlinedText("T\u00e2\u0301n c\u00f4ng", panelX + 8, panelY + 130);
				int atk = itemTable.baseStat[itemIds[cursor]]
						+ upgrades[cursor] * 3;
				drawOutlinedText((String.valueOf(atk) + " -"), panelX + 8 + textWidth("T\u00e2\u0301n c\u00f4ng_"), panelY + 130);
				drawOutlinedText(String.valueOf(itemTable.maxAttack[itemIds[cursor]] + upgrades[cursor] * 3),
						panelX + 8
								+ textWidth("T\u00e2\u0301n c\u00f4ng_  -"
										+ String.valueOf(atk)), panelY + 130);
			} else if (itemTable.slotType[itemIds[cursor]] > 1
					&& itemTable.slotType[itemIds[cursor]] < 7) {
				drawOutlinedText("Pho\u0300ng thu\u0309 ", panelX + 8, panelY + 130);
				drawOutlinedText(String.valueOf(itemTable.baseStat[itemIds[cursor]] + upgrades[cursor] * 2), panelX + 8 + textWidth("Pho\u0300ng thu\u0309 "), panelY + 130);
			}

			if (itemTable.slotType[itemIds[cursor]] != 0) {
				drawOutlinedText("S\u01b0\u0301c ma\u0323nh ", panelX + 8, panelY + 150);
				drawOutlinedText("Thu\u0309 ", panelX + 8, panelY + 170);
				drawOutlinedText(String.valueOf(itemTable.strengthReq[itemIds[cursor]] + upgrades[cursor] * 3), panelX + 8 + textWidth("S\u01b0\u0301c ma\u0323nh "), panelY + 150);
				drawOutlinedText(String.valueOf(itemTable.agilityReq[itemIds[cursor]] + upgrades[cursor] * 2), panelX + 8 + textWidth("Thu\u0309 "), panelY + 170);
			}
			drawColoredText("Quay la\u0323i", screenWidth - textWidth("Quay la\u0323i") - 5, screenHeight - 20, 0x33CC, 0xFFFFFF);

			flushGraphics();
			sleep(50);
			if ((pendingKey == LEFT || pendingKey == KEY_NUM4) && cursor > 0) {
				cursor--;
				pendingKey = 0;
			} else if ((pendingKey == RIGHT || pendingKey == KEY_NUM6) && cursor < count - 1) {
				cursor++;
				pendingKey = 0;
			} else if ((pendingKey == UP || pendingKey == KEY_NUM2) && cursor > 6) {
				cursor -= 7;
				pendingKey = 0;
			} else if ((pendingKey == DOWN || pendingKey == KEY_NUM8) && count - cursor > 7) {
				cursor += 7;
				pendingKey = 0;
			} else {
				if (pendingKey == KEY_SOFT_RIGHT) {
					pendingKey = 0;
					return;
				} else if (pendingKey == KEY_NUM5 || pendingKey == KEY_FIRE) {
					// The option menu opens beside the cursor cell, and columns past 80 px shift
					// it to the left.
					int slot = cursor % 7 * 21 + 8;
					pendingKey = 0;
					if (slot > 80)
						slot -= textWidth("T\u01b0\u0300 ng\u01b0\u0303") + 34;
					if (showOptionMenu(
							new String[] { "Quay la\u0323i", "Mua" }, panelX + slot,
							panelY + 7 + cursor / 7 * 21) == 1) {
						if (player.gold >= (itemTable.prices[itemIds[cursor]] + upgrades[cursor] * 100)) {

							player.gold -= (itemTable.prices[itemIds[cursor]] + upgrades[cursor] * 100);
							// Item id 2 delivers five of item 1 and id 4 delivers five of item 3;
							// any other id delivers one copy with the listed upgrade. The shop's
							// tier goes in as the element.
							if (itemIds[cursor] == 2)
								player.addItem(1, 0, tier, 5);
							else if (itemIds[cursor] == 4)
								player.addItem(3, 0, tier, 5);
							else
								player.addItem(itemIds[cursor], upgrades[cursor],
										tier, 1);
							showMessage("\u0110a\u0303 mua!", screenWidth / 2
									- textWidth("\u0110a\u0303 mua!") / 2, screenHeight
									/ 2 - 26);

						} else {
							showMessage("Thi\u00ea\u0301u va\u0300ng!", screenWidth / 2
									- textWidth("Thi\u00ea\u0301u va\u0300ng!") / 2,
									screenHeight / 2 - 26);
						}
					}
				}
			}
		}
	}

	/**
	 * Bag browser used for selling (sell true) or for picking an item (sell false). The bag shows
	 * 21 slots at a time from scroll, which moves in rows of 7 between 0 and 42, so slots 0 to 62
	 * are reachable. Pick mode returns the chosen bag index, and both modes return -1 on the right
	 * soft key.
	 */
	int openItemMenu(boolean sell, int pct) {
		Image arrow = null;
		String[] elementNames = { "", "Gio\u0301", "Kim", "L\u01b0\u0309a" };
		String act = "OK";
		int scroll = 0;
		if (sell)
			act = "B\u00e1n";
		try {
			arrow = Image.createImage("/sys/chsbar2.png");
		} catch (Exception e) {
		}
		int cursor = 0, panelX = screenWidth / 2 - 80, panelY = screenHeight / 2 - 81;
		Image panel = createPanelImage(160, 184);
		for (;;) {
			frameCounter++;
			gfx.drawImage(panel, panelX, panelY, 20);
			for (int k = 0; k < 21; k++)
				itemTable.drawIcon(gfx, panelX + 6 + k % 7 * 21, panelY + 7
						+ k / 7 * 21, player.bagItems[k + scroll]);
			gfx.setColor(255, 255, 255);
			gfx.fillRect(panelX + 151, panelY + 11, 3, 50);
			gfx.setColor(0, 0, 0);
			gfx.drawRect(panelX + 151, panelY + 11, 3, 50);
			// The scroll knob sits scroll px down a 50 px track, scroll ranging from 0 to 42.
			gfx.fillRect(panelX + 152, panelY + 12 + scroll, 2, 7);

			if (frameCounter % 5 < 3)
				gfx.drawImage(arrow, panelX + 3 + cursor % 7 * 21,
						panelY + 5 + cursor / 7 * 21, 20);
			StringBuffer sb = new StringBuffer("Va\u0300ng:");
			sb.append(player.gold);
			drawColoredText(sb.toString(), panelX + 8, panelY + 79, 0xFF9933, 0x000000);
			gfx.setColor(109, 109, 109);
			gfx.fillRect(panelX + 5, panelY + 97, 150, 81);
			int upg = player.bagUpgrades[cursor + scroll], type = player.bagItems[cursor
					+ scroll];
			int element = player.bagElements[cursor + scroll];
			// Sell price is the list price * pct / 100, plus 40 per upgrade, plus 500 for any
			// element: price 200 at 50 percent with upgrade 2 and an element sells for 100 + 80 +
			// 500 = 680.
			int price = itemTable.prices[type] * pct / 100 + upg
					* 40;
			if (element > 0)
				price += 500;
			sb = new StringBuffer(elementNames[element]);
			sb.append(itemTable.names[type]);
			if (upg > 0)
				sb.append("+").append(upg);
			if (sell)
				sb.append(":").append(price);
			drawOutlinedText(sb.toString(), panelX + 8, panelY + 100);
			if (itemTable.slotType[type] == 1) {
				drawOutlinedText("T\u00e2\u0301n c\u00f4ng", panelX + 8, panelY + 120);
				int atk = itemTable.baseStat[type] + upg * 3;
				drawOutlinedText((String.valueOf(atk) + " -"), panelX + 8 + textWidth("T\u00e2\u0301n c\u00f4ng_"), panelY + 120);
				drawOutlinedText(
						String.valueOf(itemTable.maxAttack[type] + upg * 3),
						panelX + 8
								+ textWidth("T\u00e2\u0301n c\u00f4ng_  -"
										+ String.valueOf(atk)), panelY + 120);
			} else if (itemTable.slotType[type] > 1
					&& itemTable.slotType[type] < 7) {
				drawOutlinedText("Pho\u0300ng thu\u0309 ", panelX + 8, panelY + 120);
				drawOutlinedText(String.valueOf(itemTable.baseStat[type] + upg * 2),
						panelX + 8 + textWidth("Pho\u0300ng thu\u0309 "), panelY + 120);
			}
			if (itemTable.slotType[type] != 0) {
				drawOutlinedText("S\u01b0\u0301c ma\u0323nh ", panelX + 8, panelY + 140);
				drawOutlinedText("Thu\u0309 ", panelX + 8, panelY + 160);
				drawOutlinedText(String.valueOf(itemTable.strengthReq[type] + upg * 3),
						panelX + 8 + textWidth("S\u01b0\u0301c ma\u0323nh "), panelY + 140);
				drawOutlinedText(String.valueOf(itemTable.agilityReq[type] + upg * 2),
						panelX + 8 + textWidth("Thu\u0309 "), panelY + 160);

			}
			drawColoredText("Quay la\u0323i", screenWidth - textWidth("Quay la\u0323i") - 5, screenHeight - 20, 0x33CC, 0xFFFFFF);

			flushGraphics();
			sleep(50);
			if ((pendingKey == LEFT || pendingKey == KEY_NUM4) && cursor > 0) {
				cursor--;
				pendingKey = 0;
			} else if ((pendingKey == RIGHT || pendingKey == KEY_NUM6) && cursor < 20) {
				cursor++;
				pendingKey = 0;
			} else if (pendingKey == UP || pendingKey == KEY_NUM2) {
				pendingKey = 0;
				// Up moves the cursor one row, or scrolls back a row when the cursor is already on
				// the top row.
				if (cursor > 6)
					cursor -= 7;
				else if (scroll > 6)
					scroll -= 7;
			} else if (pendingKey == DOWN || pendingKey == KEY_NUM8) {
				pendingKey = 0;
				if (cursor < 14)
					cursor += 7;
				else if (scroll < 63 - 21)
					scroll += 7;
			} else {
				if (pendingKey == KEY_SOFT_RIGHT) {
					pendingKey = 0;
					return -1;
				} else if ((pendingKey == KEY_NUM5 || pendingKey == KEY_FIRE) && type != 0) {
					// Only a non-empty slot (item not 0) reaches here.
					pendingKey = 0;
					int slot = cursor % 7 * 21 + 8;
					if (slot > 80)
						slot -= textWidth("T\u01b0\u0300 ng\u01b0\u0303") + 34;
					if (showOptionMenu(
							new String[] { "Quay la\u0323i", act }, panelX
									+ slot, panelY + 7
									+ cursor / 7 * 21) == 1) {

						// Pick mode hands the index back without removing the item.
						if (!sell)
							return (cursor + scroll);
						player.removeItemAt(cursor + scroll);
						player.gold += price;
					}
				}
			}
		}
	}

	/**
	 * Returns the comma-separated options of /texts/select<index>.txt; a file that cannot be read
	 * gives the split of an empty string.
	 */
	String[] loadSelectOptions(int index) {
		InputStream is = getClass().getResourceAsStream(
				"/texts/select" + index + ".txt");
		char[] buf = new char[64];
		StringBuffer sb = new StringBuffer();
		String text = "";
		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			int n;
			while ((n = isr.read(buf, 0, buf.length)) > -1) {
				sb.append(buf, 0, n);
			}
			text = sb.toString();
			isr.close();
			is.close();
		} catch (Exception e) {
		}
		return TextUtil.split(text, ",");
	}

	/**
	 * Uses the item in the given bag slot. Consumables (slot type 0) act by item id. Equipment of
	 * types 1 and 3 to 6 is equipped when strength and agility meet the item's requirements. Other
	 * types, and consumable ids not listed, do nothing.
	 */
	void useMenuItem(int slot) {
		final int id = player.bagItems[slot], lvl = player.bagUpgrades[slot], element = player.bagElements[slot];

		switch (itemTable.slotType[id]) {
		case 0:
			// Item 1 refills HP and item 3 refills MP to the maximum.
			if (id == 1) {
				player.hp = player.maxHp;
				player.removeItemAt(slot);
			} else if (id == 3) {
				player.mp = player.maxMp;
				player.removeItemAt(slot);
			} else if (id == 10) {
				// Item 10 returns to town: maps 0 to 2 go to map 0 at (11, 17), and maps above 3
				// go to map 4 at (9, 16). On map 3 the camera stays put, but the item is still
				// used and the level reloaded.
				if (player.mapIndex < 3) {
					player.mapIndex = 0;
					world.currentMap = 0;
					cameraX = 11 - screenWidth / 16 / 2;
					cameraY = 17 - screenHeight / 16 / 2;
				} else if (player.mapIndex > 3) {
					player.mapIndex = 4;
					world.currentMap = 4;
					cameraX = 9 - screenWidth / 16 / 2;
					cameraY = 16 - screenHeight / 16 / 2;
				}

				player.tileX = cameraX + screenWidth / 16 / 2;
				player.tileY = cameraY + screenHeight / 16 / 2;
				player.removeItemAt(slot);

				loadLevel();
			} else if (id == 5) {
				player.statPoints += 2;

				player.removeItemAt(slot);
				showMessage("\u0110i\u00ea\u0309m thu\u00f4\u0323c ti\u0301nh+2!", screenWidth / 2
						- textWidth("\u0110i\u00ea\u0309m thu\u00f4\u0323c ti\u0301nh+2!") / 2,
						screenHeight / 2 - 26);
			} else if (id == 9) {
				// Items 9, 11 and 13 set the element of a chosen equipment item to 3, 1 and 2
				// respectively. Cancelling keeps the item, and choosing a consumable is refused.
				String sb = "Ch\u1ecdn trang b\u1ecb";
				showMessage(sb, screenWidth / 2 - textWidth(sb) / 2,
						screenHeight / 2 - 26);
				int sel = openItemMenu(false, 0);
				if (sel == -1)
					break;
				if (itemTable.slotType[player.bagItems[sel]] == 0) {

					showMessage("Ko tha\u0300ng c\u00f4ng!", screenWidth / 2
							- textWidth("Ko tha\u0300ng c\u00f4ng!") / 2, screenHeight
							/ 2 - 26);
					break;
				}

				player.bagElements[sel] = 3;
				player.removeItemAt(slot);
				showMessage("Tha\u0300nh c\u00f4ng!", screenWidth / 2
						- textWidth("Tha\u0300nh c\u00f4ng!") / 2, screenHeight / 2 - 26);
			} else if (id == 11) {
				String sb = "Ch\u1ecdn trang b\u1ecb";
				showMessage(sb, screenWidth / 2 - textWidth(sb) / 2,
						screenHeight / 2 - 26);
				int sel = openItemMenu(false, 0);
				if (sel == -1)
					break;
				if (itemTable.slotType[player.bagItems[sel]] == 0) {

					showMessage("Ko tha\u0300ng c\u00f4ng!", screenWidth / 2
							- textWidth("Ko tha\u0300ng c\u00f4ng!") / 2, screenHeight
							/ 2 - 26);
					break;
				}

				player.bagElements[sel] = 1;
				player.removeItemAt(slot);
				showMessage("Tha\u0300nh c\u00f4ng!", screenWidth / 2
						- textWidth("Tha\u0300nh c\u00f4ng!") / 2, screenHeight / 2 - 26);
			} else if (id == 13) {
				String sb = "Ch\u1ecdn trang b\u1ecb";
				showMessage(sb, screenWidth / 2 - textWidth(sb) / 2,
						screenHeight / 2 - 26);
				int sel = openItemMenu(false, 0);
				if (sel == -1)
					break;
				if (itemTable.slotType[player.bagItems[sel]] == 0) {

					showMessage("Ko tha\u0300ng c\u00f4ng!", screenWidth / 2
							- textWidth("Ko tha\u0300ng c\u00f4ng!") / 2, screenHeight
							/ 2 - 26);
					break;
				}

				player.bagElements[sel] = 2;
				player.removeItemAt(slot);
				showMessage("Tha\u0300nh c\u00f4ng!", screenWidth / 2
						- textWidth("Tha\u0300nh c\u00f4ng!") / 2, screenHeight / 2 - 26);
			} else if (id == 12) {
				String sb = "Cho\u0323n \u0111\u00f4\u0300 c\u00e2\u0300n n\u00e2ng c\u00e2\u0301p";
				showMessage(sb, screenWidth / 2 - textWidth(sb) / 2,
						screenHeight / 2 - 26);
				int sel = openItemMenu(false, 0);
				if (sel == -1)
					break;
				if (itemTable.slotType[player.bagItems[sel]] == 0) {

					showMessage("Ko th\u1ec3 n\u00e2ng c\u1ea5p!", screenWidth / 2
							- textWidth("Ko th\u1ec3 n\u00e2ng c\u1ea5p!") / 2,
							screenHeight / 2 - 26);
					break;
				}
				// An upgrade succeeds when a roll of 0 to 100 exceeds 10 per current level. At +3,
				// rolls 31 to 100 succeed, about 70 in 101; from +10 up it never succeeds. The
				// item is consumed either way.
				if (Math.abs(rng.nextInt() % 101) - player.bagUpgrades[sel]
						* 10 > 0) {
					player.bagUpgrades[sel]++;
					showMessage("\u0110a\u0303 n\u00e2ng c\u1ea5p!", screenWidth / 2
							- textWidth("\u0110a\u0303 n\u00e2ng c\u1ea5p!") / 2, screenHeight / 2 - 26);
				} else {
					showMessage("N\u00e2ng c\u1ea5p ho\u0309ng!", screenWidth / 2
							- textWidth("N\u00e2ng c\u1ea5p ho\u0309ng!") / 2, screenHeight
							/ 2 - 26);
				}
				player.removeItemAt(slot);
			}
			break;
		case 3:
		case 6:
		case 4:
		case 5:
		case 1:
			// Requirements scale with the upgrade level: +2 adds 6 strength and 4 agility.
			if ((player.strength >= itemTable.strengthReq[id] + lvl * 3)
					&& player.agility >= itemTable.agilityReq[id] + lvl * 2) {
				player.equip(id, lvl, element, itemTable.slotType[id]);
				player.removeItemAt(slot);
				break;
			}
			showMessage("Ko \u0111a\u0323t y\u00eau c\u1ea7u", screenWidth / 2
					- gfx.getFont().stringWidth("Ko \u0111a\u0323t y\u00eau c\u1ea7u") / 2,
					screenHeight / 2 - 10);
			return;
		}
	}

	/**
	 * Builds a new framed panel image of the given size from 5x5 corners and 10 px edge pieces cut
	 * from talkFrame, over a light grey fill inset 3 px. Edge pieces tile every 10 px, and a last
	 * piece placed flush with the far end closes sizes that are not multiples of 10. Callers build
	 * their panel once, before their loop.
	 */
	Image createPanelImage(int width, int height) {
		Image result = Image.createImage(width, height);
		Graphics panelGfx = result.getGraphics();
		panelGfx.setColor(209, 209, 209);
		panelGfx.fillRect(3, 3, width - 6, height - 6);
		panelGfx.drawRegion(talkFrame, 0, 0, 5, 5, Sprite.TRANS_NONE, 0, 0,
				Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, talkFrame.getWidth() - 5, 0, 5, 5,
				Sprite.TRANS_NONE, width - 5, 0,
				Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, 0, talkFrame.getHeight() - 5, 5, 5,
				Sprite.TRANS_NONE, 0, height - 5,
				Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, talkFrame.getWidth() - 5,
				talkFrame.getHeight() - 5, 5, 5, Sprite.TRANS_NONE, width - 5,
				height - 5, Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < (width - 6) / 10; k++)
			panelGfx.drawRegion(talkFrame, 4, 0, 10, 3, Sprite.TRANS_NONE,
					k * 10 + 3, 0, Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < (width - 6) / 10; k++)
			panelGfx.drawRegion(talkFrame, 19, 0, 10, 4, Sprite.TRANS_NONE,
					k * 10 + 3, height - 4, Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < (height - 6) / 10; k++)
			panelGfx.drawRegion(talkFrame, 0, 4, 3, 10, Sprite.TRANS_NONE, 0,
					4 + k * 10, Graphics.TOP | Graphics.LEFT);
		for (int k = 0; k < (height - 6) / 10; k++)
			panelGfx.drawRegion(talkFrame, 36, 4, 3, 10, Sprite.TRANS_NONE,
					width - 3, 3 + k * 10, Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, 4, 0, 10, 3, Sprite.TRANS_NONE, width
				- 10 - 3, 0, Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, 19, 0, 10, 4, Sprite.TRANS_NONE, width
				- 10 - 3, height - 4, Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, 0, 4, 3, 10, Sprite.TRANS_NONE, 0,
				height - 3 - 10, Graphics.TOP | Graphics.LEFT);
		panelGfx.drawRegion(talkFrame, 36, 4, 3, 10, Sprite.TRANS_NONE, width
				- 3, height - 3 - 10, Graphics.TOP | Graphics.LEFT);
		return result;
	}

	/**
	 * Draws white text with a 1 px black outline by stamping it at four offsets, then once on top;
	 * the graphics colour is left white.
	 */
	void drawOutlinedText(String text, int x, int y) {
		gfx.setColor(0, 0, 0);
		gfx.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		gfx.setColor(255, 255, 255);
		gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same outline technique with caller colours given as 0xRRGGBB.
	 */
	void drawColoredText(String text, int x, int y, int textColor,
			int outlineColor) {
		gfx.setColor(outlineColor);
		gfx.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		gfx.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		gfx.setColor(textColor);
		gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** the powers of ten that digitCount and drawNumber divide by */
	final int[] divisors = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	/**
	 * This counts decimal digits for values up to 10 digits. Zero and single digits give 1.
	 */
	int digitCount(int value) {
		int count = 1;
		while (count < divisors.length && value / divisors[count] > 0)
			count++;
		return count;
	}

	int textWidth(String text) {
		return gfx.getFont().stringWidth(text);
	}

	/**
	 * Draws the value with digit images, most significant digit first, each glyph a tenth of the
	 * strip's width: 305 draws glyph 3 (305 / 100), then 0 (5 / 10), then 5.
	 */
	void drawNumber(int x, int y, int value, int digitSet) {
		int width, height;

		int count, divisor;
		count = digitCount(value);
		divisor = digitCount(value);
		width = digitImages[digitSet].getWidth() / 10;
		height = digitImages[digitSet].getHeight();
		while (divisor > 0) {
			gfx.drawRegion(digitImages[digitSet], width * (value / divisors[divisor - 1]), 0, width, height, Sprite.TRANS_NONE, x + (count - divisor) * width, y, Graphics.TOP | Graphics.LEFT);
			value %= divisors[divisor - 1];
			divisor--;
		}
	}

	/**
	 * Draws the 7x9 glyph at position index of signImg.
	 */
	void drawSignIcon(int x, int y, int index) {
		gfx.drawRegion(signImg, 7 * index, 0, 7, 9, Sprite.TRANS_NONE, x,
				y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Derives attack and defence from stats and gear. minAttack = strength / 2 + weapon base + 3
	 * per upgrade; maxAttack = strength + weapon maxAttack + 3 per upgrade; defence = agility / 2
	 * + each armour base + 2 per upgrade. Strength 20 with a weapon of base 5 and max 9 at +1
	 * gives 18 to 32. The element bonuses are zeroed and recounted, so repeated calls never stack
	 * them.
	 */
	void recalculateStats() {
		player.nextLevelExp = player.calcNextLevelExp();
		player.maxHp = player.calcMaxHp();
		player.maxMp = player.calcMaxMp();
		player.minAttack = player.strength / 2 + itemTable.baseStat[player.weapon] + player.weaponUpgrade * 3;
		player.maxAttack = player.strength + itemTable.maxAttack[player.weapon] + player.weaponUpgrade * 3;
		player.defense = 0;
		player.defense += player.agility / 2 + itemTable.baseStat[player.armor[0]] + player.armorUpgrade[0] * 2;
		player.defense += itemTable.baseStat[player.armor[1]] + player.armorUpgrade[1] * 2;
		player.defense += itemTable.baseStat[player.armor[2]] + player.armorUpgrade[2] * 2;
		player.defense += itemTable.baseStat[player.armor[3]] + player.armorUpgrade[3] * 2;
		player.addHp(0);
		player.addMp(0);
		player.dodgeRate = 0;
		player.regenBonus = 0;
		player.attackBonus = 0;
		// thuộc tính: 1 tăng né tránh, 2 tăng hồi phục, 3 tăng tấn công
		for (int i = 0; i < 4; i++) {
			switch (player.armorElement[i]) {
			case 1:
				player.dodgeRate += 10;
				break;
			case 2:
				player.regenBonus += 2;
				break;
			case 3:
				player.attackBonus += 5;
				break;
			}
		}
		switch (player.weaponElement) {
		case 1:
			player.dodgeRate += 10;
			break;
		case 2:
			player.regenBonus += 2;
			break;
		case 3:
			player.attackBonus += 5;
			break;
		}
		// attackBonus raises both ends of the range.
		player.minAttack += player.attackBonus;
		player.maxAttack += player.attackBonus;
	}

	/**
	 * Blocking message box at (x, y) with an OK line, waiting for fire, 5 or either soft key.
	 * pendingKey is cleared before and after, so neither the opening key nor the closing key
	 * reaches the caller. The box is drawn over the last frame without advancing the world.
	 */
	void showMessage(String text, int x, int y) {
		pendingKey = 0;
		final int width = textWidth(text) + 12;
		Image panel = createPanelImage(width, 52);
		do {
			gfx.drawImage(panel, x, y, Graphics.TOP | Graphics.LEFT);
			gfx.setColor(255, 255, 255);
			gfx.drawString(text, x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
			gfx.setColor(0, 0, 0);
			gfx.drawString("OK", x + width / 2 - textWidth("OK") / 2, y + 26,
					Graphics.TOP | Graphics.LEFT);
			flushGraphics();
			sleep(50);
		} while (pendingKey != KEY_FIRE && pendingKey != KEY_SOFT_LEFT
				&& pendingKey != KEY_SOFT_RIGHT && pendingKey != KEY_NUM5);
		pendingKey = 0;
	}

	/**
	 * Blocking vertical menu at (x, y), 20 px per row, sized to the widest option. Fire, 5 or the
	 * left soft key return the row. The right soft key returns -1 and leaves pendingKey set, so
	 * the caller's loop sees that key too.
	 */
	int showOptionMenu(String[] options, int x, int y) {
		int w = 0, cursor = 0;
		pendingKey = 0;
		for (int k = 0; k < options.length; k++) {
			if (textWidth(options[k]) > w)
				w = textWidth(options[k]);
		}
		w += 12;
		Image panel = createPanelImage(w, (options.length * 20 + 12));
		for (;;) {
			gfx.drawImage(panel, x, y, Graphics.TOP | Graphics.LEFT);
			gfx.setColor(0, 0, 0);
			gfx.fillRect(x + 3, y + 6 + cursor * 20,
					textWidth(options[cursor]) + 6, 20);
			for (int k = 0; k < options.length; k++) {
				gfx.setColor(255, 255, 255);
				gfx.drawString(options[k], x + 6, y + 6 + k * 20,
						Graphics.TOP | Graphics.LEFT);
			}
			flushGraphics();
			sleep(50);
			if ((pendingKey == UP || pendingKey == KEY_NUM2) && cursor > 0) {
				cursor--;
				pendingKey = 0;
			} else if ((pendingKey == DOWN || pendingKey == KEY_NUM8)
					&& cursor < options.length - 1) {
				cursor++;
				pendingKey = 0;
			} else {
				if (pendingKey == KEY_FIRE || pendingKey == KEY_SOFT_LEFT
						|| pendingKey == KEY_NUM5) {
					pendingKey = 0;
					return cursor;
				} else if (pendingKey == KEY_SOFT_RIGHT)
					return -1;
			}
		}
	}

	/**
	 * Returns entry index of the ';'-separated /texts/msinfo.txt, wrapped to 140 px; the main menu
	 * passes questId.
	 */
	Vector loadMessageInfo(int index) {
		InputStream is = getClass().getResourceAsStream("/texts/msinfo.txt");
		char[] buf = new char[256];
		StringBuffer sb = new StringBuffer();
		String text = null;
		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			int n;
			try {
				while ((n = isr.read(buf, 0, buf.length)) > -1) {
					sb.append(buf, 0, n);
				}
				text = sb.toString();
				isr.close();
				is.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		String[] infos = TextUtil.split(text, ";");
		return TextUtil.wrap(gfx.getFont(), infos[index], 140);
	}

	/**
	 * Full-screen confirmation for a shop entry: the left soft key confirms, and the right soft
	 * key, fire or 5 decline. It polls every 50 ms, then redraws the world and HUD for whatever
	 * comes next.
	 */
	boolean confirmPurchase(String itemName) {
		String s = "\u00c2\u0301n \u201cOK\u201d \u0111\u00ea\u0309 g\u01b0\u0309i SMS, 0\u0111/1 tin (\u0111a\u0303 crack r\u00f4\u0300i kho\u0309i lo).";
		new StringBuffer("Mua").append(itemName);
		Vector texts = TextUtil.wrap(gfx.getFont(), s, screenWidth - 20);
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		drawOutlinedText(itemName, screenWidth / 2 - textWidth(itemName) / 2,
				15);

		for (int i = 0; i < texts.size(); i++)
			drawOutlinedText(texts.elementAt(i).toString(), 10, 39 + 24 * i);

		drawOutlinedText("Quay la\u0323i",
				screenWidth - textWidth("Quay la\u0323i") - 5, screenHeight - 20);
		drawOutlinedText("OK", 5, screenHeight - 20);
		flushGraphics();
		boolean result;
		for (;;) {
			if (pendingKey == KEY_SOFT_LEFT) {
				result = true;
				break;
			} else if (pendingKey == KEY_SOFT_RIGHT || pendingKey == KEY_NUM5
					|| pendingKey == KEY_FIRE) {
				result = false;
				break;
			} else
				sleep(50);
		}

		renderFrame();
		drawHud();
		pendingKey = 0;
		return result;
	}

	/**
	 * Blocking list of 12 store entries with four visible. cursor is the row, 0 to 3, within the
	 * window and scroll is the first entry shown, so the selected entry is scroll + cursor.
	 * Confirming goes through confirmPurchase and then Billing.purchase(0); on success the entry's
	 * effect is applied and a message shown.
	 */
	void showShopMenu() {
		int cursor = 0, scroll = 0;
		pendingKey = 0;
		String[] shopItems = { "T\u01b0\u0323 \u0111\u00f4\u0323ng buff", "x2 EXP", "M\u01a1\u0309 h\u00ea\u0301t skill",
				"100000 va\u0300ng", "\u0110a\u0301 quy\u0301 x10", "Lo\u0323 Th\u00e2\u0300n x5",
				"Nh\u00e2\u0323n T\u00e2\u0309y \u0110i\u00ea\u0309m", "B\u00f4\u0323 R\u00f4\u0300ng Th\u00e2\u0300n",
				"\u0110a\u0301 Gio\u0301*5", "\u0110a\u0301 Va\u0300ng*5", "\u0110a\u0301 L\u01b0\u0309a*5",
				"T\u0103ng 3 c\u00e2\u0301p" };
		String[] details = {
				"Khi h\u00ea\u0301t ma\u0301u v\u00e0 mana, se\u0303 du\u0300ng t\u1ef1 \u0111\u1ed9ng buff",
				"x2 EXP (c\u00f3 th\u1ec3 t\u00edch l\u0169y)",
				"Ho\u0323c h\u00ea\u0301t k\u1ef9 n\u0103ng (g\u1ed3m c\u1ea3 k\u1ef9 n\u0103ng \u1ea9n)",
				"Nh\u00e2\u0323n 100000 va\u0300ng",
				"T\u0103ng c\u01b0\u1eddng trang bi\u0323, t\u1ef7 l\u1ec7 (100%)",
				"T\u0103ng 2 \u0111i\u00ea\u0309m thu\u00f4\u0323c ti\u0301nh",
				"C\u00f4\u0323ng la\u0323i thu\u00f4\u0323c ti\u0301nh",
				"5 ma\u0309ng trang bi\u0323",
				"Kh\u1ea3m ne\u0301 tra\u0301nh t\u1ef7 l\u1ec7 10%",
				"T\u0103ng 2 \u0111i\u00ea\u0309m khi h\u00f4\u0300i ma\u0301u",
				"Th\u00eam 5 \u0111i\u00ea\u0309m t\u00e2\u0301n c\u00f4ng",
				"" };
		String suffix = ".T\u00f4\u0309ng c\u00f4\u0323ng 0\u0111";
		Image panel = createPanelImage(161, 200);
		Vector texts = TextUtil.wrap(gfx.getFont(), details[0] + suffix, 142);
		Image arrow = null;
		try {
			arrow = Image.createImage("/sys/up.png");
		} catch (Exception e) {
		}
		int panelX = screenWidth / 2 - 80, panelY = (screenHeight - 200) / 2;

		renderFrame();
		drawHud();
		for (;;) {
			frameCounter++;
			gfx.drawImage(panel, panelX, panelY, Graphics.TOP | Graphics.LEFT);
			for (int i = scroll; i < (scroll + 4); i++)
				drawOutlinedText(shopItems[i], panelX + 8, panelY + 5 + (i - scroll) * 24);
			if (scroll + cursor == 0 && player.autoBuff)
				drawColoredText(shopItems[0] + "(Co\u0301 th\u01b0\u0323c)", panelX + 8, panelY + 5 + cursor * 24, 0xFFFFFF, 0xFF0000);
			else if (scroll + cursor == 1)
				drawColoredText(shopItems[1] + "(hi\u00ea\u0323n ta\u0323i" + player.expMultiplier + "L\u00e2\u0300n)",
						panelX + 8, panelY + 5 + cursor * 24, 0xFFFFFF, 0xFF0000);
			else
				drawColoredText(shopItems[scroll + cursor], panelX + 8, panelY + 5
						+ cursor * 24, 0xFFFFFF, 0xFF0000);
			gfx.setColor(109, 109, 109);
			gfx.fillRect(panelX + 8, panelY + 100, 145, 90);
			for (int i = 0; i < texts.size(); i++)
				drawOutlinedText(texts.elementAt(i).toString(), panelX + 10,
						panelY + 102 + 24 * i);
			if (scroll > 0 && frameCounter % 4 < 2)
				gfx.drawImage(arrow, panelX + 143, panelY + 5, Graphics.TOP
						| Graphics.LEFT);
			if (scroll < shopItems.length - 4 && frameCounter % 4 < 2)
				gfx.drawRegion(arrow, 0, 0, 12, 9, Sprite.TRANS_ROT180,
						panelX + 143, panelY + 77, Graphics.TOP | Graphics.LEFT);

			drawOutlinedText("Quay la\u0323i",
					screenWidth - textWidth("Quay la\u0323i") - 5, screenHeight - 20);
			drawOutlinedText("OK", 5, screenHeight - 20);
			flushGraphics();
			sleep(50);
			if (pendingKey == KEY_SOFT_RIGHT) {
				pendingKey = 0;
				return;
			} else if (pendingKey == DOWN || pendingKey == KEY_NUM8) {
				if (cursor < 3)
					cursor++;
				else {
					if (scroll + 4 < shopItems.length)
						scroll++;
				}
				// The detail text is re-wrapped whenever the selection moves.
				texts = TextUtil.wrap(gfx.getFont(), details[scroll + cursor] + suffix, 142);
				pendingKey = 0;
			} else if (pendingKey == UP || pendingKey == KEY_NUM2) {
				if (cursor > 0)
					cursor--;
				else if (scroll > 0)
					scroll--;
				texts = TextUtil.wrap(gfx.getFont(), details[scroll + cursor] + suffix, 142);
				pendingKey = 0;
			} else if (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5
					|| pendingKey == KEY_SOFT_LEFT) {
				pendingKey = 0;
				if (confirmPurchase(shopItems[scroll + cursor])) {
					if (!Billing.purchase(0)) {
						showMessage("Ko tha\u0300nh c\u00f4ng!", screenWidth / 2
								- textWidth("Ko tha\u0300nh c\u00f4ng!") / 2, screenHeight
								/ 2 - 26);
						continue;
					}
					switch (scroll + cursor) {
					case 0:
						player.autoBuff = true;
						break;
					case 1:
						player.expMultiplier++;
						break;
					case 2:
						// Fills skill slots 2 to 7 with skills 3 to 8.
						for (int i = 3; i < 9; i++)
							player.skills[i - 1] = i;
						break;
					case 3:
						player.gold += 100000;
						break;
					case 4:
						player.addItem(12, 0, 0, 10);
						break;
					case 5:
						player.addItem(5, 0, 0, 5);
						break;
					case 6:
						// Stat reset: strength goes back to 6 and the other stats to 1, the
						// difference is refunded as points, and all gear is moved to the bag.
						player.statPoints += player.strength - 6;
						player.strength = 6;
						player.statPoints += player.agility - 1;
						player.agility = 1;
						player.statPoints += player.intellect - 1;
						player.intellect = 1;
						player.statPoints += player.vitality - 1;
						player.vitality = 1;
						for (int i = 0; i < 4; i++) {
							player.addItem(player.armor[i], player.armorUpgrade[i], player.armorElement[i], 1);
							player.unequip(player.armor[i], player.armorUpgrade[i], player.armorElement[i]);
						}
						player.addItem(player.weapon, player.weaponUpgrade, player.weaponElement,
								1);
						player.unequip(player.weapon, player.weaponUpgrade, player.weaponElement);
						recalculateStats();
						break;
					case 7:
						player.addItem(28, 0, 0, 1);
						player.addItem(35, 0, 0, 1);
						player.addItem(41, 0, 0, 1);
						player.addItem(46, 0, 0, 1);
						player.addItem(52, 0, 0, 1);
						break;
					case 8:
						player.addItem( 11, 0, 0, 5);
						break;
					case 9:
						player.addItem( 13, 0, 0, 5);
						break;
					case 10:
						player.addItem( 9, 0, 0, 5);
						break;
					case 11:
						// Three level-up popups, stacked one tile apart.
						addPopup(3, 0, player.tileX, player.tileY - 1, 0);
						addPopup(3, 0, player.tileX, player.tileY - 2, 0);
						addPopup(3, 0, player.tileX, player.tileY - 3, 0);
						player.levelUp();
						player.levelUp();
						player.levelUp();
						recalculateStats();
						break;
					}
					String s = "\u0110a\u0303 mua!";
					showMessage(s,
							screenWidth / 2 - textWidth(s) / 2, screenHeight
							/ 2 - 26);
				}

			}

		}
	}

	/**
	 * Six-tab menu: 0 stats, 1 equipment, 2 bag, 3 skills, 4 quest text, 5 settings. Outside edit
	 * mode, left and right switch tabs. Fire, 5 or the left soft key enter edit mode on every tab
	 * but 4; in edit mode the arrows move a cursor and fire acts. The right soft key leaves edit
	 * mode, or closes the menu when not editing, and the method returns 0.
	 */
	int showMainMenu() {
		pendingKey = 0;
		int[] cursorX = new int[5], cursorY = new int[5], slotItem = new int[5], slotUpgrade = new int[5], slotElement = new int[5];
		int pos1 = screenWidth / 2 - 80, pos2 = (screenHeight - 200) / 2;
		Image pref = null, tabs = null, mun = null, icons = null, mun_text = null, chs1 = null, chs2 = null;
		Image panel = createPanelImage(161, 181);
		int scroll = 0;
		String[] elementNames = { "", "Gio\u0301", "Kim", "L\u01b0\u0309a" };
		try {
			pref = Image.createImage("/sys/menu0.png");
			tabs = Image.createImage("/sys/menu1.png");
			mun = Image.createImage("/sys/menu2.png");
			icons = Image.createImage("/sys/munebarm.png");
			mun_text = Image.createImage("/sys/mune_text.png");
			chs1 = Image.createImage("/sys/chsbar1.png");
			chs2 = Image.createImage("/sys/chsbar2.png");
		} catch (Exception e) {
		}
		int tab = 0;
		int cursor = 0;
		boolean editing = false;
		// The quest text is loaded once, when the menu opens.
		Vector questLines = loadMessageInfo(player.questId);
		Vector skillLines = TextUtil.wrap(gfx.getFont(), PlayerState.skillDescriptions[player.skills[0]],
				138);
		renderFrame();
		drawHud();

		// The loop ends once the right soft key is seen while not editing.
		for (; pendingKey != KEY_SOFT_RIGHT || editing;) {
			frameStart = System.currentTimeMillis();
			frameCounter++;
			gfx.drawImage(pref, pos1, pos2, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(panel, pos1, pos2 + 19, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(icons, 0, 0, 12, 13, Sprite.TRANS_NONE, pos1, pos2 + 19, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(icons, 0, 0, 12, 13, Sprite.TRANS_MIRROR, pos1 + 149, pos2 + 19, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(icons, 0, 0, 12, 13, Sprite.TRANS_MIRROR_ROT180, pos1, pos2 + 186, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(icons, 0, 0, 12, 13, Sprite.TRANS_ROT180,
					pos1 + 149, pos2 + 186, Graphics.TOP | Graphics.LEFT);
			gfx.drawImage(tabs, pos1 + 11 + tab * 23, pos2, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(mun, 23 * tab + 11, 0, 21, 23, 0, pos1 + 11 + 23
					* tab, pos2, Graphics.TOP | Graphics.LEFT);
			switch (tab) {
			// thông tin chính
			case 0:
				gfx.drawRegion(hudBarFrame, 0, 0, 28, 28, Sprite.TRANS_NONE,
						pos1 + 16, pos2 + 32, Graphics.TOP | Graphics.LEFT);
				gfx.drawRegion(mun_text, 0, 0, 28, 15, 0, pos1 + 17, pos2 + 64, Graphics.TOP | Graphics.LEFT);
				gfx.drawRegion(mun_text, 30, 1, 28, 16, 0, pos1 + 64, pos2 + 30, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 95, pos2 + 32, player.level, 0);
				gfx.drawRegion(mun_text, 0, 22, 28, 16, 0, pos1 + 64, pos2
						+ 47, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 95, pos2 + 49, player.hp, 0);
				drawSignIcon(pos1 + 95 + digitCount(player.hp) * 7, pos2 + 49, 0);
				drawNumber(pos1 + 95 + digitCount(player.hp) * 7 + 7, pos2 + 49, player.maxHp, 0);
				gfx.drawRegion(mun_text, 30, 21, 28, 16, 0, pos1 + 64, pos2 + 64, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 95, pos2 + 67, player.mp, 0);
				drawSignIcon(pos1 + 95 + digitCount(player.mp) * 7, pos2 + 67, 0);
				drawNumber(pos1 + 95 + digitCount(player.mp) * 7 + 7, pos2 + 67, player.maxMp, 0);

				gfx.drawRegion(mun_text, 0, 42, 28, 16, 0, pos1 + 17, pos2 + 82, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 48, pos2 + 85, player.exp, 0);
				drawSignIcon(pos1 + 48 + digitCount(player.exp) * 7, pos2 + 85, 0);
				drawNumber(pos1 + 48 + digitCount(player.exp) * 7 + 7, pos2 + 85, player.nextLevelExp, 0);


				gfx.setColor(109, 109, 109);
				gfx.fillRoundRect(pos1 + 11, pos2 + 102, 138, 48, 16, 16);
				gfx.drawRegion(mun_text, 0, 63, 52, 16, 0, pos1 + 11, pos2 + 154, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 63, pos2 + 155, player.statPoints, 0);

				gfx.drawRegion(mun_text, 0, 84, 28, 15, 0, pos1 + 17, pos2 + 108, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 45, pos2 + 111, player.strength, 0);
				gfx.drawRegion(mun_text, 30, 84, 28, 15, 0, pos1 + 84, pos2 + 108, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 112, pos2 + 111, player.agility, 0);
				gfx.drawRegion(mun_text, 0, 105, 28, 15, 0, pos1 + 17, pos2 + 130, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 45, pos2 + 133, player.vitality, 0);
				gfx.drawRegion(mun_text, 30, 105, 28, 15, 0, pos1 + 84, pos2 + 130, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 112, pos2 + 133, player.intellect, 0);
				gfx.drawRegion(throwImg, 0, 0, 14, 12, Sprite.TRANS_NONE, pos1 + 11, pos2 + 176, Graphics.TOP | Graphics.LEFT);
				drawNumber(pos1 + 27, pos2 + 176, player.gold, 0);
				// The cursor spots sit just right of each stat number, so they are recomputed
				// every frame as the numbers change width. Cursors 0 to 3 are strength, agility,
				// vitality and intellect in a 2x2 grid.
				cursorX = new int[]{(45+digitCount(player.strength)*7),(112+digitCount(player.agility)*7),(45+digitCount(player.vitality)*7),(112+digitCount(player.intellect)*7)};
				cursorY = new int[]{111,111,133,133};
				if (frameCounter % 3 < 2 && editing)
					gfx.drawImage(chs1, pos1 + cursorX[cursor], pos2 + cursorY[cursor],
							Graphics.LEFT | Graphics.TOP);
				break;
			// trang bị
			case 1:
				itemTable.drawIcon(gfx, pos1 + 83, pos2 + 32, player.armor[0]);
				itemTable.drawIcon(gfx, pos1 + 83, pos2 + 56, player.armor[1]);
				itemTable.drawIcon(gfx, pos1 + 83, pos2 + 80, player.armor[3]);

				itemTable.drawIcon(gfx, pos1 + 57, pos2 + 56, player.armor[2]);
				itemTable.drawIcon(gfx, pos1 + 57, pos2 + 80, player.weapon);

				gfx.drawRegion(mun_text, 0, 126, 28, 15, 0, pos1 + 107, pos2 + 32, Graphics.TOP| Graphics.LEFT);
				gfx.drawRegion(mun_text, 30, 126, 28, 15, 0, pos1 + 107, pos2 + 57, Graphics.TOP| Graphics.LEFT);
				gfx.drawRegion(mun_text, 30, 147, 28, 15, 0, pos1 + 107, pos2 + 81, Graphics.TOP| Graphics.LEFT);
				gfx.drawRegion(mun_text, 0, 147, 28, 15, 0, pos1 + 22, pos2 + 57, Graphics.TOP| Graphics.LEFT);
				gfx.drawRegion(mun_text, 0, 168, 28, 15, 0, pos1 + 22, pos2 + 81, Graphics.TOP| Graphics.LEFT);
				gfx.drawRegion(mun_text, 0, 189, 39, 15, 0, pos1 + 22, pos2 + 105, Graphics.TOP| Graphics.LEFT);
				gfx.drawRegion(mun_text, 0, 210, 39, 15, 0, pos1 + 22, pos2 + 125, Graphics.TOP| Graphics.LEFT);
				drawNumber(pos1 + 63, pos2 + 108, player.minAttack, 0);
				drawSignIcon(pos1 + 64 + digitCount(player.minAttack) * 7, pos2 + 108, 1);
				drawNumber(pos1 + 64 + digitCount(player.minAttack) * 7 + 7, pos2 + 108, player.maxAttack, 0);
				drawNumber(pos1 + 63, pos2 + 128, player.defense, 0);

				gfx.setColor(109, 109, 109);
				gfx.fillRoundRect(pos1 + 13, pos2 + 146, 134, 40, 8, 8);
				// The slot order armor 0, 1, 3, 2, then the weapon, matches the icon spots in
				// cursorX/cursorY. The fire handler in edit mode reads these arrays as filled by
				// this frame's drawing.
				slotItem = new int[]{player.armor[0],player.armor[1],player.armor[3],player.armor[2],player.weapon};
				slotUpgrade = new int[]{player.armorUpgrade[0],player.armorUpgrade[1],player.armorUpgrade[3],player.armorUpgrade[2],player.weaponUpgrade};
				slotElement = new int[]{player.armorElement[0],player.armorElement[1],player.armorElement[3],player.armorElement[2],player.weaponElement};
				cursorX = new int[]{83, 83, 83, 57, 57};
				cursorY = new int[]{32, 56, 80, 56, 80};
				if (frameCounter % 3 < 2 && editing)
					gfx.drawImage(chs2, pos1 + cursorX[cursor] - 3, pos2 + cursorY[cursor]- 3, Graphics.LEFT | Graphics.TOP);
				

				StringBuffer sb = new StringBuffer(elementNames[slotElement[cursor]]);
				sb.append(itemTable.names[slotItem[cursor]]);
				if (slotUpgrade[cursor] > 0)
					sb.append("+").append(slotUpgrade[cursor]);
				drawOutlinedText(sb.toString(), pos1 + 25, pos2 + 148);
				if (itemTable.slotType[slotItem[cursor]] == 1) {
					drawOutlinedText("T\u00e2\u0301n c\u00f4ng", pos1 + 25, pos2 + 168);
					int atk = itemTable.baseStat[slotItem[cursor]] + slotUpgrade[cursor]* 3;
					drawOutlinedText((String.valueOf(atk) + " -"), pos1 + 25 + textWidth("T\u00e2\u0301n c\u00f4ng 0"), pos2 + 168);
					drawOutlinedText(String.valueOf(itemTable.maxAttack[slotItem[cursor]] + slotUpgrade[cursor] * 3),
							pos1 + 25 + textWidth("T\u00e2\u0301n c\u00f4ng 0  _" + String.valueOf(atk)), pos2 + 168);
					// For a weapon, the case ends here.
					break;
				}
				if (itemTable.slotType[slotItem[cursor]] > 1 && itemTable.slotType[slotItem[cursor]] < 7) {
					drawOutlinedText("Pho\u0300ng thu\u0309", pos1 + 25, pos2 + 168);
					drawOutlinedText(String.valueOf(itemTable.baseStat[slotItem[cursor]] + slotUpgrade[cursor] * 2), pos1 + 25 + textWidth("Pho\u0300ng thu\u0309 0"), pos2 + 168);
				}
				break;
			// túi
			case 2:
				for (int i = 0; i < 21; i++) {
					itemTable.drawIcon(gfx, i % 7 * 21 + pos1 + 6, i / 7 * 21 + pos2 + 34, player.bagItems[i + scroll]);
				}
				gfx.setColor(109, 109, 109);
				gfx.fillRect(pos1 + 11, pos2 + 100, 138, 90);
				gfx.setColor(255, 255, 255);
				gfx.fillRect(pos1 + 152, pos2 + 37, 3, 50);
				gfx.setColor(0, 0, 0);
				gfx.drawRect(pos1 + 152, pos2 + 37, 3, 50);
				gfx.fillRect(pos1 + 153, pos2 + 38 + scroll, 2, 7);
				if (frameCounter % 3 < 2 && editing) {
					gfx.drawImage(chs2, cursor % 7 * 21 + pos1 + 4, cursor / 7 * 21 + pos2 + 32, Graphics.LEFT | Graphics.TOP);
				}
				// Same bag view and stats as openItemMenu.
				sb = new StringBuffer(elementNames[player.bagElements[cursor + scroll]]);
				sb.append(itemTable.names[player.bagItems[cursor + scroll]]);
				if (player.bagUpgrades[cursor + scroll] > 0)
					sb.append("+").append(player.bagUpgrades[cursor + scroll]);
				drawOutlinedText(sb.toString(), pos1 + 18, pos2 + 105);
				if (itemTable.slotType[player.bagItems[cursor + scroll]] == 1) {
					drawOutlinedText("T\u00e2\u0301n c\u00f4ng", pos1 + 18, pos2 + 125);
					int atk = itemTable.baseStat[player.bagItems[cursor + scroll]] + player.bagUpgrades[cursor + scroll] * 3;
					drawOutlinedText((String.valueOf(atk) + " -"), pos1 + 18 + textWidth("T\u00e2\u0301n c\u00f4ng_"), pos2 + 125);
					drawOutlinedText(String.valueOf(itemTable.maxAttack[player.bagItems[cursor + scroll]] + player.bagUpgrades[cursor + scroll] * 3), pos1 + 18 + textWidth("T\u00e2\u0301n c\u00f4ng_  -" + String.valueOf(atk)), pos2 + 125);
				} else if (itemTable.slotType[player.bagItems[cursor + scroll]] > 1 && itemTable.slotType[player.bagItems[cursor + scroll]] < 7) {
					drawOutlinedText("Pho\u0300ng thu\u0309 ", pos1 + 18, pos2 + 125);
					drawOutlinedText(String.valueOf(itemTable.baseStat[player.bagItems[cursor + scroll]] + player.bagUpgrades[cursor + scroll] * 2), pos1 + 18 + textWidth("Pho\u0300ng thu\u0309 "), pos2 + 125);
				}

				if (itemTable.slotType[player.bagItems[cursor + scroll]] != 0) {
					drawOutlinedText("S\u01b0\u0301c ma\u0323nh ", pos1 + 18, pos2 + 145);
					drawOutlinedText("Thu\u0309 ", pos1 + 18, pos2 + 165);
					drawOutlinedText(String.valueOf(itemTable.strengthReq[player.bagItems[cursor + scroll]] + player.bagUpgrades[cursor + scroll] * 3), pos1 + 18 + textWidth("S\u01b0\u0301c ma\u0323nh "), pos2 + 145);
					drawOutlinedText(String.valueOf(itemTable.agilityReq[player.bagItems[cursor + scroll]] + player.bagUpgrades[cursor + scroll] * 2), pos1 + 18 + textWidth("Thu\u0309 "), pos2 + 165); 
				}
				break;
			// skill
			case 3:
				// Ten skill slots in two rows of five.
				for (int k = 0; k < SKILL_SLOTS; k++) {
					gfx.drawImage(skillBarImg,
							pos1 + 16 + k % 5 * 28,
							pos2 + 36 + k / 5 * 30, Graphics.TOP | Graphics.LEFT);
					if (player.skills[k] > 0)
						gfx.drawRegion(skillsImg, 0, player.skills[k] * 12 - 12, 12, 12, 0,
								pos1 + 18 + k % 5 * 28,
								pos2 + 38 + k / 5 * 30, Graphics.TOP | Graphics.LEFT);
				}
				if (frameCounter % 3 < 2 && editing)
					gfx.drawImage(chs2, cursor % 5 * 28 + pos1 + 13,
							cursor / 5 * 30 + pos2 + 33, Graphics.TOP | Graphics.LEFT);
				if (player.skills[cursor] > 0) {
					for (int i = 0; i < skillLines.size(); i++)
						drawOutlinedText(skillLines.elementAt(i).toString(), pos1 + 12,
								pos2 + (95) + i * 24 + 24);
					if (player.skills[cursor] > 2) {
						if (player.skills[cursor] == 6)
							sb = new StringBuffer("Pha\u0323m vi:");
						else
							sb = new StringBuffer("S\u01b0\u0301c ma\u0323nh:");
						// Skills above 2 also show their power range from skillPower.
						sb.append(player.skillPower(player.skills[cursor])[0]).append("~").append(player.skillPower(player.skills[cursor])[1]);
						drawOutlinedText(sb.toString(), pos1 + 12, pos2 + 95);
					}
				}

				gfx.drawRegion(signIcons, 0, 0, 7, 9, 0,
						pos1 + 15 + player.starSkill % 5 * 28,
						pos2 + 35 + player.starSkill / 5 * 30,
						Graphics.TOP | Graphics.LEFT);
				gfx.drawRegion(signIcons, 7, 0, 7, 9, 0,
						pos1 + 15 + player.zeroSkill % 5 * 28,
						pos2 + 35 + player.zeroSkill / 5 * 30,
						Graphics.TOP | Graphics.LEFT);
				gfx.drawRegion(signIcons, 13, 0, 8, 9, 0,
						pos1 + 15 + player.poundSkill % 5 * 28,
						pos2 + 35 + player.poundSkill / 5 * 30,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				for(int i=0;i<questLines.size();i++)
				drawOutlinedText(questLines.elementAt(i).toString(), pos1+10, pos2+35+i*25);
				break;
				
			//THIẾT LẬP
			case 5:
				// cursorX[0] is reused to hold a width for centring this tab's labels.
				cursorX[0] = textWidth("4 nh\u00e2n v\u00e2\u0323t");
				drawOutlinedText("L\u01b0u", pos1+80-cursorX[0]/2, pos2+40);
				drawOutlinedText("\u00c2m Thanh", pos1+80-cursorX[0]/2, pos2+70);
				drawOutlinedText("Rung", pos1+80-cursorX[0]/2, pos2+100);
				drawOutlinedText("Tr\u01a1\u0323 Giu\u0301p", pos1+80-cursorX[0]/2, pos2+130);
				drawOutlinedText("Thoa\u0301t", pos1+80-cursorX[0]/2, pos2+160);
				
				if(soundOn)
					drawOutlinedText("M\u01a1\u0309",pos1+80+cursorX[0]/4, pos2+70);
				else
					drawOutlinedText("\u0110o\u0301ng", pos1+80+cursorX[0]/4, pos2+70);
				
				if(vibrateOn)
					drawOutlinedText("M\u01a1\u0309",pos1+80+cursorX[0]/4, pos2+100);
				else
					drawOutlinedText("\u0110o\u0301ng", pos1+80+cursorX[0]/4, pos2+100);
				if(frameCounter % 3 < 2 && editing)
					gfx.drawRect(pos1 + 76 - cursorX[0] / 2, pos2 + 36 + 30 * cursor, cursorX[0] + 8, 25);
				
				break;
			}

			drawOutlinedText("Quay la\u0323i", screenWidth - textWidth("Quay la\u0323i")
					- 5, screenHeight - 20);
			drawOutlinedText("OK", 5, screenHeight - 20);
			flushGraphics();
			// Entering edit mode consumes the key.
			if (!editing && (pendingKey == KEY_SOFT_LEFT
					|| pendingKey == KEY_FIRE || pendingKey == KEY_NUM5)
					&& tab != 4) {
				editing = true;
				pendingKey = 0;
			} else if (pendingKey == KEY_SOFT_RIGHT) {
				editing = false;
				pendingKey = 0;
			}
			if (!editing) {
				if ((pendingKey == LEFT || pendingKey == KEY_NUM4) && tab > 0) {
					tab--;
					cursor = 0;
					pendingKey = 0;
					scroll = 0;
				} else if ((pendingKey == RIGHT || pendingKey == KEY_NUM6) && tab < 5) {
					tab++;
					cursor = 0;
					pendingKey = 0;
					scroll = 0;
				}
			} else {
				if (pendingKey == UP || pendingKey == KEY_NUM2) {
					// On the stats grid, up and down move by 2, that is, between rows.
					if (tab == 0 && cursor > 1) {
						cursor -= 2;
					}
					else if (tab == 1 && cursor > 0)
						cursor--;
					else if (tab == 2) {
						// In the bag, up on the top row scrolls back a row.
						if (cursor > 6)
							cursor -= 7;
						else if (tab <= 6 && scroll > 0)
							scroll -= 7;
					}
					else if (tab == 3 && cursor > 4) {
						// The skill description follows the cursor.
						cursor -= 5;
						skillLines = TextUtil.wrap(gfx.getFont(), PlayerState.skillDescriptions[player.skills[cursor]], 138);
					}
					//THIẾT LẬP
					else if(tab==5 && cursor > 0)
						cursor--;
					pendingKey = 0;
				} else if (pendingKey == DOWN || pendingKey == KEY_NUM8) {
					if (tab == 0 && cursor < 2)
						cursor += 2;
					else if (tab == 1 && cursor < 4)
						cursor++;
					else if (tab == 2) {
						if (cursor < 14)
							cursor += 7;
						else if (cursor >= 14 && scroll < 63 - 21)
							scroll += 7;
					}
					else if (tab == 3 && cursor < 5) {
						cursor += 5;
						skillLines = TextUtil.wrap(gfx.getFont(), PlayerState.skillDescriptions[player.skills[cursor]],
								138);
					//THIẾT LẬP
					} else if(tab==5 && cursor < 4)
						cursor++;
					pendingKey = 0;
				} else if (pendingKey == LEFT || pendingKey == KEY_NUM4) {
					// Equipment cursor: left adds 2 to cursors 0 to 2, and right subtracts 2 from
					// cursors 3 and 4.
					if (tab == 0 && cursor > 0)
						cursor--;
					else if (tab == 1 && cursor < 3)
						cursor += 2;
					else if (tab == 2 && cursor > 0)
						cursor--;
					else if (tab == 3 && cursor > 0) {
						cursor--;
						skillLines = TextUtil.wrap(gfx.getFont(), PlayerState.skillDescriptions[player.skills[cursor]],
								138);
					}
					pendingKey = 0;
				} else if (pendingKey == RIGHT || pendingKey == KEY_NUM6) {
					if (tab == 0 && cursor < 3)
						cursor++;
					else if (tab == 1 && cursor > 2)
						cursor -= 2;
					else if (tab == 2 && cursor < 20)
						cursor++;
					else if (tab == 3 && cursor < 9) {
						cursor++;
						skillLines = TextUtil.wrap(gfx.getFont(), PlayerState.skillDescriptions[player.skills[cursor]],
								138);
					}
					pendingKey = 0;
				}
				else if (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5) {
					pendingKey = 0;
					// Spending a point raises the stat under the cursor and recalculates the
					// derived stats.
					if (tab == 0 && player.statPoints > 0) {
						player.statPoints--;
						switch (cursor) {
						case 0:
							player.strength++;
							break;
						case 1:
							player.agility++;
							break;
						case 2:
							player.vitality++;
							break;
						case 3:
							player.intellect++;
							break;
						}
						recalculateStats();
					} else if (tab == 1) {
						// Unequipping moves the item to the bag. The local slotItem entry stays
						// cleared until the next frame refills it.
						if (1 == showOptionMenu( new String[] { "Quay la\u0323i", "D\u01a1\u0303 bo\u0309" }, pos1
										+ cursorX[cursor] + 20,
								pos2 + cursorY[cursor])) {

							player.unequip(slotItem[cursor], slotUpgrade[cursor],
									slotElement[cursor]);
							player.addItem(slotItem[cursor], slotUpgrade[cursor], slotElement[cursor], 1);
							slotItem[cursor] = 0;
							recalculateStats();
						}

					} else if (tab == 2 && player.bagItems[cursor + scroll] != 0) {
						// The option menu opens beside the cell, shifted left for cells past 80
						// px.
						int sel = cursor % 7 * 21 + 28;
						if (sel > 80)
							sel -= textWidth("Quay la\u0323i") + 34;
						int option = showOptionMenu(new String[] { "Quay la\u0323i",
								"Du\u0300ng", "Hu\u0309y" }, sel + pos1, cursor / 7
								* 21 + pos2 + 32);
						if (option == 1) {
							// Item 10 reloads the level, so the menu closes by faking the right
							// soft key with edit mode off.
							if (player.bagItems[cursor + scroll] == 10) {

								useMenuItem(cursor + scroll);
								pendingKey = KEY_SOFT_RIGHT;
								editing = false;
							} else
								useMenuItem(cursor + scroll);
							// Using an item may equip it, so stats are recalculated.
							recalculateStats();
						} else if (option == 2)
							player.removeItemAt(cursor + scroll);
					}
					else if (tab == 3) {
						int sel = cursor % 7 * 21 + 28;
						if (sel > 80)
							sel -= textWidth("T\u01b0\u0300 0") + 34;
						int option = showOptionMenu(new String[] { "Quay la\u0323i",
								"\u00c2\u0301n *", "\u00c2\u0301n 0", "\u00c2\u0301n #" }, sel + pos1, cursor / 7
								* 21 + pos2 + 32);
						// Binds the slot under the cursor to *, 0 or #; useSkill reads these
						// bindings.
						if (option == 1)
							player.starSkill = cursor;
						else if (option == 2)
							player.zeroSkill = cursor;
						else if (option == 3)
							player.poundSkill = cursor;
					}
					//THIẾT LẬP
					else if(tab == 5)
					{switch (cursor) {
					// LƯU
					case 0:
						player.save();
						showMessage("\u0110a\u0303 L\u01b0u!", screenWidth / 2 - textWidth("\u0110a\u0303 L\u01b0u!")/ 2, screenHeight / 2 - 26);
						break;
					//ÂM THANH
					case 1:
						// Turning sound on plays SoundPlayer.track, and turning it off stops the
						// player; errors are ignored.
						if(!soundOn) {
							soundOn = true;

							try {
								sound.play();
							} catch (Exception e) {

							}
						} else {
							try {
								SoundPlayer.player.stop();
							} catch (Exception e) {
							}
							soundOn = false;
						}
						break;
					//RUNG
					case 2:
						// This is the flag renderFrame checks before drawing weather.
						if (!vibrateOn) {
							vibrateOn = true;
						} else {
							vibrateOn = false;
						}
						break;
					//TRỢ GIÚP
					case 3:
						// The menu closes after help by faking the right soft key.
						showHelpScreen();
						editing = false;
						pendingKey = KEY_SOFT_RIGHT;
						break;
					case 4:
						// Quit. Stage 0 ends run's gameplay loop once the menu and the current
						// tick return, the faked right soft key closes the menu, and music stops
						// if it is playing.
						stage = 0;
						pendingKey = KEY_SOFT_RIGHT;
						try {
							if (soundOn)
								SoundPlayer.player.stop();
						} catch (Exception e) {
						}
						editing = false;
						break;
					}
				}
				}
			}

			frameEnd = System.currentTimeMillis();
			// The menu is paced at 100 ms per frame.
			if (frameEnd - frameStart < 100)
				sleep((int) (100 - (frameEnd - frameStart)));
		}

		pendingKey = 0;
		return	0;
	}

	/**
	 * Scrollable help built from the ';'-separated /texts/help.txt, with rows 22 px apart shifted
	 * by dy rows (0 or negative). It waits for up or down to scroll, and ends on the left soft key
	 * or fire.
	 */
	void showHelpScreen() {
		InputStream is = getClass().getResourceAsStream("/texts/help.txt");
		char[] buf = new char[256];
		StringBuffer sb = new StringBuffer();
		String text = null;
		int dy = 0, count = 0;
		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			int n;
			while ((n = isr.read(buf, 0, buf.length)) > -1) {
				sb.append(buf, 0, n);
			}
			text = sb.toString();
			isr.close();
			is.close();
		} catch (Exception e) {
		}

		String[] texts = TextUtil.split(text, ";");
		Image panel = createPanelImage(screenWidth, screenHeight);
		Vector lines;
		Image arrow = null;
		try {
			arrow = Image.createImage("/sys/up.png");
		} catch (Exception e) {
		}
		// dòng bắt đầu bằng 's', 'n', 't' đổi màu chữ, 'b' là dòng trống
		do {
			// count tracks the row for the next entry. A text entry leaves count on its own last
			// row, so the next entry starts on that same row unless a 'b' entry advances it.
			count = 0;
			gfx.drawImage(panel, 0, 0, 20);
			for (int t = 0; t < texts.length; t++) {
				if (texts[t].charAt(0) == 's')
					gfx.setColor(0xFF0000);
				else if (texts[t].charAt(0) == 'n')
					gfx.setColor(0, 0, 0);
				else if (texts[t].charAt(0) == 't')
					gfx.setColor(0, 0, 0xFF);
				else if (texts[t].charAt(0) == 'b')
					count++;
				else {
					lines = TextUtil.wrap(gfx.getFont(), texts[t],
							screenWidth - 5 * 2);
					for (int i = 0; i < lines.size(); i++) {
						gfx.drawString(lines.elementAt(i).toString(), 5,
								(count + i + dy) * 22 + 5, 20);
					}
					count += lines.size() - 1;
				}
			}
			drawOutlinedText("OK", 5, screenHeight - 20);
			if (dy < 0)
				gfx.drawRegion(arrow, 0, 0, 12, 9, 0, screenWidth / 2 - 6, 0, 20);
			// Scrolling down stops when the last row reaches the bottom: (screenHeight - 30) / 22
			// = 13 rows fit, so with count 20, dy can reach -7.
			if (dy > -count + (screenHeight - 30) / 22)
				gfx.drawRegion(arrow, 0, 0, 12, 9, Sprite.TRANS_ROT180,
						screenWidth / 2 - 6, screenHeight - 9, 20);
			flushGraphics();
			// Inner wait: a scroll key triggers one redraw, and other keys are ignored.
			while (pendingKey != KEY_SOFT_LEFT && pendingKey != KEY_FIRE) {
				if (pendingKey == UP && dy < 0) {
					dy++;
					pendingKey = 0;
					break;
				} else if (pendingKey == DOWN
						&& dy > -count + (screenHeight - 30) / 22) {
					dy--;
					pendingKey = 0;
					break;
				}
				sleep(100);
			}
		} while (pendingKey != KEY_SOFT_LEFT && pendingKey != KEY_FIRE);
		pendingKey = 0;
	}

	/**
	 * Story crawl: /texts/story.txt, wrapped to four fifths of the width, scrolls up 2 px every
	 * 200 ms in a window below the portrait until it has passed or the right soft key is pressed.
	 */
	void showStory() {
		InputStream is = getClass().getResourceAsStream("/texts/story.txt");
		char[] buf = new char[256];
		StringBuffer sb = new StringBuffer();
		String text = null;
		Image portrait = null;
		pendingKey = 0;
		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			int n;
			while ((n = isr.read(buf, 0, buf.length)) > -1) {
				sb.append(buf, 0, n);
			}
			text = sb.toString();
			isr.close();
			is.close();
		} catch (Exception e) {
		}
		Vector lines = TextUtil.wrap(gfx.getFont(), text, screenWidth
				/ 5 * 4);
		Image panel = createPanelImage(screenWidth, screenHeight);
		try {
			portrait = Image.createImage("/sys/nv.png");
		} catch (Exception e) {
		}
		// The loop runs (lines * 20 + 20) / 2 frames, so 10 lines take 110 frames, about 22 s.
		for (int y = -20; y < lines.size() * 20; y += 2) {
			gfx.drawRegion(panel, 0, screenHeight / 5 + 98, screenWidth,
					screenHeight - screenHeight / 5 - 103, 0, 0,
					screenHeight / 5 + 98, 20);
			for (int i = 0; i < lines.size(); i++)
				drawOutlinedText(lines.elementAt(i).toString(), screenWidth / 5 / 2, screenHeight / 5+ 98 + i * 20 - y);
			// Repainting the panel's top part and bottom edge after the text clips the text to the
			// window between them.
			gfx.drawRegion(panel, 0, 0, screenWidth, screenHeight / 5 + 98, 0, 0, 0, 20);
			gfx.drawRegion(panel, 0, screenHeight - 5, screenWidth, 5, 0, 0, screenHeight - 5, 20);
			gfx.drawImage(portrait, screenWidth / 2 - 48, screenHeight / 7, 20);
			drawColoredText("B\u1ecf qua", screenWidth - textWidth("B\u1ecf qua") - 5, screenHeight - 20, 0xFFFFFF, 0xFF);
			flushGraphics();
			sleep(200);
			if (pendingKey == KEY_SOFT_RIGHT)
				break;
		}
	}

	/**
	 * Title loop with four options and a cursor that wraps at both ends. It loads the saved player
	 * first, and continue is greyed and refused while the loaded questId is -2. New game shows the
	 * story, starts a fresh PlayerState and queues script 5 for the first tick. Continue centres
	 * the camera on the saved tile. Either choice sets stage 1 and returns.
	 */
	void showTitleMenu() {
		int cursor = 0;
		int[] ypos, xpos, speed;
		boolean[] active;
		xpos = new int[20];
		ypos = new int[20];
		speed = new int[20];
		active = new boolean[20];
		Image logo = null, spark = null, flame = null;
		String[] options = { "Tro\u0300 Ch\u01a1i M\u01a1\u0301i", "Ti\u00ea\u0301p tu\u0323c", "Tr\u01a1\u0323 Giu\u0301p", "Thoa\u0301t" };
		int optionsY = screenHeight / 5 * 3, optionsX = screenWidth / 6;
		pendingKey = 0;
		try {
			logo = Image.createImage("/sys/gamelogo.png");
			spark = Image.createImage("/sys/firexx.png");
			flame = Image.createImage("/sys/firex.png");
		} catch (Exception e) {
		}
		// The flame anchor sits at 72.9 percent across and 64.6 percent down the screen, in
		// integer math.
		int fx = 729 * screenWidth / 1000, fy = 646 * screenHeight / 1000;
		player.load();
		if (soundOn) {

			SoundPlayer.track = 1;
			sound.play();
		}
		for (;;) {
			frameStart = System.currentTimeMillis();
			frameCounter++;
			gfx.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
			gfx.drawRegion(flame, 24 * (frameCounter % 4), 0, 24, 54, 0, fx - 12, fy - 54, 20);
			for (int k = 0; k < options.length; k++) {
				if (cursor == k && frameCounter % 4 < 2)
					drawColoredText(options[k], optionsX, optionsY + k * 20,0xFFFFFF, 0xFF0000);
				else if (k == 1 && player.questId == -2) {
					drawColoredText(options[k], optionsX, optionsY + k * 20,	0x999999, 0x000000);
				} else {
					drawOutlinedText(options[k], optionsX, optionsY + k * 20);
				}
			}

			// Twenty rising sparks. Each idle one starts at the bottom with about a 6 in 100
			// chance per frame and then moves up 2 to 6 px per frame.
			for (int k = 0; k < 20; k++) {
				if (active[k]) {
					ypos[k] -= speed[k];
					if (ypos[k] < -4)
						active[k] = false;
					gfx.setColor(0xFFFF33);

					gfx.drawImage(spark, xpos[k], ypos[k], 20);
				} else {
					if (Math.abs(rng.nextInt() % 100) < 6) {
						active[k] = true;
						ypos[k] = screenHeight + 4;
						xpos[k] = Math.abs(rng.nextInt()) % screenWidth;
						speed[k] = Math.abs(rng.nextInt()) % 5 + 2;
					}

				}

			}
			flushGraphics();
			if (pendingKey == UP || pendingKey == KEY_NUM2) {
				pendingKey = 0;
				if (cursor == 0)
					cursor = options.length - 1;
				else
					cursor--;
			} else if (pendingKey == DOWN || pendingKey == KEY_NUM8) {
				pendingKey = 0;
				if (cursor == options.length - 1)
					cursor = 0;
				else
					cursor++;
			} else if (pendingKey == KEY_FIRE || pendingKey == KEY_NUM5) {
				pendingKey = 0;
				if (cursor == 3)
					midlet.notifyDestroyed();
				else if (cursor == 2) {
					showHelpScreen();
				} else if (cursor == 1 && player.questId != -2) {

					cameraX = player.tileX - screenWidth / 16 / 2;
					cameraY = player.tileY - screenHeight / 16 / 2;
					loadLevel();
					stage = 1;
					return;
				}

				else if (cursor == 0) {
					showStory();
					player = new PlayerState();
					loadLevel();
					stage = 1;
					// pendingDelay 0 makes script 5 run at the start of the first tick.
					pendingCall = 5;
					pendingDelay = 0;
					return;
				}
			}
			frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < FRAME_MS)
				sleep((int) (FRAME_MS - (frameEnd - frameStart)));
		}
	}

	/**
	 * One-time setup: a splash line, the random source, the small system font, the data tables, a
	 * placeholder in every projectile slot and the shared images. Setting stage 0 then moves run
	 * to the title loop.
	 */
	void initGame() {
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.setColor(255, 255, 255);
		gfx.drawString("VH By Vantor\u2122...", 5, screenHeight - 20, Graphics.TOP
				| Graphics.LEFT);
		flushGraphics();

		rng = new Random();
		gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		monsterTable = new MonsterTable();
		scriptRunner = new ParseTable();
		player = new PlayerState();
		itemTable = new ItemTable();
		world = new TileMap(0, screenWidth, screenHeight);
		sound = new SoundPlayer();
		billing = new Billing();
		for (int i = 0; i < EFFECT_CAP; i++)
			effects[i] = new Projectile();
		try {
			playerSprite = Image.createImage("/sys/man0.png");
			hudBarFrame = Image.createImage("/sys/bar1.png");
			hpBar = Image.createImage("/sys/hp.png");
			mpBar = Image.createImage("/sys/mp.png");
			signImg = Image.createImage("/sys/sign.png");
			digitImages[0] = Image.createImage("/sys/number0.png");
			digitImages[1] = Image.createImage("/sys/number1.png");
			digitImages[2] = Image.createImage("/sys/number2.png");
			throwImg = Image.createImage("/sys/throw.png");
			playerAttackImg = Image.createImage("/sys/manatack.png");
			skillBarImg = Image.createImage("/sys/skillbar.png");
			signIcons = Image.createImage("/sys/sign2.png");
			skillsImg = Image.createImage("/sys/skills.png");
			talkFrame = Image.createImage("/sys/talk.png");
		} catch (Exception e) {
		}

		stage = 0;
	}

	/**
	 * Shows a splash for 1.3 s, then asks whether to enable sound: the left soft key means yes,
	 * and the right soft key, fire or 5 mean no. It polls every 50 ms.
	 */
	void showSoundPrompt() {
		Image splash = null;
		try {
			splash = Image.createImage("/155cn.png");
		} catch (Exception e) {
		}
		gfx.setColor(255, 255, 255);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.drawImage(splash, screenWidth / 2 - splash.getWidth() / 2, screenHeight/ 2 - splash.getHeight() / 2, Graphics.TOP| Graphics.LEFT);
		flushGraphics();
		sleep(1300);
		pendingKey = 0;
		gfx.setColor(0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		drawOutlinedText("M\u01a1\u0309 \u00c2m Thanh?", screenWidth / 2
				- textWidth("M\u01a1\u0309 \u00c2m Thanh?") / 2, screenHeight / 2 - 10);
		drawOutlinedText("Co\u0301", 5, screenHeight - 20);
		drawOutlinedText("Ko", screenWidth - textWidth("Ko") - 5, screenHeight - 20);
		flushGraphics();
		for (;;) {
			if (pendingKey == KEY_SOFT_LEFT) {
				soundOn = true;
				break;
			} else if (pendingKey == KEY_SOFT_RIGHT || pendingKey == KEY_FIRE
					|| pendingKey == KEY_NUM5) {
				soundOn = false;
				break;
			} else
				sleep(50);
		}
		pendingKey = 0;
	}

	/**
	 * Runs the stages in order on this thread: setup while stage is -1, the title while it is 0,
	 * gameplay while it is 1. Leaving gameplay, when the settings quit sets stage 0, starts a new
	 * thread on this same canvas, which re-enters run and lands in the title loop while this
	 * thread ends.
	 */
	public void run() {

		while (stage == -1) {
			showSoundPrompt();
			initGame();
		}
		while (stage == 0) {
			showTitleMenu();
		}
		while (stage == 1) {
			gameTick();
		}
		new Thread(this).start();
	}
}

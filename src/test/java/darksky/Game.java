package darksky;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet runs once per test JVM in MicroEmulator's headless host, and tests
 * drive its canvas with key presses as a player would.
 */
class Game {

	/**
	 * Shared by every test class in the JVM. It is null until start() and reset by restart();
	 * otherwise each test picks up the game where the last one left it.
	 */
	static MainCanvas canvas;

	interface Check {
		boolean ok();
	}

	/** The canvas at the sound prompt, the first time; as the last test left it after. */
	static MainCanvas start() {
		if (canvas == null) {
			// The record store lives in memory, so saves last only as long as this JVM. The
			// 240x320 device size must match the image size in screen().
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--device", "org/microemu/device/resizable/device.xml",
					"--resizableDevice", "240", "320", "darksky.MIDlet1" });
			waitFor(new Check() {
				public boolean ok() {
					return MIDletBridge.getCurrentMIDlet() != null
							&& Display.getDisplay(MIDletBridge.getCurrentMIDlet())
									.getCurrent() instanceof MainCanvas;
				}
			}, 10000);
			// Read only after the wait, so it is never the display's earlier screen.
			canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet())
					.getCurrent();
		}
		return canvas;
	}

	/**
	 * From the sound prompt (sound off) through the title's new game, skipping the story, to the
	 * town square on map 0.
	 */
	static MainCanvas newGame() {
		final MainCanvas c = start();
		if (c.stage == 1)
			toTitle();
		// Held repeatedly until the title (stage 0) shows; at the sound prompt the right soft key
		// is the no-sound answer.
		if (c.stage == -1) {
			waitFor(new Check() {
				public boolean ok() {
					hold(c.KEY_SOFT_RIGHT, 100);
					return c.stage == 0;
				}
			}, 10000);
		}
		// Fire on the title's first option, the new game.
		press(c.KEY_FIRE);
		waitFor(new Check() {
			public boolean ok() {
				// The right soft key skips the story; play is reached once stage is 1 and no
				// script call is pending.
				hold(c.KEY_SOFT_RIGHT, 300);
				return c.stage == 1 && c.pendingCall == 0;
			}
		}, 10000);
		atTile(0, 11, 17);
		return c;
	}

	/** The main menu (left soft key in play), on its first tab. */
	static void menu() {
		// The key stays down until the menu method is on the game thread's stack. The pause lets
		// the menu clear the key before the next press.
		holdUntil(canvas.KEY_SOFT_LEFT, () -> showing("showMainMenu"));
		sleep(150);
	}

	/** Right soft key until the main menu has closed. */
	static void closeMenu() {
		waitFor(() -> {
			if (showing("showMainMenu"))
				press(canvas.KEY_SOFT_RIGHT);
			return !showing("showMainMenu");
		}, 5000);
	}

	/** In the menu's bag tab: fire on this slot (0..20), then an option, 1 use, 2 discard. */
	static void bagSlot(int slot, int option) {
		menu();
		// Two steps right reach the bag tab.
		press(canvas.RIGHT);
		press(canvas.RIGHT);
		press(canvas.KEY_FIRE);
		for (int i = 0; i < slot; i++)
			press(canvas.RIGHT);
		press(canvas.KEY_FIRE);
		choose(option);
	}

	/** From play back to the title: the main menu's settings tab, "Thoát". */
	static void toTitle() {
		holdUntil(canvas.KEY_SOFT_LEFT, () -> showing("showMainMenu"));
		sleep(150);
		// Five steps right reach the settings tab; four steps down then reach its last option.
		for (int i = 0; i < 5; i++)
			press(canvas.RIGHT);
		press(canvas.KEY_FIRE);
		for (int i = 0; i < 4; i++)
			press(canvas.DOWN);
		press(canvas.KEY_FIRE);
		waitShowing("showTitleMenu");
	}

	/** A fresh player on the town square, as a new game starts, without the title. */
	static MainCanvas play() {
		final MainCanvas c = start();
		// The shortcut below only works in play; from the prompt or the title the full new game is
		// run.
		if (c.stage != 1)
			return newGame();
		// The player is swapped directly. The pending call is run by the game thread, and atTile
		// waits until it is back to 0.
		c.player = new PlayerState();
		c.pendingCall = 5;
		atTile(0, 11, 17);
		return c;
	}

	/**
	 * A warp the way the scripts make one (op 1), through a row of the script table that no
	 * data uses; the level loads anew, monsters and all.
	 */
	static void warp(int map, int x, int y) {
		// The map is opened first; the warp row then holds op 1 with map, x and y.
		canvas.player.mapOpen[map] = 1;
		canvas.scriptRunner.commands[WARP_SCRIPT] = new short[] { 1, (short) map,
				(short) x, (short) y, 0, 0 };
		// Zero delay, so the game thread runs the call on its next pass.
		canvas.pendingDelay = 0;
		canvas.pendingCall = WARP_SCRIPT;
		atTile(map, x, y);
	}

	/**
	 * This row is overwritten by every warp, so it must stay a row that no data uses.
	 */
	static final int WARP_SCRIPT = 7;

	/** Loop threads of MIDlets that were ended; they run on in the test's JVM. */
	static java.util.Set<Thread> stale = new java.util.HashSet<Thread>();

	/**
	 * Stack traces of every thread except the stale ones, so that methods still running in an
	 * ended MIDlet never count as showing.
	 */
	static java.util.List<StackTraceElement[]> live() {
		java.util.List<StackTraceElement[]> traces = new java.util.ArrayList<StackTraceElement[]>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces()
				.entrySet())
			if (!stale.contains(e.getKey()))
				traces.add(e.getValue());
		return traces;
	}

	/**
	 * The title's "Thoát" (the cursor wraps up from the first option to it): the host ends the
	 * MIDlet and shows its launcher.
	 */
	static void quit() {
		waitShowing("showTitleMenu");
		press(canvas.UP);
		press(canvas.KEY_FIRE);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MIDlet1), 5000);
		// Once the MIDlet is gone, any thread with MainCanvas on its stack belongs to it and is
		// ignored from then on.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("darksky.MainCanvas"))
					stale.add(t);
	}

	/** A new start of the MIDlet; the phone's record store stays. */
	static MainCanvas restart() {
		// Taken before the new start and set back after it, so the new MIDlet sees the same
		// in-memory saves.
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();
		canvas = null;
		start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		return canvas;
	}

	/** The title menu, from wherever the game is. */
	static MainCanvas title() {
		final MainCanvas c = start();
		if (c.stage == 1)
			toTitle();
		// This loop has no time limit; it ends only when the prompt leaves stage -1.
		while (c.stage == -1)
			hold(c.KEY_SOFT_RIGHT, 100);
		waitShowing("showTitleMenu");
		return c;
	}

	/** The screen as the player sees it. */
	static int[] screen() {
		// Painted off screen at the device size, so pixels can be compared between calls.
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** What the game thread is doing, for a failure's message. */
	static String where() {
		StringBuffer sb = new StringBuffer();
		for (StackTraceElement[] trace : live()) {
			for (int i = 0; i < trace.length; i++)
				if (trace[i].getClassName().startsWith("darksky.MainCanvas"))
					sb.append(trace[i].getMethodName()).append(' ');
		}
		return sb.toString();
	}

	/** Whether the game thread is inside this method of MainCanvas, such as a dialog. */
	static boolean showing(String method) {
		// True also when the method is deeper in the stack, below a nested dialog.
		for (StackTraceElement[] trace : live()) {
			for (int i = 0; i < trace.length; i++)
				if (trace[i].getClassName().equals("darksky.MainCanvas")
						&& trace[i].getMethodName().equals(method))
					return true;
		}
		return false;
	}

	/** Waits until the method shows, and a little more: it clears the key as it starts. */
	static void waitShowing(final String method) {
		waitFor(new Check() {
			public boolean ok() {
				return showing(method);
			}
		}, 10000);
		sleep(150);
	}

	/** Fire, held until the game thread enters the method, such as a shop or a dialog. */
	static void fireInto(final String method) {
		holdUntil(canvas.KEY_FIRE, () -> showing(method));
		sleep(150);
	}

	/** Picks the option at this index in the open option menu. */
	static void choose(int index) {
		waitShowing("showOptionMenu");
		for (int i = 0; i < index; i++)
			press(canvas.DOWN);
		press(canvas.KEY_FIRE);
	}

	/** Fire until the message box has closed. */
	static void closeMessage() {
		waitShowing("showMessage");
		// Fire is pressed only while the box shows, so a box that has closed gets no extra fire.
		waitFor(() -> {
			if (showing("showMessage"))
				press(canvas.KEY_FIRE);
			return !showing("showMessage");
		}, 10000);
	}

	/** Fire until the dialog box has closed. */
	static void closeDialog() {
		waitShowing("showDialogText");
		waitFor(new Check() {
			public boolean ok() {
				if (showing("showDialogText")) {
					press(canvas.KEY_FIRE);
					// the box takes four frames to close
					sleep(400);
				}
				return !showing("showDialogText");
			}
		}, 10000);
	}

	/** The live effects aimed at this target (1 the player, 2 monsters). */
	static int effects(int target) {
		int n = 0;
		for (int i = 0; i < canvas.effects.length; i++)
			if (canvas.effects[i].life > 0 && canvas.effects[i].target == target)
				n++;
		return n;
	}

	static double distance(int slot) {
		int dx = canvas.monsterX[slot] - canvas.player.tileX, dy = canvas.monsterY[slot]
				- canvas.player.tileY;
		return Math.sqrt(dx * dx + dy * dy);
	}

	static void atTile(final int map, final int x, final int y) {
		waitFor(new Check() {
			public boolean ok() {
				// A stopped step and no pending call mean the player has really arrived, not just
				// passed over the tile.
				return canvas.player.mapIndex == map && canvas.player.tileX == x
						&& canvas.player.tileY == y && canvas.moveStep == 0
						&& canvas.pendingCall == 0;
			}
		}, 10000);
	}

	static void press(int key) {
		hold(key, 150);
		// A gap after the release, so two presses in a row reach the game as two.
		sleep(100);
	}

	static void hold(int key, int millis) {
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
	}

	/** The key is held until the game shows the change that it waits for. */
	static void holdUntil(int key, Check until) {
		canvas.keyPressed(key);
		try {
			// Polled every 2 ms so the key comes up right after the change, before more frames act
			// on it.
			waitFor(until, 10000, 2);
		} finally {
			// Released even on a timeout, so a failed test does not leave the key down for the
			// next one.
			canvas.keyReleased(key);
		}
	}

	/** A direction key: held until the player faces dir (1 up, 2 right, 3 down, 4 left). */
	static void turn(int key, final int dir) {
		holdUntil(key, new Check() {
			public boolean ok() {
				return canvas.player.direction == dir;
			}
		});
	}

	/** A direction key: held until a step starts, then the step ends on the next tile. */
	static void step(int key) {
		holdUntil(key, new Check() {
			public boolean ok() {
				return canvas.moveStep > 0;
			}
		});
		waitFor(new Check() {
			public boolean ok() {
				return canvas.moveStep == 0;
			}
		}, 5000);
	}

	static void waitFor(Check check, int millis) {
		waitFor(check, millis, 50);
	}

	static void waitFor(Check check, int millis, int every) {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in " + where());
			sleep(every);
		}
	}

	static void sleep(int millis) {
		try {
			// An interrupt is ignored; the sleep may then end early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}

/*
 * Tests the title and the main menu by key presses: the title's greyed continue, help scrolling
 * and quit, saving and continuing across a restart, and the stats, gear, bag, skill and settings
 * tabs. From the first tab, one RIGHT reaches gear, two the bag, three skills and five settings,
 * and Game.screen renders frames for the pixel checks.
 */
package darksky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

	/**
	 * Counts pixels whose red, green and blue each lie within 59 of the target; for example
	 * (200,16,16) counts as red, since |200 - 255| = 55.
	 */
	static int count(int[] screen, int r0, int g0, int b0) {
		int n = 0;
		for (int i = 0; i < screen.length; i++) {
			int r = screen[i] >> 16 & 255, g = screen[i] >> 8 & 255, b = screen[i] & 255;
			if (Math.abs(r - r0) < 60 && Math.abs(g - g0) < 60 && Math.abs(b - b0) < 60)
				n++;
		}
		return n;
	}

	@Test
	public void theTitleGreysContinueWithoutASaveShowsHelpWrapsAndQuits() {
		Game.play();
		try {
			// Deleting the store leaves continue with no save; the exception thrown when no store
			// exists is ignored.
			RecordStore.deleteRecordStore(PlayerState.STORE);
		} catch (Exception e) {
		}
		MainCanvas c = Game.title();
		assertEquals(-2, c.player.questId);
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		Game.sleep(500);
		// Continue is greyed: fire leaves the stage at 0 and the title on screen.
		assertEquals(0, c.stage);
		assertTrue(Game.showing("showTitleMenu"));
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		Game.waitShowing("showHelpScreen");
		int[] top = Game.screen();
		// the red heading and the blue tips
		assertTrue(count(top, 255, 0, 0) > 20);
		assertTrue(count(top, 0, 0, 255) > 20);
		Game.press(c.DOWN);
		Game.sleep(200);
		assertFalse(Arrays.equals(top, Game.screen()));
		Game.press(c.UP);
		Game.sleep(200);
		// UP restores the exact first frame, so the help scrolls back to its top.
		assertArrayEquals(top, Game.screen());
		Game.press(c.KEY_SOFT_LEFT);
		Game.waitFor(() -> !Game.showing("showHelpScreen"), 3000);
		// Two UPs bring the cursor from help back to the first option, from which Game.quit wraps
		// up to Thoát.
		Game.press(c.UP);
		Game.press(c.UP);
		Game.quit();
		Game.restart();
	}

	static void checkSaved(MainCanvas c) {
		Game.atTile(1, 6, 10);
		assertEquals(1234, c.player.gold);
		assertEquals(37, c.player.armor[1]);
		int slot = c.player.findItem(12);
		assertEquals(3, c.player.bagUpgrades[slot]);
		assertEquals(2, c.player.bagElements[slot]);
	}

	@Test
	public void savedGamesContinueFromTheTitleAndAfterARestart() {
		MainCanvas c = Game.play();
		Game.warp(1, 6, 10);
		c.player.gold = 1234;
		c.player.armor[1] = 37;
		// Item 12 with the upgrade 3 and element 2 that checkSaved expects.
		c.player.addItem(12, 3, 2, 1);
		Game.menu();
		for (int i = 0; i < 5; i++)
			Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		// The second fire picks the settings tab's first option, which saves; four DOWNs then
		// reach Thoát.
		Game.press(c.KEY_FIRE);
		Game.closeMessage();
		for (int i = 0; i < 4; i++)
			Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		Game.waitShowing("showTitleMenu");
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		checkSaved(c);
		Game.toTitle();
		Game.quit();
		// The restart keeps the record store, so continue loads the same save.
		c = Game.restart();
		Game.title();
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		checkSaved(c);
	}

	@Test
	public void theStatsTabSpendsPoints() {
		MainCanvas c = Game.play();
		c.player.statPoints = 2;
		// seven digits of gold on the tab
		c.player.gold = 1000000;
		Game.menu();
		Game.press(c.KEY_FIRE);
		Game.press(c.KEY_FIRE);
		Game.press(c.RIGHT);
		// Fire on the stats tab spends a point on the row under the cursor: first strength, then
		// agility after RIGHT.
		Game.press(c.KEY_FIRE);
		Game.closeMenu();
		assertEquals(7, c.player.strength);
		assertEquals(2, c.player.agility);
		assertEquals(0, c.player.statPoints);
		assertEquals(7 + 6, c.player.maxAttack);
		assertEquals(1, c.player.defense);
	}

	@Test
	public void gearComesOffAndTheBagUsesEquipsOnlyWhenStrongEnoughAndDiscards() {
		MainCanvas c = Game.play();
		c.player.armor[0] = 30;
		Game.menu();
		Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		Game.press(c.KEY_FIRE);
		// Option 1 takes the worn piece off into the bag.
		Game.choose(1);
		Game.closeMenu();
		assertEquals(0, c.player.armor[0]);
		assertEquals(1, c.player.countItem(30));
		c.player.hp = 10;
		Game.bagSlot(0, 1);
		Game.closeMenu();
		assertEquals(c.player.maxHp, c.player.hp);
		assertEquals(2, c.player.countItem(1));
		c.player.bagItems[0] = 16;
		Game.bagSlot(0, 1);
		Game.closeMessage();
		Game.closeMenu();
		// Item 16 needs more strength and agility, so the message refuses it and weapon 14 stays.
		assertEquals(14, c.player.weapon);
		c.player.strength = 20;
		c.player.agility = 10;
		Game.bagSlot(0, 1);
		Game.closeMenu();
		assertEquals(16, c.player.weapon);
		assertEquals(1, c.player.countItem(14));
		assertEquals(0, c.player.bagItems[0]);
		Game.bagSlot(1, 2);
		Game.closeMenu();
		assertEquals(1, c.player.countItem(1));
	}

	@Test
	public void aSkillSlotSetOnPoundCastsFromIt() {
		MainCanvas c = Game.play();
		c.player.skills[3] = 5;
		Game.menu();
		for (int i = 0; i < 3; i++)
			Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		for (int i = 0; i < 3; i++)
			Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		// Option 3 binds skill slot 3 to '#'; skill 5 then fires four bolts at monsters.
		Game.choose(3);
		Game.closeMenu();
		assertEquals(3, c.player.poundSkill);
		c.player.mp = c.player.maxMp;
		Game.holdUntil(c.KEY_POUND, () -> Game.effects(2) == 4);
	}

	@Test
	public void settingsToggleSoundAndVibrationAndShowHelp() {
		MainCanvas c = Game.play();
		Game.menu();
		for (int i = 0; i < 5; i++)
			Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		// Each fire flips the setting under the cursor.
		assertTrue(c.soundOn);
		Game.press(c.KEY_FIRE);
		assertFalse(c.soundOn);
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		assertFalse(c.vibrateOn);
		Game.press(c.KEY_FIRE);
		assertTrue(c.vibrateOn);
		Game.press(c.DOWN);
		Game.press(c.KEY_FIRE);
		Game.waitShowing("showHelpScreen");
		Game.press(c.KEY_SOFT_LEFT);
		Game.waitFor(() -> !Game.showing("showMainMenu"), 3000);
	}
}

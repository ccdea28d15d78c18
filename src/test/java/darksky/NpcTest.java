/*
 * Tests the town's NPCs. Each test warps beside one with Game.warp, turns to face it, and holds
 * fire until the game thread is inside the MainCanvas method the NPC opens (a dialog, shop, option
 * menu, item menu or harvest). It then drives that screen by keys and asserts on the player. The
 * hermit and the elder have small helpers because the tests talk to them again and again.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcTest {

	@Test
	public void talkingOpensAPagedDialogWithAMarkerOverTheSpeaker() {
		MainCanvas c = Game.play();
		Game.warp(0, 11, 13);
		Game.turn(c.UP, 1);
		Game.fireInto("showDialogText");
		Game.waitFor(() -> {
			// The speaker's marker is a live effect on tile (11,11), in the direction the player
			// faces.
			for (int i = 0; i < c.EFFECT_CAP; i++)
				if (c.effects[i].life > 0 && c.effects[i].tileX == 11
						&& c.effects[i].tileY == 11)
					return true;
			return false;
		}, 2000);
		// the elder's first words take more than one page of two lines
		Game.sleep(300);
		Game.press(c.KEY_FIRE);
		Game.sleep(400);
		// One fire after the first page leaves the dialog open, so the text ran past a page.
		assertTrue(Game.showing("showDialogText"));
		Game.closeDialog();
		assertEquals(1, c.player.questId);
	}

	@Test
	public void theSignSpeaksOnlyOnFireThenTossesACoin() {
		MainCanvas c = Game.play();
		Game.warp(0, 11, 19);
		Game.sleep(400);
		// Standing by the sign does not start its text.
		assertFalse(Game.showing("showDialogText"));
		boolean coin = false, nothing = false;
		// The coin is random, so up to twelve rounds are tried until both outcomes have been seen.
		for (int i = 0; i < 12 && !(coin && nothing); i++) {
			int gold = c.player.gold;
			Game.fireInto("showDialogText");
			Game.press(c.KEY_FIRE);
			Game.sleep(700);
			if (Game.showing("showMessage")) {
				Game.closeMessage();
				assertTrue(c.player.gold > gold);
				coin = true;
			} else {
				Game.closeDialog();
				assertEquals(gold, c.player.gold);
				nothing = true;
			}
		}
		assertTrue(coin && nothing);
	}

	@Test
	public void theShopSellsForGoldAndBundlesPotions() {
		MainCanvas c = Game.play();
		Game.warp(0, 9, 15);
		Game.turn(c.UP, 1);
		Game.fireInto("openShop");
		Game.press(c.KEY_FIRE);
		Game.choose(1);
		Game.closeMessage();
		assertEquals(80, c.player.gold);
		assertEquals(4, c.player.countItem(1));
		// item 2 is five potions for 90: too dear now
		Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		Game.choose(1);
		Game.closeMessage();
		assertEquals(80, c.player.gold);
		c.player.gold = 100;
		Game.press(c.KEY_FIRE);
		Game.choose(1);
		Game.closeMessage();
		// With 100 gold the bundle goes through: 90 spent leaves 10, and five more potions bring
		// four to nine.
		assertEquals(10, c.player.gold);
		assertEquals(9, c.player.countItem(1));
		Game.press(c.KEY_SOFT_RIGHT);
		Game.waitFor(() -> !Game.showing("openShop"), 3000);
	}

	@Test
	public void theBuyerPaysItsShareWithUpgradeAndElement() {
		MainCanvas c = Game.play();
		c.player.bagItems[0] = 14;
		c.player.bagUpgrades[0] = 2;
		c.player.bagElements[0] = 1;
		Game.warp(0, 13, 15);
		Game.turn(c.UP, 1);
		Game.fireInto("openItemMenu");
		Game.press(c.KEY_FIRE);
		Game.choose(1);
		Game.waitFor(() -> c.player.bagItems[0] == 0, 3000);
		// The expected sum is 100 + 50 + 80 + 500 = 730; the 2 * 40 term scales with the +2
		// upgrade set above.
		assertEquals(100 + 100 * 50 / 100 + 2 * 40 + 500, c.player.gold);
		Game.press(c.KEY_SOFT_RIGHT);
		Game.waitFor(() -> !Game.showing("openItemMenu"), 3000);
	}

	static void hermit(int option) {
		Game.fireInto("showOptionMenu");
		// A negative option cancels with the right soft key instead of choosing.
		if (option < 0) {
			Game.press(Game.canvas.KEY_SOFT_RIGHT);
		} else
			Game.choose(option);
	}

	@Test
	public void theHermitsChoicesPickTheirScriptsAndCancelKeepsTheRowsOwn() {
		MainCanvas c = Game.play();
		Game.warp(0, 8, 17);
		Game.turn(c.LEFT, 4);
		hermit(0);
		Game.closeMessage();
		assertEquals(5, c.player.countItem(1));
		hermit(-1);
		// Cancel runs the row's own script, a dialog, rather than any option's.
		Game.closeDialog();
		// learn skill 3 once; the second time it is known
		hermit(2);
		Game.closeMessage();
		assertEquals(3, c.player.skills[2]);
		hermit(2);
		Game.closeDialog();
		// Slot 3 stays empty, so the known skill is not taught a second time.
		assertEquals(0, c.player.skills[3]);
		// rebirth needs level 10
		hermit(1);
		Game.closeDialog();
		// At level 1 rebirth is refused with a dialog.
		assertEquals(0, c.player.rebirths);
	}

	@Test
	public void rebirthResetsStatsKeepsLaterSkillsAndReturnsGear() {
		MainCanvas c = Game.play();
		Game.warp(0, 8, 17);
		Game.turn(c.LEFT, 4);
		c.player.level = 10;
		c.player.strength = 40;
		c.player.skills[2] = 5;
		c.player.armor[1] = 37;
		hermit(1);
		Game.closeDialog();
		assertEquals(1, c.player.rebirths);
		assertEquals(1, c.player.level);
		assertEquals(6, c.player.strength);
		assertEquals(30, c.player.statPoints);
		// Rebirth resets level and strength and gives 30 stat points, but keeps the skill in slot
		// 2; the worn weapon and armor go back to the bag.
		assertEquals(5, c.player.skills[2]);
		assertEquals(0, c.player.weapon);
		assertEquals(0, c.player.armor[1]);
		assertEquals(1, c.player.countItem(14));
		assertEquals(1, c.player.countItem(37));
		// the reward: 1 to 3 plain copies of item 36
		int copies = c.player.countItem(36);
		assertTrue(copies >= 1 && copies <= 3);
		assertEquals(0, c.player.bagElements[c.player.findItem(36)]);
		assertEquals(5, c.player.countItem(12));
	}

	static void talkToElder() {
		Game.fireInto("showDialogText");
	}

	@Test
	public void theEldersQuestsCountKillsThenOreAndReward() {
		MainCanvas c = Game.play();
		Game.warp(0, 11, 13);
		Game.turn(c.UP, 1);
		talkToElder();
		Game.closeDialog();
		assertEquals(1, c.player.questType);
		assertEquals(7, c.player.questTarget);
		talkToElder();
		Game.closeDialog();
		assertEquals(1, c.player.questId);
		c.player.questProgress = 3;
		// With progress 3 of the target, talking first shows the reward message and then the
		// dialog: 600 gold, map 4 opened and quest 2 begun.
		Game.fireInto("showMessage");
		Game.closeMessage();
		Game.closeDialog();
		assertEquals(600, c.player.gold);
		assertEquals(1, c.player.mapOpen[4]);
		assertEquals(2, c.player.questId);
		assertEquals(2, c.player.questType);
		talkToElder();
		Game.closeDialog();
		assertEquals(2, c.player.questId);
		// One item 7 completes quest 2, and the elder takes it.
		c.player.addItem(7, 0, 0, 1);
		Game.fireInto("showMessage");
		Game.closeMessage();
		Game.closeDialog();
		assertEquals(3, c.player.questId);
		assertEquals(0, c.player.countItem(7));
		talkToElder();
		Game.closeDialog();
		assertEquals(3, c.player.questId);
		assertEquals("\u0110\u00e3 xong m\u1ecdi nhi\u1ec7m v\u1ee5.", c.loadMessageInfo(3)
				.elementAt(0));
	}

	@Test
	public void theOreRockChargesThenTheHarvestGivesOreFailsOrIsLeft() {
		MainCanvas c = Game.play();
		Game.warp(0, 15, 16);
		Game.turn(c.UP, 1);
		// no key: the bar stays empty until the try fails
		Game.fireInto("runHarvest");
		// Gold is already 50 inside the first try, which ends in a failure message without ore.
		assertEquals(50, c.player.gold);
		Game.closeMessage();
		Game.waitFor(() -> !Game.showing("runHarvest"), 3000);
		assertEquals(0, c.player.countItem(7) + c.player.countItem(8));
		// a strong player holds fire until the bar is high, then lets it fall through the window
		c.player.vitality = 200;
		Game.fireInto("runHarvest");
		int start = c.frameCounter;
		// frameCounter advances with the game's frames, so this holds fire for 28 of them.
		Game.holdUntil(c.KEY_FIRE, () -> c.frameCounter - start >= 28);
		Game.closeMessage();
		Game.waitFor(() -> !Game.showing("runHarvest"), 3000);
		assertEquals(1, c.player.countItem(7) + c.player.countItem(8));
		// The second try took the last 50 gold; at 0 gold fire opens a dialog instead, and 50 more
		// gold allows a try that the right soft key abandons.
		assertEquals(0, c.player.gold);
		Game.fireInto("showDialogText");
		Game.closeDialog();
		c.player.gold = 50;
		Game.fireInto("runHarvest");
		Game.press(c.KEY_SOFT_RIGHT);
		Game.waitFor(() -> !Game.showing("runHarvest"), 3000);
	}

	@Test
	public void theMusicianChangesTheTrackAndRestoresTheMapsOwn() throws Exception {
		MainCanvas c = Game.play();
		c.soundOn = true;
		c.sound.play();
		Game.warp(0, 11, 20);
		Game.turn(c.DOWN, 3);
		Game.fireInto("showOptionMenu");
		Game.choose(0);
		Game.waitFor(() -> SoundPlayer.track == 1, 3000);
		Game.fireInto("showOptionMenu");
		Game.choose(1);
		Game.waitFor(() -> SoundPlayer.track == 2, 3000);
		c.soundOn = false;
		// Sound is switched off again so that later tests run silent.
		SoundPlayer.player.stop();
	}
}

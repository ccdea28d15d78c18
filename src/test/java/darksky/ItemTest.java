/*
 * Drives item use through the main menu's bag tab. Each test takes a fresh player from Game.play,
 * writes item ids, upgrades and elements straight into the bag arrays, then presses keys with
 * Game.bagSlot and the close helpers and asserts on the player's fields. Every test ends with the
 * menu closed, because all of them share one running canvas.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

	static void warpScroll(MainCanvas c, int map, int x, int y) {
		c.player.bagItems[0] = 10;
		Game.bagSlot(0, 1);
		// This wait matters where the scroll leaves the player on the tile he already stands on,
		// as on map 3 below; otherwise Game.atTile would pass at once.
		Game.waitFor(() -> !Game.showing("showMainMenu"), 5000);
		Game.atTile(map, x, y);
		assertEquals(0, c.player.countItem(10));
	}

	@Test
	public void theTownScrollGoesToMap0BelowMap3AndMap4AboveIt() {
		MainCanvas c = Game.play();
		Game.warp(4, 20, 20);
		warpScroll(c, 4, 9, 16);
		Game.warp(3, 6, 7);
		warpScroll(c, 3, 6, 7);
		Game.warp(1, 6, 10);
		warpScroll(c, 0, 11, 17);
	}

	/** Uses the stone in bag slot 0 on the piece in slot 2 through the bag browser. */
	static void stone(MainCanvas c, int id) {
		c.player.bagItems[0] = id;
		Game.bagSlot(0, 1);
		Game.closeMessage();
		Game.waitShowing("openItemMenu");
		// Two RIGHT presses move the item picker from slot 0 to slot 2.
		Game.press(c.RIGHT);
		Game.press(c.RIGHT);
		Game.press(c.KEY_FIRE);
		Game.choose(1);
		Game.closeMessage();
		Game.closeMenu();
	}

	@Test
	public void stonesAddPointsSetElementsAndUpgrade() {
		MainCanvas c = Game.play();
		c.player.bagItems[0] = 5;
		Game.bagSlot(0, 1);
		Game.closeMessage();
		Game.closeMenu();
		assertEquals(2, c.player.statPoints);
		// a consumable takes no element
		stone(c, 11);
		assertEquals(0, c.player.bagElements[2]);
		assertEquals(11, c.player.bagItems[0]);
		// Item 15 takes elements: stones 9, 13 and 11 then set 3, 2 and 1, each one replacing the
		// last.
		c.player.bagItems[2] = 15;
		stone(c, 9);
		assertEquals(3, c.player.bagElements[2]);
		stone(c, 13);
		assertEquals(2, c.player.bagElements[2]);
		stone(c, 11);
		assertEquals(1, c.player.bagElements[2]);
		// from +10 an upgrade always fails; at +0 it nearly always holds
		c.player.bagUpgrades[2] = 10;
		stone(c, 12);
		assertEquals(10, c.player.bagUpgrades[2]);
		assertEquals(0, c.player.bagItems[0]);
		c.player.bagUpgrades[2] = 0;
		// Up to three tries, stopping at the first success, so one failed roll does not fail the
		// test.
		for (int i = 0; i < 3 && c.player.bagUpgrades[2] == 0; i++)
			stone(c, 12);
		assertEquals(1, c.player.bagUpgrades[2]);
	}

	@Test
	public void elementsOnGearGiveDodgeRegenAndAttack() {
		MainCanvas c = Game.play();
		int min = c.player.minAttack;
		c.player.bagItems[0] = 14;
		c.player.bagElements[0] = 1;
		Game.bagSlot(0, 1);
		Game.closeMenu();
		assertEquals(10, c.player.dodgeRate);
		c.player.bagItems[0] = 30;
		c.player.bagElements[0] = 2;
		Game.bagSlot(0, 1);
		Game.closeMenu();
		assertEquals(2, c.player.regenBonus);
		c.player.bagItems[0] = 36;
		c.player.bagElements[0] = 3;
		Game.bagSlot(0, 1);
		Game.closeMenu();
		assertEquals(min + 5, c.player.minAttack);
		assertTrue(c.player.armor[1] == 36 && c.player.armor[0] == 30);
	}
}

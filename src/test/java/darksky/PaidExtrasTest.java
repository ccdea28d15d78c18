/*
 * Tests the paid-extras shop, opened with the right soft key in play. buy fires on the row,
 * confirms with the left soft key and closes the result; Billing.paid decides whether a purchase
 * goes through.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidExtrasTest {

	static void buy(MainCanvas c) {
		Game.press(c.KEY_FIRE);
		Game.waitShowing("confirmPurchase");
		Game.press(c.KEY_SOFT_LEFT);
		Game.closeMessage();
	}

	@Test
	public void theUnpaidBillingGrantsNothing() {
		MainCanvas c = Game.play();
		int gold = c.player.gold;
		Game.holdUntil(c.KEY_SOFT_RIGHT, () -> Game.showing("showShopMenu"));
		Game.sleep(150);
		// Row 3 is the 100000 gold row, so unchanged gold shows that the unpaid purchase granted
		// nothing.
		for (int i = 0; i < 3; i++)
			Game.press(c.DOWN);
		buy(c);
		assertEquals(gold, c.player.gold);
		Game.press(c.KEY_SOFT_RIGHT);
		Game.waitFor(() -> !Game.showing("showShopMenu"), 3000);
	}

	@Test
	public void eachPaidRowGrantsItsExtra() {
		MainCanvas c = Game.play();
		c.player.strength = 10;
		// Strength 10 with no points makes the reset row visible: strength drops to 6, and the 4
		// points it held come back.
		c.player.statPoints = 0;
		Game.holdUntil(c.KEY_SOFT_RIGHT, () -> Game.showing("showShopMenu"));
		Game.sleep(150);
		Billing.paid = true;
		try {
			// Counts for item ids 1 to 13, taken before each buy to measure what that row added.
			int[] before = new int[14];
			for (int row = 0; row < 12; row++) {
				for (int id = 1; id < 14; id++)
					before[id] = c.player.countItem(id);
				int gold = c.player.gold, level = c.player.level;
				buy(c);
				switch (row) {
				case 0:
					assertTrue(c.player.autoBuff);
					break;
				case 1:
					assertEquals(2, c.player.expMultiplier);
					break;
				case 2:
					for (int i = 2; i < 8; i++)
						assertEquals(i + 1, c.player.skills[i]);
					break;
				case 3:
					assertEquals(gold + 100000, c.player.gold);
					break;
				case 4:
					assertEquals(before[12] + 10, c.player.countItem(12));
					break;
				case 5:
					assertEquals(before[5] + 5, c.player.countItem(5));
					break;
				case 6:
					assertEquals(6, c.player.strength);
					assertEquals(4, c.player.statPoints);
					assertEquals(0, c.player.weapon);
					assertEquals(1, c.player.countItem(14));
					break;
				case 7:
					for (int id : new int[] { 28, 35, 41, 46, 52 })
						assertEquals(1, c.player.countItem(id));
					break;
				case 8:
					assertEquals(before[11] + 5, c.player.countItem(11));
					break;
				case 9:
					assertEquals(before[13] + 5, c.player.countItem(13));
					break;
				case 10:
					assertEquals(before[9] + 5, c.player.countItem(9));
					break;
				case 11:
					assertEquals(level + 3, c.player.level);
					break;
				}
				// Moves to the next row, so the loop walks rows 0 to 11 in order.
				Game.press(c.DOWN);
			}
		} finally {
			// Reset in finally so that a failed row does not leave later tests with paid billing.
			Billing.paid = false;
		}
		Game.press(c.KEY_SOFT_RIGHT);
		Game.waitFor(() -> !Game.showing("showShopMenu"), 3000);
		assertFalse(Game.showing("confirmPurchase"));
	}
}

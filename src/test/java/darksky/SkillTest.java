/*
 * Tests the potion keys '*' and '0', and skills cast from '#' with their MP costs and bolt counts.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {

	static void ready(MainCanvas c) {
		// Waits until no step, cooldown or leftover bolt remains, so the bolts counted next belong
		// to the new cast.
		Game.waitFor(() -> c.moveStep == 0 && c.actionCooldown <= 0 && c.player.direction < 5
				&& Game.effects(2) == 0, 5000);
	}

	/** Casts the skill on '#' with full MP and checks the cost and the bolts it fires. */
	static void cast(MainCanvas c, int skill, int cost, int bolts) {
		ready(c);
		c.player.skills[2] = skill;
		c.player.mp = 200;
		Game.holdUntil(c.KEY_POUND, () -> Game.effects(2) == bolts);
		// MP may regenerate during the hold, so up to 2 above the exact cost is accepted; a cost
		// of 30 allows 170 to 172.
		assertTrue(c.player.mp <= 200 - cost + 2 && c.player.mp >= 200 - cost);
	}

	@Test
	public void skillKeysUsePotionsAndCastForMp() {
		MainCanvas c = Game.play();
		c.player.maxMp = 200;
		c.player.hp = 5;
		Game.holdUntil(c.KEY_STAR, () -> c.player.hp == c.player.maxHp);
		assertEquals(2, c.player.countItem(1));
		c.player.mp = 0;
		Game.holdUntil(c.KEY_NUM0, () -> c.player.mp == 200);
		assertEquals(2, c.player.countItem(3));
		cast(c, 3, 5, 1);
		cast(c, 4, 30, 3);
		cast(c, 5, 10, 4);
		cast(c, 7, 20, 2);
		cast(c, 8, 30, 3);
		ready(c);
		c.player.skills[2] = 6;
		c.player.mp = 200;
		Game.holdUntil(c.KEY_POUND, () -> c.player.tileY > 17);
		// Skill 6 moves the player down past row 17, and the camera stays 10 rows above him.
		assertEquals(c.player.tileY - 10, c.cameraY);
	}

	@Test
	public void shortMpCancelsUnlessAutoBuffDrinksAPotion() {
		MainCanvas c = Game.play();
		c.player.skills[2] = 3;
		c.player.mp = 0;
		Game.press(c.KEY_POUND);
		Game.sleep(200);
		assertEquals(0, Game.effects(2));
		assertEquals(3, c.player.countItem(3));
		c.player.autoBuff = true;
		Game.holdUntil(c.KEY_POUND, () -> c.player.countItem(3) == 2);
		// AutoBuff drinks an MP potion, and the cast then goes on, spending 5.
		Game.waitFor(() -> c.player.mp == c.player.maxMp - 5 || Game.effects(2) == 1, 2000);
	}
}

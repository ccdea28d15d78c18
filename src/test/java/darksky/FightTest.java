/*
 * JUnit fight tests that start a game through the Game helper, move the player next to known
 * monsters and watch the canvas fields: monster HP, activity and definition, popups, EXP and quest
 * progress. Monster slots are chosen by the map's layout, and monsters that would disturb a test
 * are switched off through monsterActive.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {

	/**
	 * True while any live popup has the given type; the tests look for 5 when a hit misses or is
	 * dodged, 0 when a hit lands and 1 when a monster dies.
	 */
	static boolean popup(int type) {
		for (int i = 0; i < Game.canvas.POPUP_CAP; i++)
			if (Game.canvas.popupTimer[i] > 0 && Game.canvas.popupType[i] == type)
				return true;
		return false;
	}

	/**
	 * With 5000 HP the player survives the long waits, and any drop below 5000 shows that a hit
	 * landed.
	 */
	static void toughen(MainCanvas c) {
		c.player.maxHp = c.player.hp = 5000;
	}

	@Test
	public void meleeMissesOnDefenseThenKillsForExpAndTheKillQuest() {
		final MainCanvas c = Game.play();
		Game.warp(1, 4, 17);
		toughen(c);
		// Slot 4 holds definition 6, the mushroom row: 30 HP, defense 0, 10 EXP.
		assertEquals(6, c.monsterDef[4]);
		c.player.questType = 1;
		c.player.questTarget = 6;
		c.player.questGoal = 1;
		Game.turn(c.RIGHT, 2);
		c.monsterTable.defense[6] = 100;
		try {
			Game.holdUntil(c.KEY_FIRE, () -> popup(5));
		} finally {
			// The defense array is shared by every monster of that row, so it is set back even if
			// the wait fails.
			c.monsterTable.defense[6] = 0;
		}
		// All the swings missed, so the mushroom still has its full 30 HP.
		assertEquals(30, c.monsterHp[4]);
		final boolean[] hit = new boolean[1];
		Game.holdUntil(c.KEY_FIRE, () -> {
			hit[0] |= c.hudTimer > 0 && c.targetIndex == 4 && popup(0);
			return !c.monsterActive[4];
		});
		assertTrue(hit[0]);
		assertTrue(c.monsterDeathTimer[4] > 0);
		assertTrue(popup(1));
		// Row 6 gives 10 EXP, and one kill meets the quest goal of 1.
		assertEquals(10, c.player.exp);
		assertEquals(1, c.player.questProgress);
	}

	@Test
	public void boltsLandingInOneFrameKillOnce() {
		final MainCanvas c = Game.play();
		Game.warp(1, 4, 17);
		toughen(c);
		c.player.questType = 1;
		c.player.questTarget = 6;
		c.player.questGoal = 3;
		Game.turn(c.RIGHT, 2);
		// the summoner would call imps into the count
		c.monsterActive[2] = false;
		int count = c.monsterCount;
		c.monsterHp[4] = 1;
		// skill 7's two bolts reach the mushroom next to the player in the same frame
		SkillTest.ready(c);
		c.player.skills[2] = 7;
		Game.holdUntil(c.KEY_POUND, () -> !c.monsterActive[4]);
		Game.sleep(300);
		assertEquals(10, c.player.exp);
		assertEquals(1, c.player.questProgress);
		assertEquals(count - 1, c.monsterCount);
	}

	@Test
	public void dropsArePickedUpByStepping() {
		MainCanvas c = Game.play();
		c.monsterActive[5] = false;
		int gold = c.player.gold;
		// A type-0 pickup adds 50 gold; a type-1 pickup puts item 12 in the bag.
		c.addPickup(0, 50, 0, 0, 12, 17);
		c.addPickup(1, 12, 0, 0, 13, 17);
		Game.turn(c.RIGHT, 2);
		Game.step(c.RIGHT);
		Game.step(c.RIGHT);
		assertEquals(gold + 50, c.player.gold);
		assertEquals(1, c.player.countItem(12));
	}

	@Test
	public void theBossDeathScriptRemovesItsImpsAndSpeaks() {
		final MainCanvas c = Game.play();
		// diagonal to the boss on (25,17), which faces the player and calls imps before it
		Game.warp(4, 24, 16);
		toughen(c);
		// Definition 18 is the boss row: HP 300, summoning special, death script 130.
		assertEquals(18, c.monsterDef[2]);
		assertTrue(c.skillImage != null);
		Game.waitFor(() -> imps(c) > 0, 20000);
		Game.turn(c.RIGHT, 2);
		Game.step(c.RIGHT);
		Game.turn(c.DOWN, 3);
		c.monsterHp[2] = 1;
		Game.holdUntil(c.KEY_FIRE, () -> !c.monsterActive[2]);
		Game.closeDialog();
		assertEquals(0, imps(c));
	}

	/**
	 * Imps are the monsters built from definition 24.
	 */
	static int imps(MainCanvas c) {
		int n = 0;
		for (int k = 0; k < c.ENEMY_CAP; k++)
			if (c.monsterActive[k] && c.monsterDef[k] == 24)
				n++;
		return n;
	}

	@Test
	public void chasersCloseInWhileFarMonstersWander() {
		MainCanvas c = Game.play();
		Game.warp(1, 15, 12);
		toughen(c);
		// the ghost would teleport in above the player, in the wolves' way
		c.monsterActive[7] = false;
		Game.waitFor(() -> Game.distance(0) <= 1 || Game.distance(3) <= 1, 15000);
		// Monster 6, the archer on (30,25), is far from the player yet still moves away from its
		// tile.
		Game.waitFor(() -> c.monsterX[6] != 30 || c.monsterY[6] != 25, 15000);
	}

	@Test
	public void meleeHitsThePlayerUnlessDodged() {
		MainCanvas c = Game.play();
		Game.warp(1, 4, 17);
		toughen(c);
		Game.waitFor(() -> c.player.hp < 5000, 15000);
		c.player.hp = 5000;
		// With a dodge rate of 101 the test expects a dodge popup and no loss of HP.
		c.player.dodgeRate = 101;
		Game.waitFor(() -> popup(5), 15000);
		Game.sleep(1000);
		assertEquals(5000, c.player.hp);
	}

	@Test
	public void theDogFollowsThePlayer() {
		Game.play();
		Game.waitFor(() -> Game.distance(5) <= 2, 15000);
	}

	@Test
	public void boltsDieOnWallsAndHurtInTheOpen() {
		MainCanvas c = Game.play();
		// the archer on (30,25) fires at (30,21) through the tree on (30,23)
		Game.warp(1, 30, 21);
		toughen(c);
		// the ghost would teleport in and strike, the summoner's imps come
		c.monsterActive[7] = c.monsterActive[2] = false;
		Game.waitFor(() -> Game.effects(1) > 0, 15000);
		// The tree stops every bolt, so after 1.5 s the player's HP is still 5000.
		Game.sleep(1500);
		assertEquals(5000, c.player.hp);
		Game.warp(1, 32, 25);
		toughen(c);
		Game.waitFor(() -> c.player.hp < 5000, 15000);
	}

	@Test
	public void summonersCallImpsAndGhostsTeleport() {
		MainCanvas c = Game.play();
		Game.warp(1, 30, 11);
		toughen(c);
		// the wolves would crowd the summoner
		c.monsterActive[0] = c.monsterActive[1] = c.monsterActive[3] = false;
		Game.waitFor(() -> imps(c) > 0, 20000);
		Game.warp(1, 2, 12);
		toughen(c);
		final int[] last = { c.monsterX[7], c.monsterY[7] };
		Game.waitFor(() -> {
			// A move of more than one tile between two polls can only be a teleport, not a normal
			// step.
			int moved = Math.abs(c.monsterX[7] - last[0]) + Math.abs(c.monsterY[7] - last[1]);
			last[0] = c.monsterX[7];
			last[1] = c.monsterY[7];
			return moved > 1;
		}, 20000, 5);
	}
}

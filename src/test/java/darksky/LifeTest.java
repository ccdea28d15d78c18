/*
 * Checks level-up, regeneration and death by writing the player's fields and waiting for the game
 * thread to react.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifeTest {

	@Test
	public void expToTheNextLevelLevelsUpAndRegenRefills() {
		MainCanvas c = Game.play();
		c.player.exp = c.player.nextLevelExp;
		Game.waitFor(() -> c.player.level == 2, 2000);
		assertEquals(5, c.player.statPoints);
		assertEquals(c.player.calcMaxHp(), c.player.maxHp);
		assertEquals(c.player.calcNextLevelExp(), c.player.nextLevelExp);
		assertTrue(FightTest.popup(3));
		c.player.hp = 1;
		Game.waitFor(() -> c.player.hp > 1, 4000);
	}

	@Test
	public void deathRespawnsOnMap3AndSavesUnlessAutoBuffHasAPotion() {
		MainCanvas c = Game.play();
		c.player.autoBuff = true;
		c.player.hp = 0;
		// With autoBuff on, zero HP is met by a potion (item 1, two left afterwards) instead of
		// death.
		Game.waitFor(() -> c.player.hp == c.player.maxHp, 2000);
		assertEquals(2, c.player.countItem(1));
		assertEquals(0, c.player.mapIndex);
		c.player.autoBuff = false;
		c.player.exp = 20;
		c.player.hp = 0;
		Game.waitShowing("playDeathSequence");
		// Without autoBuff, the player respawns on map 3 at (6,4) and loses his experience, and
		// the save already holds that tile with 1 HP.
		Game.atTile(3, 6, 4);
		assertTrue(c.player.hp <= 3);
		assertEquals(0, c.player.exp);
		PlayerState saved = new PlayerState();
		saved.load();
		assertEquals(3, saved.mapIndex);
		assertEquals(6, saved.tileX);
		assertEquals(4, saved.tileY);
		assertEquals(1, saved.hp);
		Game.waitFor(() -> !Game.showing("playDeathSequence"), 5000);
		for (int y = 5; y < 8; y++)
			Game.step(c.DOWN);
		// Three steps down reach row 7, and the next tile down leads back to the town square.
		Game.holdUntil(c.DOWN, () -> c.player.mapIndex == 0);
		Game.atTile(0, 11, 17);
	}
}

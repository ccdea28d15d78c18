package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldScriptTest {

	@Test
	public void theDogIsSentHomeAndStaysThere() {
		MainCanvas c = Game.play();
		// the dog comes from its home (17,20) to two tiles off
		Game.warp(0, 17, 17);
		Game.waitFor(() -> c.monsterY[5] == 19 && c.monsterSteps[5] == 0, 15000);
		Game.turn(c.DOWN, 3);
		Game.step(c.DOWN);
		// Fire is held only until the dog's sent flag is set.
		Game.holdUntil(c.KEY_FIRE, () -> c.monsterSent[5]);
		Game.closeDialog();
		// After the dialog the dog is back home at (17,20), in state 0, with the flag cleared.
		assertEquals(17, c.monsterX[5]);
		assertEquals(20, c.monsterY[5]);
		assertEquals(0, c.monsterState[5]);
		assertFalse(c.monsterSent[5]);
	}

	@Test
	public void theBanditTurnsHostileAfterItsThreat() {
		MainCanvas c = Game.play();
		Game.warp(1, 8, 23);
		Game.turn(c.DOWN, 3);
		try {
			Game.fireInto("showDialogText");
			Game.closeDialog();
			assertFalse(c.monsterTable.isNpc[12]);
			assertEquals(1, c.monsterState[5]);
		} finally {
			// Restored even when an assertion fails, so later tests never see entry 12 marked
			// non-NPC.
			c.monsterTable.isNpc[12] = true;
		}
	}

	@Test
	public void mapFourSpawnsWalksToTheChestOpensTheGateAndShowsTheBoss() {
		MainCanvas c = Game.play();
		Game.warp(4, 3, 17);
		c.player.maxHp = c.player.hp = 5000;
		// the entry script's snow monster
		assertTrue(c.monsterActive[22]);
		assertEquals(19, c.monsterDef[22]);
		// only the boss stays, so that nothing blocks the way
		for (int k = 0; k < c.ENEMY_CAP; k++)
			c.monsterActive[k] = k == 2;
		// and stands still, within op 27's twelve tiles of the trigger
		c.monsterState[2] = 0;
		c.monsterTable.specialAttack[18] = 0;
		try {
			Game.turn(c.RIGHT, 2);
			Game.step(c.RIGHT);
			// the trigger walks the player to the chest
			Game.closeDialog();
			Game.closeMessage();
			assertEquals(22, c.player.tileY);
			assertEquals(1, c.player.countItem(12));
			assertEquals(1, c.world.cells[17][4]);
			Game.turn(c.UP, 1);
			// Five steps, rows 21 down to 17, bring the player up from row 22.
			for (int y = 21; y >= 17; y--)
				Game.step(c.UP);
			Game.turn(c.RIGHT, 2);
			Game.step(c.RIGHT);
			Game.step(c.RIGHT);
			// the camera scrolls to the boss, the gate opens, the camera comes back
			Game.waitFor(() -> c.cutscene, 3000);
			Game.waitFor(() -> c.cameraX == 18, 5000);
			Game.waitFor(() -> !c.cutscene, 5000);
			assertEquals(-1, c.cameraX);
			assertEquals(1, c.world.cells[17][12]);
			assertEquals(1, c.world.tileLayer[17][12]);
			// Eight steps, x 7 to 14, lead toward the boss.
			for (int x = 7; x <= 14; x++)
				Game.step(c.RIGHT);
			// near the boss the camera jumps to it for a warning
			Game.waitShowing("showDialogText");
			assertEquals(18, c.cameraX);
			Game.closeDialog();
			Game.waitFor(() -> !c.cutscene && c.cameraX == 7, 3000);
			assertEquals(1, c.world.cells[17][14]);
		} finally {
			// Set back to 2 whatever the outcome.
			c.monsterTable.specialAttack[18] = 2;
		}
	}
}

/*
 * Checks a new game from the title: map 0 loads, turning right keeps the tile, and a step moves
 * both the player and the camera one column.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void newGameFromTheTitleReachesPlayOnTheMap() {
		MainCanvas c = Game.newGame();
		assertEquals(1, c.stage);
		assertEquals(0, c.world.currentMap);
		assertTrue(c.world.cells[17][11] != 0);
		Game.turn(c.RIGHT, 2);
		Game.sleep(200);
		assertEquals(11, c.player.tileX);
		Game.step(c.RIGHT);
		assertEquals(12, c.player.tileX);
		assertEquals(12 - 7, c.cameraX);
	}
}

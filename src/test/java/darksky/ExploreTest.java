/*
 * JUnit tests that start a game through the Game helper, press keys on its canvas and check the
 * player, camera, map and weather fields that result. Monsters that would get in the way are
 * switched off through monsterActive before walking.
 */
package darksky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExploreTest {

	@Test
	public void walkingTurnsFirstIsBlockedByMonstersAndWallsAndTheCameraFollows() {
		MainCanvas c = Game.play();
		// the dog would follow into the way
		c.monsterActive[5] = false;
		// Pressing a new direction only turns the player, so tileX is still 11 afterwards.
		Game.turn(c.LEFT, 4);
		Game.sleep(200);
		assertEquals(11, c.player.tileX);
		for (int x = 10; x >= 8; x--) {
			Game.step(c.LEFT);
			assertEquals(x, c.player.tileX);
			// The camera stays seven tiles left of the player: tileX 10 gives cameraX 3.
			assertEquals(x - 7, c.cameraX);
		}
		// the hermit stands on (7,17)
		Game.hold(c.LEFT, 400);
		// Holding LEFT does not step onto the hermit's tile, so the player stays on 8.
		assertEquals(8, c.player.tileX);
		for (int x = 9; x <= 12; x++) {
			if (c.player.direction != 2)
				Game.turn(c.RIGHT, 2);
			Game.step(c.RIGHT);
			assertEquals(x, c.player.tileX);
		}
		// a tree on (12,18)
		Game.turn(c.DOWN, 3);
		Game.hold(c.DOWN, 400);
		assertEquals(17, c.player.tileY);
		// the camera runs past the map's left edge
		Game.warp(1, 2, 17);
		// the ghost would teleport in above the player, in the way
		c.monsterActive[7] = false;
		// Tile 2 gives 2 - 7 = -5, so the camera is not clamped at the map's left edge.
		assertEquals(-5, c.cameraX);
		Game.turn(c.UP, 1);
		Game.step(c.UP);
		assertEquals(16, c.player.tileY);
		// Vertically the camera sits ten tiles above the player: tileY 16 gives cameraY 6.
		assertEquals(6, c.cameraY);
	}

	@Test
	public void warpTilesMoveToTheirMapAndAClosedOneTurnsThePlayerBack() {
		MainCanvas c = Game.play();
		c.monsterActive[5] = false;
		Game.turn(c.RIGHT, 2);
		for (int x = 12; x < 20; x++)
			Game.step(c.RIGHT);
		Game.holdUntil(c.RIGHT, new Game.Check() {
			public boolean ok() {
				return Game.canvas.player.mapIndex == 1;
			}
		});
		Game.atTile(1, 2, 17);
		assertEquals(1, c.world.currentMap);
		Game.warp(1, 37, 17);
		// Closing map 4 makes the warp at the east edge refuse the player with a dialog.
		c.player.mapOpen[4] = 0;
		Game.step(c.RIGHT);
		Game.closeDialog();
		Game.atTile(1, 37, 17);
		// Direction 4 is the one the walking test pairs with LEFT, so the player is turned back
		// the way they came.
		assertEquals(4, c.player.direction);
	}

	@Test
	public void rainAndSnowFallWhileVibrationIsOn() {
		MainCanvas c = Game.play();
		Game.warp(1, 2, 17);
		assertEquals(1, c.world.weatherTypes[1]);
		int y = c.particleY[0];
		Game.sleep(300);
		assertTrue(c.particleY[0] != y);
		Game.warp(4, 2, 17);
		for (int i = 0; i < c.PARTICLE_COUNT; i++)
			assertTrue(c.particleType[i] >= 0 && c.particleType[i] <= 5);
		c.vibrateOn = false;
		Game.sleep(200);
		// The copy is taken only after a 200 ms pause, so any frame still in progress has finished
		// and the particles are truly still.
		int[] frozen = (int[]) c.particleY.clone();
		Game.sleep(300);
		assertEquals(frozen[0], c.particleY[0]);
		c.vibrateOn = true;
		Game.sleep(300);
		assertFalse(frozen[0] == c.particleY[0] && frozen[1] == c.particleY[1]);
	}
}

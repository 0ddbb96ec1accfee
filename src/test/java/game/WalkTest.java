package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Jobs 8 and 15 on level 1 (id 0): walking, what stops it, switching players, the minimap. */
public class WalkTest extends GameTestBase {
	@Test
	public void walksCellByCellWithTheViewAndStopsOnReleaseAtWallsEntitiesAndTheEdge() throws Exception {
		openLevel(0);
		TileMap map = (TileMap) get("tileMap");
		assertEquals(0, canvas.currentPlayer);
		int scrollY = map.scrollY;
		walk(UP, 2);
		assertEquals(29, canvas.playerRow[0]);
		assertEquals(scrollY - 36, map.scrollY);
		walk(DOWN, 2);
		push(DOWN);           // the map's bottom edge
		push(LEFT);           // the entity at (13, 31)
		for (int i = 1; i <= 4; i++) {
			tap(i % 2 == 0 ? KEY_5 : FIRE);
			assertEquals(i, canvas.currentPlayer);
		}
		int scrollX = map.scrollX;
		walk(RIGHT, 2);
		assertEquals(20, canvas.playerCol[4]);
		assertEquals(scrollX + 36, map.scrollX);
		push(RIGHT);          // the wall at (21, 31)
		tap(KEY_5);
		assertEquals(0, canvas.currentPlayer);
	}

	@Test
	public void minimapShowsWhilePoundIsHeld() throws Exception {
		openLevel(0);
		// The minimap's header panel at (8, 3) and the start room's cells, 2 x 2 pixels each.
		press(POUND);
		waitFor("the minimap", () -> pixel(40, 10) == 0x999999 && pixel(20 + 2 * 16, 40 + 2 * 20) == 0xBAC8D1);
		release(POUND);
		waitFor("the map", () -> pixel(40, 10) != 0x999999);
		assertNotEquals(0x999999, pixel(40, 10));
	}
}

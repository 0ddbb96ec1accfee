/*
 * Loads each of the ten levels from level select and inspects its map and data by reflection.
 * Every player must stand on an open cell inside a room shown from the start. A breadth-first fill
 * over TileMap's neighbour and blocked checks then tests reachability. On the locked levels (0 and
 * 2 to 8) it runs twice, once with the locked cell closed and once open. Key holders must lie
 * before the lock, and every goal must be reachable, lying beyond the lock where there is one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 7's end: each of the ten levels loads from level select with its data in place. */
public class LevelsTest extends GameTestBase {
	@Test
	public void everyLevelLoadsWithItsTeamInTheStartRoom() throws Exception {
		for (int id = 0; id < 10; id++) {
			openLevel(id);
			TileMap map = (TileMap) get("tileMap");
			// Level 5 has room 12 shown from the start.
			if (id == 5) {
				assertEquals(-1, MainCanvas.roomFlags[12]);
			}
			for (int p = 0; p < 5; p++) {
				int col = canvas.playerCol[p], row = canvas.playerRow[p];
				assertFalse("level " + id + " player " + p, map.isBlocked(map.toIndex(col, row)));
				assertTrue("level " + id + " player " + p + " in a visible room", inVisibleRoom(col, row));
			}
			byte[] humanDone = (byte[]) get("humanDone");
			// On locked levels keyHolder must index into the humans.
			if (id == 0 || (id >= 2 && id <= 8)) {
				assertTrue("level " + id + " key holder", num("keyHolder") < humanDone.length);
			}
			if (id == 3 || id == 4 || id == 8) {
				// switchRoom is indexed by level id and must name a real room.
				assertTrue("level " + id + " switch room", ((byte[]) get("switchRoom"))[id] < MainCanvas.roomFlags.length);
			}
		}
	}

	@Test
	public void everyGoalCanBeReachedFromTheStart() throws Exception {
		for (int id = 0; id < 10; id++) {
			openLevel(id);
			TileMap map = (TileMap) get("tileMap");
			boolean locked = id == 0 || (id >= 2 && id <= 8);
			int lock = -1;
			if (locked) {
				byte[] cell = (byte[]) get("lockedCell");
				lock = map.toIndex(cell[0], cell[1]);
			}
			// With lock still -1 on the unlocked levels, this fill equals the open one.
			Set<Integer> beforeKey = reach(map, lock);
			if (locked) {
				int holder = num("keyHolder");
				int key = map.toIndex(((byte[]) get("humanCol"))[holder], ((byte[]) get("humanRow"))[holder]);
				assertTrue("level " + id + " key holder", beforeKey.contains(key));
				assertFalse("level " + id + " locked cell", beforeKey.contains(lock));
			}
			Set<Integer> open = reach(map, -1);
			String at = "level " + id + " goal";
			switch (id) {
			// Levels 0, 5 and 6 read their goal from targetX/targetY, and 3, 4 and 8 from
			// switchCol/switchRow, each indexed by level id. Because all six levels are locked,
			// the goal must be missing from the fill that keeps the lock closed.
			case 0: case 5: case 6: // a target cell
			case 3: case 4: case 8: // a switch
				boolean target = id == 0 || id == 5 || id == 6;
				int goal = map.toIndex(((byte[]) get(target ? "targetX" : "switchCol"))[id],
						((byte[]) get(target ? "targetY" : "switchRow"))[id]);
				assertTrue(at, open.contains(goal));
				assertFalse(at, beforeKey.contains(goal));
				break;
			// Levels 1, 2, 7 and 9 have no single goal cell, so every human must be reachable; on
			// levels 1 and 2 every monster must be too.
			default:
				byte[] col = (byte[]) get("humanCol"), row = (byte[]) get("humanRow");
				for (int h = 0; h < col.length; h++) {
					assertTrue(at + " human " + h, open.contains(map.toIndex(col[h], row[h])));
				}
				if (id <= 2) {
					col = (byte[]) get("monsterCol");
					row = (byte[]) get("monsterRow");
					for (int m = 0; m < col.length; m++) {
						assertTrue(at + " monster " + m, open.contains(map.toIndex(col[m], row[m])));
					}
				}
			}
		}
	}

	/** Whether a room shown from the start holds the cell. */
	static boolean inVisibleRoom(int col, int row) {
		for (int r = 0; r < MainCanvas.roomFlags.length; r++) {
			for (byte[] rect : MainCanvas.mapData[r]) {
				// Each room has rectangles of left, top, right and bottom cells, all inclusive.
				// Only rooms flagged -1 count.
				if (MainCanvas.roomFlags[r] == -1 && col >= rect[0] && col <= rect[2] && row >= rect[1]
						&& row <= rect[3]) {
					return true;
				}
			}
		}
		return false;
	}

	/** Cells the team can walk to from its start, the closed cell aside. */
	static Set<Integer> reach(TileMap map, int closed) {
		// seen serves as the visited set, and add returns false for a duplicate, so each cell is
		// queued at most once. All five start cells seed the fill.
		Set<Integer> seen = new HashSet<>();
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int p = 0; p < 5; p++) {
			int cell = map.toIndex(canvas.playerCol[p], canvas.playerRow[p]);
			seen.add(cell);
			queue.add(cell);
		}
		while (!queue.isEmpty()) {
			int cell = queue.poll();
			for (byte dir = 0; dir < 4; dir++) {
				// The cell index is split by mapCols into column and row. A negative neighbour
				// lies off the map.
				int next = map.neighbourIndex(dir, cell % map.mapCols, cell / map.mapCols);
				if (next >= 0 && next != closed && !map.isBlocked(next) && seen.add(next)) {
					queue.add(next);
				}
			}
		}
		return seen;
	}
}

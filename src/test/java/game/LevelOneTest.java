/*
 * Walks player 0 on level 1 through its door item, locked cell and target. Each test reopens the
 * level, and a helper walk stops only after the exact cell count. The win is checked in memory and
 * in the "swt" record store.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 9, 10 and 16 on level 1 (id 0): the door item at (15, 17) reveals room 0, the locked cell
 * (15, 16) opens once human 0 at (18, 21) is rescued, and (15, 0) wins.
 */
public class LevelOneTest extends GameTestBase {
	@Test
	public void doorItemRevealsItsRoom() throws Exception {
		openLevel(0);
		// roomFlags uses -1 for a shown room, and room 0 starts at 0.
		assertEquals(0, MainCanvas.roomFlags[0]);
		walk(RIGHT, 1);
		walk(UP, 14);
		waitFor("room 0 shown", () -> MainCanvas.roomFlags[0] == -1);
	}

	@Test
	public void lockedCellRefusesTheWalkUntilTheKeyHolderIsRescued() throws Exception {
		openLevel(0);
		walk(RIGHT, 1);
		walk(UP, 14);
		waitFor("room 0 shown", () -> MainCanvas.roomFlags[0] == -1);
		frames(2);
		// Pushing from (15, 17) into the locked (15, 16) brings up the message (subState 0) and
		// does not move the player.
		press(UP);
		waitFor("the missing key message", () -> MainCanvas.subState == 0);
		release(UP);
		assertEquals(17, canvas.playerRow[0]);
		tap(FIRE);
		// Three right and four down from (15, 17) reach human 0 at (18, 21), and the rescue opens
		// the lock.
		walk(RIGHT, 3);
		walk(DOWN, 4);
		waitFor("the rescue", () -> num("humanDone", 0) == 1);
		walk(UP, 4);
		walk(LEFT, 3);
		walk(UP, 2);
		// Two steps up from row 17 end on row 15, so the locked row 16 was crossed.
		assertEquals(15, canvas.playerRow[0]);
	}

	@Test
	public void reachingTheTargetWinsAndUnlocksTheNextLevel() throws Exception {
		// With levelNum 0, the win raises it to 1 and level select's cursor lands on level 1.
		openLevel(0);
		set("levelNum", (byte) 0);
		walk(RIGHT, 4);
		walk(UP, 10);
		walk(LEFT, 3);
		walk(UP, 4);
		int money = num("money");
		walk(UP, 16);
		press(UP);
		shown("the victory screen", 13);
		release(UP);
		assertEquals(0, canvas.playerRow[0]);
		tap(FIRE);
		waitFor("level select", () -> MainCanvas.gameState == 2 && num("menuState") == 2);
		// 1500, and 200 for the one rescue
		assertEquals(money + 1700, num("money"));
		assertEquals(1, num("levelNum"));
		assertEquals(1, num("menuIndex"));
		RecordStore store = RecordStore.openRecordStore("swt", false);
		boolean saved = false;
		// Record ids start at 1, and the save is found as any record matching "swt:money:" plus
		// the new sum.
		for (int id = 1; id <= store.getNumRecords(); id++) {
			saved |= new String(store.getRecord(id)).equals("swt:money:" + (money + 1700));
		}
		store.closeRecordStore();
		assertEquals(true, saved);
	}
}

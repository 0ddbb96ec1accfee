package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 20: what a save writes is what the game's load, as every start runs it, reads back. */
public class SaveTest extends GameTestBase {
	@Test
	public void saveKeepsMoneyTeamProgressAndBothModes() throws Exception {
		openLevel(1);
		byte[] state = { 0, 2, 0, 2, 2 };
		set("playerState", state.clone());
		set("aliveCount", (byte) 2);
		set("forceLevel", new byte[] { 3, 0, 2, 0, 0 });
		set("ballCount", new byte[] { 7, 1, 12, 0, 3 });
		set("gunType", new byte[] { -1, 0, 2, -1, 4 });
		set("equipSlot", new byte[] { 3, -1, 4, -1, -1 });
		set("equipCharges", new byte[] { 3, 3, 2, 3, 3 });
		set("defenceCount", new byte[] { 0, 3, 1, 0, 0 });
		set("money", 4321);
		set("levelNum", (byte) 6);
		set("levelSlot", (byte) 4);
		set("passPassed", true);
		set("expPassed", false);
		set("expLevelNum", (byte) 2);
		set("expCurrentLevel", (byte) 1);
		// The return dialog's confirm saves in normal mode and opens the menu.
		tap(LEFT_SOFT);
		shown("the return dialog", 8);
		tap(FIRE);
		toMainMenu();

		set("playerState", null);
		set("money", 0);
		set("levelNum", (byte) 0);
		set("levelSlot", (byte) 0);
		set("passPassed", false);
		set("expPassed", true);
		set("expLevelNum", (byte) 0);
		set("expCurrentLevel", (byte) 0);
		set("hasSavedLevel", false);
		// Loading step 1, the one every start runs.
		set("nextScreen", (byte) 1);
		MainCanvas.gameState = 4;
		Method wakeUp = MainCanvas.class.getDeclaredMethod("wakeUp");
		wakeUp.setAccessible(true);
		wakeUp.invoke(canvas);
		waitFor("the title intro", () -> MainCanvas.gameState == 16);

		assertArrayEquals(state, (byte[]) get("playerState"));
		assertEquals(2, num("aliveCount"));
		assertArrayEquals(new byte[] { 3, 0, 2, 0, 0 }, (byte[]) get("forceLevel"));
		assertArrayEquals(new byte[] { 7, 1, 12, 0, 3 }, (byte[]) get("ballCount"));
		assertArrayEquals(new byte[] { -1, 0, 2, -1, 4 }, (byte[]) get("gunType"));
		assertArrayEquals(new byte[] { 3, -1, 4, -1, -1 }, (byte[]) get("equipSlot"));
		assertArrayEquals(new byte[] { 3, 3, 2, 3, 3 }, (byte[]) get("equipCharges"));
		assertArrayEquals(new byte[] { 0, 3, 1, 0, 0 }, (byte[]) get("defenceCount"));
		assertEquals(4321, num("money"));
		assertEquals(6, num("levelNum"));
		assertEquals(4, num("levelSlot"));
		assertEquals(true, get("passPassed"));
		assertEquals(false, get("expPassed"));
		assertEquals(2, num("expLevelNum"));
		assertEquals(1, num("expCurrentLevel"));
		assertEquals(true, get("hasSavedLevel"));
	}

	/**
	 * The store under every save: a repeated key keeps its newest value in one record, and each
	 * instance keeps its own values while another one is made and closed.
	 */
	@Test
	public void storeReplacesARepeatedKeyAndKeepsEachInstancesValues() throws Exception {
		PersistentStore first = new PersistentStore();
		first.openStore("first");
		first.putEntry("key", "old");
		first.putEntry("key", "new");
		PersistentStore second = new PersistentStore();
		second.openStore("second");
		second.putEntry("key", "other");
		second.close();
		assertEquals("new", first.getValue("key"));
		first.close();

		first = new PersistentStore();
		first.openStore("first");
		assertEquals("new", first.getValue("key"));
		first.close();
		RecordStore records = RecordStore.openRecordStore("first", false);
		assertEquals(1, records.getNumRecords());
		records.closeRecordStore();
	}
}

/*
 * Checks main menu rows: with no save, up and down wrap and skip row 1 (Continue). A saved level
 * makes that row selectable. The right soft key leads out, and confirming ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: the main menu's rows wrap and skip Continue without a save; quitting ends the MIDlet. */
public class MainMenuTest extends GameTestBase {
	@Test
	public void rowsWrapSkipContinueAndQuitEndsTheMidlet() throws Exception {
		toMainMenu();
		assertEquals(false, get("hasSavedLevel"));
		// From row 0, DOWN visits 2, 3, 4 and wraps to 0. UP then visits 4, 3, 2 and 0.
		int[] down = { 2, 3, 4, 0 };
		for (int row : down) {
			tap(DOWN);
			assertEquals(row, num("menuIndex"));
		}
		int[] up = { 4, 3, 2, 0 };
		for (int row : up) {
			tap(UP);
			assertEquals(row, num("menuIndex"));
		}
		set("hasSavedLevel", true);
		tap(DOWN);
		assertEquals(1, num("menuIndex"));
		// The first right soft opens menuState 4 and the second closes it. The third reopens it,
		// and FIRE confirms the quit.
		tap(RIGHT_SOFT);
		assertEquals(4, num("menuState"));
		tap(RIGHT_SOFT);
		assertEquals(0, num("menuState"));
		tap(RIGHT_SOFT);
		tap(FIRE);
		waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
		assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
	}
}

package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 16's end on level 10 (id 9): rescuing the four humans passes the game; the pass is saved
 * and the victory's confirm opens the menu, from where the special mode opens.
 */
public class FinalLevelTest extends GameTestBase {
	@Test
	public void lastLevelPassesTheGameAndOpensTheSpecialMode() throws Exception {
		openLevel(9);
		walk(LEFT, 2);
		walk(DOWN, 1);
		walk(UP, 1);
		walk(RIGHT, 4);
		walk(UP, 11);
		walk(RIGHT, 2);
		walk(LEFT, 2);
		walk(DOWN, 3);
		walk(LEFT, 14);
		walk(DOWN, 1);
		walk(UP, 1);
		walk(RIGHT, 8);
		walk(UP, 3);
		walk(RIGHT, 12);
		walk(DOWN, 3);
		walk(RIGHT, 2);
		walk(DOWN, 9);
		assertEquals(3, num("humansRescued"));
		press(RIGHT);
		shown("the victory screen", 13);
		release(RIGHT);
		assertEquals(true, get("passPassed"));
		tap(FIRE);
		waitFor("the main menu", () -> MainCanvas.gameState == 2 && num("menuState") == 0);
		assertEquals(true, get("hasSavedLevel"));
		tap(DOWN);
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		assertEquals(2, num("menuState"));
		assertEquals(true, get("expMode"));
	}
}

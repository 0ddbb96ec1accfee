package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 18 on level 4 (id 3): human 0 at (17, 23) holds the key to (27, 27); the switch (21, 29)
 * shows once room 2 is revealed, and stepping on it starts the countdown whose end wins.
 */
public class SwitchTest extends GameTestBase {
	@Test
	public void switchCountdownWinsTheLevel() throws Exception {
		openLevel(3);
		walk(UP, 2);
		walk(LEFT, 6);
		waitFor("the rescue", () -> num("humanDone", 0) == 1);
		walk(RIGHT, 10);
		walk(DOWN, 5);
		assertEquals(-1, MainCanvas.roomFlags[2]);
		walk(LEFT, 6);
		assertEquals(-1, num("levelFlag"));
		press(DOWN);
		waitFor("the countdown", () -> MainCanvas.subState == 12);
		release(DOWN);
		assertEquals(29, canvas.playerRow[0]);
		shown("the victory screen", 13);
		assertEquals(0, num("levelFlag"));
	}
}

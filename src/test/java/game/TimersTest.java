package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 17: the timer of level 5 (id 4) runs out; on level 7 (id 6) being seen fails at once. */
public class TimersTest extends GameTestBase {
	/**
	 * Waits until the timer has begun counting down from 200, then cuts it to 1 so it runs out
	 * almost at once.
	 */
	static void runOut() throws Exception {
		waitFor("the timer", () -> num("timeLeft") < 200);
		set("timeLeft", 1);
		waitFor("the time-up flash", () -> MainCanvas.subState == 10);
		shown("mission failed", 15);
	}

	@Test
	public void timeUpFailsTheMissionWhichRetriesOrReturns() throws Exception {
		openLevel(4);
		runOut();
		tap(FIRE);
		// FIRE on the failed screen retries: play resumes in state 3 with the timer back at 200,
		// so runOut works a second time.
		waitFor("the retry", () -> MainCanvas.gameState == 3 && num("timeLeft") == 200);
		runOut();
		// The right soft key leaves instead, back to the main menu's first entry.
		tap(RIGHT_SOFT);
		waitFor("the main menu", () -> MainCanvas.gameState == 2 && num("menuState") == 0);
	}

	@Test
	public void beingSeenOnLevelSevenFailsAtOnce() throws Exception {
		openLevel(6);
		walk(RIGHT, 2);
		walk(DOWN, 3);
		walk(DOWN, 5);
		// Held rather than tapped, and released only after the failure shows.
		press(RIGHT);
		waitFor("mission failed", () -> MainCanvas.gameState == 15);
		release(RIGHT);
	}
}

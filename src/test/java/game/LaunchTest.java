package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: trial check, logo, splash, loading, title intro, main menu. */
public class LaunchTest extends GameTestBase {
	@Test
	public void reachesTheMainMenuThroughLogoSplashAndIntro() throws Exception {
		waitFor("the canvas", GameTestBase::canvasShown);
		waitFor("the splash", () -> MainCanvas.gameState == 0);
		waitFor("the title intro", () -> MainCanvas.gameState == 16);
		toMainMenu();
		assertEquals(0, num("menuIndex"));
		// The menu is painted over the title image, drawn at (0, 1), and its Start row below.
		waitFor("the menu on screen", () -> pixel(10, 10) == 0x303060 && pixel(5, 100) == 0);
		assertTrue(canvasShown());
	}
}

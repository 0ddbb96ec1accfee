package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: trial check, logo, splash, loading, title intro, main menu. */
public class LaunchTest extends GameTestBase {
	@Test
	public void reachesTheMainMenuThroughLogoSplashAndIntro() throws Exception {
		waitFor("the canvas", GameTestBase::shown);
		waitFor("the splash", () -> MainCanvas.gameState == 0);
		waitFor("the title intro", () -> MainCanvas.gameState == 16);
		toMainMenu();
		assertEquals(0, num("menuIndex"));
		// The menu paints over the title image, drawn at (0, 1).
		Image screen = Image.createImage(128, 128);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		assertEquals(0x303060, pixel[0] & 0xFFFFFF);
		assertTrue(shown());
	}
}

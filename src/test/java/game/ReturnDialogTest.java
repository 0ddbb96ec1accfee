package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 19: the return dialog, from the left soft key and from losing the display. */
public class ReturnDialogTest extends GameTestBase {
	@Test
	public void leftSoftKeyAndHidingOpenTheDialogWhichResumesOrSaves() throws Exception {
		openLevel(1);
		tap(LEFT_SOFT);
		shown("the return dialog", 8);
		tap(RIGHT_SOFT);
		assertEquals(3, MainCanvas.gameState);
		frames(2);
		Display display = Display.getDisplay(Main.instance);
		display.setCurrent(new Form("other"));
		waitFor("the dialog", () -> MainCanvas.gameState == 8);
		display.setCurrent(canvas);
		shown("the return dialog", 8);
		set("money", 777);
		tap(FIRE);
		waitFor("the main menu", () -> MainCanvas.gameState == 2 && num("menuState") == 0);
		assertEquals("777", loadSaved("money"));
	}

	/** A value of the "swt" save, read as the game reads it. */
	static String loadSaved(String key) throws Exception {
		PersistentStore store = new PersistentStore();
		store.openStore("swt");
		String value = store.getValue(key);
		store.close();
		return value;
	}
}

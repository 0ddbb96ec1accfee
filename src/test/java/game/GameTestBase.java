package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts game.Main in MicroEmulator's Headless launcher (memory RMS), once per test class and
 * JVM, and drives the canvas as the emulator does.
 */
public abstract class GameTestBase {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int KEY_5 = 53, KEY_0 = 48, STAR = 42, POUND = 35;

	static MainCanvas canvas;

	@BeforeClass
	public static void launch() throws Exception {
		Headless.main(new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system",
				"game.Main" });
		waitFor("the MIDlet", () -> Main.instance != null);
		canvas = Main.instance.canvas;
	}

	static boolean shown() {
		return Display.getDisplay(Main.instance).getCurrent() == canvas;
	}

	/** Waits for the game's own state, at most 20 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
	}

	static void release(int key) {
		canvas.keyReleased(key);
	}

	static void tap(int key) {
		press(key);
		release(key);
	}

	/** Reaches the main menu from the MIDlet's start. */
	static void toMainMenu() throws Exception {
		waitFor("the main menu", () -> MainCanvas.gameState == 2 && num("menuState") == 0);
	}

	static Object get(String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
	}

	/** A private number field of the canvas, as an int. */
	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
	}
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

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

	static boolean canvasShown() {
		return Display.getDisplay(Main.instance).getCurrent() == canvas;
	}

	/** Waits for the game's own state, at most 20 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " in gameState " + MainCanvas.gameState + ", subState "
						+ MainCanvas.subState + ", menuState " + num("menuState") + ", player at "
						+ (canvas == null || canvas.playerCol == null ? "-" : canvas.playerCol[canvas.currentPlayer] + ","
								+ canvas.playerRow[canvas.currentPlayer]));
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

	/** Waits until a screen that parks the tick loop for a key (needRedraw) is up. */
	static void shown(String what, int gameState) throws Exception {
		waitFor(what, () -> MainCanvas.gameState == gameState && (Boolean) get("needRedraw"));
	}

	/** Reaches the main menu from the MIDlet's start. */
	static void toMainMenu() throws Exception {
		waitFor("the main menu", () -> MainCanvas.gameState == 2 && num("menuState") == 0
				&& (Boolean) get("needRedraw"));
	}

	/**
	 * From the main menu or from play, through Start (its confirmation and the story's skip key
	 * where they come) to level select with every level unlocked.
	 */
	static void toLevelSelect() throws Exception {
		if (MainCanvas.gameState == 3) {
			tap(LEFT_SOFT);
			shown("the return dialog", 8);
			tap(FIRE);
		} else if (MainCanvas.gameState == 2 && num("menuState") == 2) {
			if ((Boolean) get("newLevelShown")) {
				tap(FIRE);
			}
			tap(RIGHT_SOFT);
		}
		toMainMenu();
		tap(FIRE);
		if (MainCanvas.gameState == 2 && num("menuState") == 3) {
			tap(FIRE);
		}
		waitFor("the story", () -> MainCanvas.gameState == 9);
		tap(RIGHT_SOFT);
		waitFor("level select", () -> MainCanvas.gameState == 2 && num("menuState") == 2);
		set("levelNum", (byte) 9);
	}

	/** Opens level id from level select and waits for play to start. */
	static void openLevel(int id) throws Exception {
		toLevelSelect();
		for (int i = 0; i < id; i++) {
			tap(DOWN);
		}
		if ((Boolean) get("newLevelShown")) {
			tap(FIRE);
		}
		tap(FIRE);
		waitFor("play", () -> MainCanvas.gameState == 3 && MainCanvas.subState == 2);
	}

	/** Waits for n frames of exploration, counted by the blink flag that paint flips. */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			boolean blink = canvas.borderFlashToggle;
			waitFor("a frame", () -> canvas.borderFlashToggle != blink);
		}
	}

	/**
	 * Holds a direction key until the current player is under way into the cells-th cell, then
	 * lets go and waits for the stop; a walk that a door, a rescue or a message stops is taken up
	 * again.
	 */
	static void walk(int key, int cells) throws Exception {
		int p = canvas.currentPlayer;
		int col = canvas.playerCol[p], row = canvas.playerRow[p];
		Callable<Integer> moved = () -> Math.abs(canvas.playerCol[p] - col) + Math.abs(canvas.playerRow[p] - row);
		while (moved.call() < cells) {
			waitFor("exploration", () -> MainCanvas.subState == 2 && num("playerState", p) != 1);
			press(key);
			waitFor("the walk", () -> moved.call() == cells - 1 && num("moveCounter") > 0
					|| moved.call() >= cells || num("playerState", p) != 1);
			release(key);
			waitFor("the stop", () -> num("playerState", p) != 1);
		}
		assertEquals(cells, (int) moved.call());
		waitFor("exploration", () -> MainCanvas.subState == 2);
	}

	/** Holds a direction key for a few frames and lets go: the walk is refused. */
	static void push(int key) throws Exception {
		int p = canvas.currentPlayer;
		int col = canvas.playerCol[p], row = canvas.playerRow[p];
		press(key);
		frames(4);
		release(key);
		waitFor("the stop", () -> num("playerState", p) != 1);
		assertEquals(col, canvas.playerCol[p]);
		assertEquals(row, canvas.playerRow[p]);
	}

	/**
	 * On level 2 (id 1), player 4 walks from (9, 2) into the view of the watcher at (13, 3),
	 * facing left: the battle warning, then the battle.
	 */
	static void battle() throws Exception {
		openLevel(1);
		for (int i = 0; i < 4; i++) {
			tap(KEY_5);
		}
		walk(DOWN, 1);
		press(RIGHT);
		waitFor("the battle warning", () -> MainCanvas.subState == 5);
		release(RIGHT);
		waitFor("the battle", () -> MainCanvas.subState == 7);
	}

	/** Waits for the battle's key and throws the given faces. */
	static void throwDice(int player, int enemy) throws Exception {
		waitFor("the throw", () -> num("phase") == 2);
		set("waitTimer", (byte) 0);
		set("playerRoll", player);
		set("enemyRoll", enemy);
		tap(KEY_5);
	}

	/** The colour of a pixel on the emulator's screen. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1,
				x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Element i of a private array of the canvas, as an int. */
	static int num(String name, int i) throws Exception {
		return java.lang.reflect.Array.getInt(get(name), i);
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

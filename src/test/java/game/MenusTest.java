/*
 * Drives the main menu's branches. Progress fields are set by reflection before each key so that
 * one branch is chosen. Each test ends with the story, level select or the main menu up.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 to 7: new game and its story, continue and the mode select, help and about, level select. */
public class MenusTest extends GameTestBase {
	@Test
	public void startShowsTheStoryAndAConfirmationWhenThereIsProgress() throws Exception {
		toMainMenu();
		if (num("menuState") == 2) {
			tap(RIGHT_SOFT);
		}
		set("levelNum", (byte) 0);
		set("hasSavedLevel", false);
		tap(FIRE);
		assertEquals(9, MainCanvas.gameState);
		assertEquals(3, num("helpPage"));
		int offset = num("scrollOffset");
		// The story scrolls by lowering scrollOffset, and the right soft key skips it into level
		// select.
		waitFor("the story to scroll", () -> num("scrollOffset") < offset - 3);
		tap(RIGHT_SOFT);
		assertEquals(2, num("menuState"));
		tap(RIGHT_SOFT);

		set("levelNum", (byte) 3);
		set("money", 9000);
		tap(FIRE);
		assertEquals(3, num("menuState"));
		tap(FIRE);
		assertEquals(9, MainCanvas.gameState);
		assertEquals(0, num("levelNum"));
		assertEquals(1500, num("money"));
		// The story's own end opens level select.
		set("scrollOffset", -330);
		waitFor("level select", () -> MainCanvas.gameState == 2 && num("menuState") == 2);
	}

	@Test
	public void continueOpensTheModeSelectAndSpecialModeWaitsForThePass() throws Exception {
		toLevelSelect();
		tap(RIGHT_SOFT);
		set("hasSavedLevel", true);
		set("levelNum", (byte) 3);
		set("levelSlot", (byte) 2);
		set("passPassed", false);
		set("expCurrentLevel", (byte) 1);
		set("expLevelNum", (byte) 1);
		// With a save, DOWN lands on Continue, which opens the mode select (menuState 1). The
		// normal mode row opens level select at levelSlot 2.
		tap(DOWN);
		tap(FIRE);
		assertEquals(1, num("menuState"));
		assertEquals(0, num("menuIndex"));
		tap(FIRE);
		assertEquals(2, num("menuState"));
		assertEquals(2, num("menuIndex") + num("levelScroll"));
		assertEquals(false, get("expMode"));
		tap(RIGHT_SOFT);
		tap(DOWN);
		tap(FIRE);
		// Special mode keeps the mode select open until passPassed is true. It then opens level
		// select at expCurrentLevel 1 with expMode set.
		tap(DOWN);
		tap(FIRE);
		assertEquals(1, num("menuState"));
		set("passPassed", true);
		tap(FIRE);
		assertEquals(2, num("menuState"));
		assertEquals(true, get("expMode"));
		assertEquals(1, num("menuIndex") + num("levelScroll"));
		assertEquals(true, get("newLevelShown"));
	}

	@Test
	public void helpAndAboutScrollAndReturn() throws Exception {
		toLevelSelect();
		tap(RIGHT_SOFT);
		// Two DOWNs open help page 0 and three open page 1. menuIndex is reset after each return
		// so the count restarts from the top row.
		for (int page = 0; page <= 1; page++) {
			tap(DOWN);
			tap(DOWN);
			if (page == 1) {
				tap(DOWN);
			}
			tap(FIRE);
			assertEquals(9, MainCanvas.gameState);
			assertEquals(page, num("helpPage"));
			int offset = num("scrollOffset");
			waitFor("the page to scroll", () -> num("scrollOffset") < offset - 3);
			tap(RIGHT_SOFT);
			assertEquals(2, MainCanvas.gameState);
			assertEquals(0, num("menuState"));
			set("menuIndex", (byte) 0);
		}
	}

	@Test
	public void levelSelectStepsOneLevelAPressOverTheUnlockedLevels() throws Exception {
		toLevelSelect();
		set("levelNum", (byte) 5);
		// The cursor's level is menuIndex plus levelScroll, since the list scrolls.
		assertEquals(0, num("menuIndex") + num("levelScroll"));
		for (int level = 1; level <= 5; level++) {
			tap(DOWN);
			assertEquals(level, num("menuIndex") + num("levelScroll"));
		}
		assertEquals(true, get("newLevelShown"));
		// A DOWN past the last unlocked level 5 only clears newLevelShown, and the cursor stays on
		// 5.
		tap(DOWN);
		assertEquals(false, get("newLevelShown"));
		assertEquals(5, num("menuIndex") + num("levelScroll"));
		for (int level = 4; level >= 0; level--) {
			tap(UP);
			assertEquals(level, num("menuIndex") + num("levelScroll"));
		}
		assertTrue(num("levelScroll") == 0);
	}
}

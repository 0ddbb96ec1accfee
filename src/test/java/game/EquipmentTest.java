/*
 * Checks the equipment key 0 for player 4 on level 2. The player is reached with four KEY_5 taps
 * and one step right, and its equipment slot and charges are set by reflection. The detector
 * toggles showPos and a screen colour. The oscillator spends a charge on each press and bursts on
 * release.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 14 on level 2 (id 1): player 4 at (10, 2) has the watcher at (13, 3) on screen and the
 * patroller of row 7 off it.
 */
public class EquipmentTest extends GameTestBase {
	static void toPlayerFour() throws Exception {
		openLevel(1);
		for (int i = 0; i < 4; i++) {
			tap(KEY_5);
		}
		walk(RIGHT, 1);
	}

	@Test
	public void detectorTogglesShowingHiddenUnits() throws Exception {
		toPlayerFour();
		((byte[]) get("equipSlot"))[4] = 3;
		tap(KEY_0);
		assertEquals(true, canvas.showPos);
		waitFor("the detector's view", () -> pixel(64, 60) == 0x6666CC);
		tap(KEY_0);
		assertEquals(false, canvas.showPos);
		waitFor("the map", () -> pixel(64, 60) != 0x6666CC);
	}

	@Test
	public void oscillatorChargesFliesAndFreezesWatchersOnScreen() throws Exception {
		toPlayerFour();
		((byte[]) get("equipSlot"))[4] = 4;
		((byte[]) get("equipCharges"))[4] = 2;
		// Each use drops one charge, and the release zeroes chargePower and starts animMode 1,
		// then 2. After both uses the on-screen watcher's state is 4, the patroller keeps 1, and
		// the slot empties to -1.
		for (int use = 1; use <= 2; use++) {
			press(KEY_0);
			assertEquals(11, MainCanvas.subState);
			assertEquals(2 - use, num("equipCharges", 4));
			waitFor("the charge", () -> num("chargePower") >= 10);
			release(KEY_0);
			assertEquals(0, num("chargePower"));
			assertEquals(1, num("animMode"));
			waitFor("the burst", () -> num("animMode") == 2);
			waitFor("exploration", () -> MainCanvas.subState == 2);
		}
		assertEquals(4, num("monsterState", 0));
		assertEquals(1, num("monsterState", 1));
		assertEquals(-1, num("equipSlot", 4));
	}
}

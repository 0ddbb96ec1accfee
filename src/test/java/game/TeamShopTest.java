/*
 * Goes from play to the team screen with STAR and into player 4's shop. It then buys through both
 * tabs, checking each refusal and the money spent, and returns to play. buy moves the cursor with
 * DOWN and confirms with FIRE. refused expects the refusal message (menuSubState 2) and dismisses
 * it, so later buys start from menuSubState 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the team screen and the shop, on level 2 (id 1). */
public class TeamShopTest extends GameTestBase {
	static void buy(int row) throws Exception {
		while (num("menuIndex") != row) {
			tap(DOWN);
		}
		tap(FIRE);
	}

	static void refused() throws Exception {
		assertEquals(2, num("menuSubState"));
		tap(FIRE);
		assertEquals(0, num("menuSubState"));
	}

	@Test
	public void teamScreenShopPurchasesRefusalsAndResume() throws Exception {
		openLevel(1);
		set("money", 20000);
		((byte[]) get("playerState"))[1] = 2;
		tap(STAR);
		assertEquals(11, MainCanvas.gameState);
		assertEquals(0, num("menuIndex"));
		tap(RIGHT);
		assertEquals(2, num("menuIndex"));
		tap(LEFT);
		assertEquals(0, num("menuIndex"));
		tap(LEFT);
		assertEquals(4, num("menuIndex"));
		tap(FIRE);
		assertEquals(6, MainCanvas.gameState);
		assertEquals(4, canvas.currentPlayer);
		assertEquals(false, get("weaponTab"));

		buy(0);               // balls are full
		refused();
		buy(1);               // force is full
		refused();
		// The shield first asks (menuSubState 3). The right soft key cancels at no cost, and a
		// confirmed buy costs 1200 (20000 to 18800).
		buy(2);               // the shield: confirm, cancel, then buy
		assertEquals(3, num("menuSubState"));
		tap(RIGHT_SOFT);
		assertEquals(0, num("defenceCount", 4));
		assertEquals(20000, num("money"));
		buy(2);
		tap(FIRE);
		assertEquals(3, num("defenceCount", 4));
		assertEquals(18800, num("money"));
		buy(2);               // a shield is held
		refused();
		// The detector takes 2500, leaving 16300, the base of the gun's sum.
		buy(3);               // the detector
		tap(FIRE);
		assertEquals(3, num("equipSlot", 4));
		buy(3);               // the same equipment
		refused();

		tap(RIGHT);
		assertEquals(true, get("weaponTab"));
		assertEquals(0, num("menuIndex"));
		buy(1);
		tap(FIRE);
		// Gun 1 costs 2600 and sets balls to 12.
		assertEquals(1, num("gunType", 4));
		assertEquals(12, num("ballCount", 4));
		assertEquals(16300 - 2600, num("money"));
		buy(1);               // already owned
		refused();
		set("money", 100);
		// With 100 left, gun 0 is refused and gun 1 is kept.
		buy(0);               // not enough money
		refused();
		assertEquals(1, num("gunType", 4));

		tap(RIGHT_SOFT);
		assertEquals(11, MainCanvas.gameState);
		assertEquals(4, num("menuIndex"));
		// The team screen's right soft key asks first (menuSubState 1), and FIRE resumes play.
		tap(RIGHT_SOFT);
		assertEquals(1, num("menuSubState"));
		tap(FIRE);
		assertEquals(3, MainCanvas.gameState);
		frames(3);
	}
}

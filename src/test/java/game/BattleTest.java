/*
 * Plays scripted battle rounds against the level 2 watcher. battle() brings player 4 into the
 * watcher's view, and throwDice fixes both dice faces before the throw key. Reflection reads and
 * writes the canvas's private arrays, so a value set by hand (gun, shield, balls, force) shapes
 * the throw that follows. From the pairs shown, 1 beats 0, 2 beats 1, 0 beats 2, and equal faces
 * draw.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: dice rounds against the watcher of level 2 (id 1). */
public class BattleTest extends GameTestBase {
	@Test
	public void winningThrowsSpendBallsByGunAndFellTheMonster() throws Exception {
		battle();
		// The win from the starting 7 balls and 3 HP spends one ball and one HP: 7 to 6 and 3 to
		// 2.
		throwDice(1, 0);
		assertEquals(6, num("phase"));
		assertEquals(6, num("ballCount", 4));
		assertEquals(2, num("monsterHp", 0));
		waitFor("the next round", () -> num("phase") == 1);
		assertEquals(1, num("roundNum"));
		((byte[]) get("gunType"))[4] = 2;
		// With gunType 2 a win spends three balls and three HP: 6 to 3 and 2 to -1.
		throwDice(2, 1);
		assertEquals(3, num("ballCount", 4));
		assertEquals(-1, num("monsterHp", 0));
		waitFor("the fall", () -> MainCanvas.subState == 2);
		assertEquals(2, num("monsterState", 0));
		assertEquals(1, num("enemiesKilled"));
	}

	@Test
	public void losingThrowsTakeForceOrAShieldAndEqualThrowsNothing() throws Exception {
		battle();
		// A draw leaves phase at 2, so the battle waits for another throw, and balls and force
		// keep 7 and 3.
		throwDice(1, 1);
		assertEquals(2, num("phase"));
		assertEquals(7, num("ballCount", 4));
		assertEquals(3, num("forceLevel", 4));
		throwDice(0, 1);
		assertEquals(5, num("phase"));
		assertEquals(2, num("forceLevel", 4));
		((byte[]) get("defenceCount"))[4] = 1;
		// The held shield absorbs this loss: defenceCount drops 1 to 0 and force stays 2.
		throwDice(2, 0);
		assertEquals(7, num("phase"));
		assertEquals(0, num("defenceCount", 4));
		assertEquals(2, num("forceLevel", 4));
		// Without balls even a winning pair loses.
		((byte[]) get("ballCount"))[4] = 0;
		throwDice(1, 0);
		assertEquals(5, num("phase"));
		assertEquals(1, num("forceLevel", 4));
		assertEquals(3, num("monsterHp", 0));
	}

	@Test
	public void knockedOutPlayerHandsOverAndAWipedTeamRetriesOrReturns() throws Exception {
		battle();
		((byte[]) get("forceLevel"))[4] = 1;
		// Force 1 lost leaves playerState 2, aliveCount 5 to 4, and play handed to player 0.
		throwDice(0, 1);
		waitFor("the knock-out", () -> MainCanvas.subState == 2);
		assertEquals(2, num("playerState", 4));
		assertEquals(4, num("aliveCount"));
		assertEquals(0, canvas.currentPlayer);
		// Player 0 walks into the same view; with nobody else standing, its knock-out wipes the team.
		walk(DOWN, 1);
		press(RIGHT);
		waitFor("the battle", () -> MainCanvas.subState == 7);
		release(RIGHT);
		set("aliveCount", (byte) 1);
		((byte[]) get("forceLevel"))[0] = 1;
		throwDice(2, 0);
		shown("the team-wiped screen", 12);
		tap(FIRE);
		// The retry restores the team: aliveCount 5, force 3, and player 4 standing again.
		waitFor("the retry", () -> MainCanvas.gameState == 3 && MainCanvas.subState == 2);
		assertEquals(5, num("aliveCount"));
		assertEquals(3, num("forceLevel", 4));
		assertEquals(0, num("playerState", 4));

		battle();
		set("aliveCount", (byte) 1);
		((byte[]) get("forceLevel"))[4] = 1;
		throwDice(0, 1);
		shown("the team-wiped screen", 12);
		// The same screen's right soft key leaves for the main menu instead of retrying.
		tap(RIGHT_SOFT);
		waitFor("the main menu", () -> MainCanvas.gameState == 2 && num("menuState") == 0);
	}
}

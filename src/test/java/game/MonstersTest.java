package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11 on level 2 (id 1): the patroller at (3, 7) walks right and turns at the east wall; the
 * watcher at (13, 3) faces left, falls to a step from behind and starts a battle when a player
 * enters its view.
 */
public class MonstersTest extends GameTestBase {
	@Test
	public void patrollerWalksAndTurnsAtTheWall() throws Exception {
		openLevel(1);
		assertEquals(3, num("monsterDir", 1));
		waitFor("the patroller at the east wall", () -> num("monsterCol", 1) == 16);
		waitFor("the turn", () -> num("monsterDir", 1) == 2);
		assertEquals(16, num("monsterCol", 1));
		waitFor("the walk back", () -> num("monsterCol", 1) == 15);
	}

	@Test
	public void stepFromBehindFellsTheWatcher() throws Exception {
		openLevel(1);
		walk(UP, 1);
		walk(RIGHT, 9);
		walk(DOWN, 2);
		press(LEFT);
		waitFor("the fall", () -> num("monsterState", 0) == 2);
		release(LEFT);
		assertEquals(3, MainCanvas.subState);
		assertEquals(1, num("enemiesKilled"));
		waitFor("exploration", () -> MainCanvas.subState == 2);
	}

	@Test
	public void enteringTheWatchersViewStartsTheBattle() throws Exception {
		battle();
		assertEquals(0, num("selectedMonster"));
		assertEquals(0, num("roundNum"));
		assertTrue(canvas.playerCol[4] >= 10);
	}
}

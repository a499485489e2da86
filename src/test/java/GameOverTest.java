import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Game over (J30): black screen with "Game over" and the Retry/Quit question, reached by the hero's
 * death (Player state 14) or the clock. Keys only move the choice; a tap commits. Retry restarts
 * the level from its start (clock back to the full limit, one retry counted); Quit unloads the
 * level and returns to the main menu.
 */
public class GameOverTest {
	private static void waitQuestion(long ms) throws Exception {
		Emu.waitInt("cutscenePhase", 5, ms);
		Emu.waitHotspot(10);
		Emu.waitHotspot(11);
	}

	private static Object player() {
		return Emu.get("GraphicsUtil", "player");
	}

	private static int playerInt(String field) {
		return ((Integer) Emu.get("Actor", player(), field)).intValue();
	}

	/** Holds a direction key until the player's x or y (posX/posY) has passed the given pixel. */
	private static void walk(int key, final String axis, final int to) throws Exception {
		final int from = playerInt(axis) >> 8;
		Emu.display().keyPressed(key);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				int at = playerInt(axis) >> 8;
				return from < to ? at >= to : at <= to;
			}
		}, 5000);
		Emu.display().keyReleased(key);
	}

	/**
	 * Level 1's enemy stands above the walk (396,84) facing down. Walking up from the start
	 * hands control to the partner (zone 47); walked down and right to below the enemy, it comes
	 * into its sight, and the enemy comes at it and strikes until it dies.
	 */
	private static void killedByTheEnemy() throws Exception {
		Emu.display().keyPressed(Emu.UP);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return playerInt("actorId") == 2;
			}
		}, 5000);
		Emu.display().keyReleased(Emu.UP);
		Emu.frames(5);
		walk(Emu.DOWN, "posY", 108);
		Emu.frames(5);
		walk(Emu.RIGHT, "posX", 360);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return playerInt("health") < 100;
			}
		}, 10000);
		waitQuestion(60000);
		assertEquals(0, playerInt("health"));
	}

	private static void runOutOfTime() throws Exception {
		for (int i = 0; i < 5 && !((Boolean) Emu.call("GraphicsUtil", "isQueueEmpty", new Class[0], new Object[0])).booleanValue(); i++) {
			Emu.key(Emu.FIRE); // the level's opening message
			Emu.frames(5);
		}
		Emu.set("GraphicsUtil", "levelTimeLeft", new Integer(300));
		waitQuestion(10000);
	}

	@Test
	public void killedByTheEnemyThenRetryThenOutOfTimeThenQuit() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		Emu.closeMessage();
		killedByTheEnemy();
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.intOf("saveChoice"));
		Emu.key(Emu.FIRE); // keys do not commit
		assertEquals(5, Emu.intOf("cutscenePhase"));
		Emu.tap(160, 320); // Yes: retry
		Emu.waitInt("cutscenePhase", -1, 5000);
		assertEquals(14, Emu.state());
		assertEquals(1, playerInt("actorId")); // the level's start: hero 1 is the player again
		assertEquals(600000, Emu.intOf("levelTimeLeft"));
		assertEquals(1, ((int[]) Emu.get("GraphicsUtil", "counts"))[7]);

		runOutOfTime();
		Emu.tap(480, 320); // No: quit
		Emu.waitState(5, 20000);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving in level 1 (Player states 3/4/5): each fresh direction press walks a step; walls and diagonals. */
public class MovementTest {
	private static Object player;

	@BeforeClass
	public static void play() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		player = Emu.get("GraphicsUtil", "player");
	}

	private static int x() {
		return ((Integer) Emu.get("Actor", player, "posX")).intValue() >> 8;
	}

	private static int y() {
		return ((Integer) Emu.get("Actor", player, "posY")).intValue() >> 8;
	}

	@Test
	public void directionKeysWalkThePlayerAndDiagonalsAreSlower() throws Exception {
		Emu.place(player, 300, 276);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		int straight = x() - 300;
		assertTrue("walked " + straight, straight >= 10);
		assertEquals(276, y());
		Emu.frames(5);
		int x0 = x();
		Emu.key('3'); // up-right
		int dx = x() - x0;
		assertTrue("diagonal step " + dx + " vs straight " + straight / 2, dx > 0 && dx < straight / 2);
		assertTrue(y() < 276);
	}

	@Test
	public void theBorderWallStopsThePlayer() throws Exception {
		Emu.place(player, 60, 276);
		for (int i = 0; i < 8; i++) {
			Emu.key(Emu.LEFT);
		}
		// Tile column 0 is wall; the player's 24-pixel probe box keeps x - 12 on tile 1 (x >= 36).
		assertEquals(36, x());
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving in level 1 (Player states 3/4/5): a press turns, holding walks, release coasts to a stop; walls, diagonals. */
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
		// Row 10 (y 252), x 290-420, going right and down: clear of the walk-in zones (row 7),
		// whose messages, scenes and mini-games would stop the player, and of the row-11 objects.
		Emu.place(player, 290, 252);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		int straight = x() - 290;
		assertTrue("walked " + straight, straight >= 10);
		assertEquals(252, y());
		Emu.frames(5);
		int x0 = x();
		Emu.key('9'); // down-right
		int dx = x() - x0;
		assertTrue("diagonal step " + dx + " vs straight " + straight / 2, dx > 0 && dx < straight / 2);
		assertTrue(y() > 252);
	}

	@Test
	public void aHeldDirectionKeepsWalkingAndReleaseSlowsToAStop() throws Exception {
		Emu.place(player, 100, 252);
		Emu.key(Emu.RIGHT);
		Emu.frames(10);
		int tapped = x() - 100;
		Emu.place(player, 100, 252);
		Emu.display().keyPressed(Emu.RIGHT);
		Emu.frames(15);
		assertEquals(3, ((Integer) Emu.get("Player", player, "state")).intValue()); // still walking
		Emu.display().keyReleased(Emu.RIGHT);
		Emu.frames(15);
		int held = x() - 100;
		assertTrue("held " + held + " vs tapped " + tapped, held > 3 * tapped);
		assertEquals(0, ((Integer) Emu.get("Player", player, "state")).intValue());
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

	@Test
	public void whenTheCameraScrollsThePlayerIsDrawnWhereItStands() throws Exception {
		Emu.place(player, 590, 252); // near the right wall: the 648-pixel map scrolls 8 pixels
		Emu.frames(10);
		int camera = ((Integer) Emu.get("GraphicsUtil", "cameraX")).intValue() >> 8;
		assertTrue("camera at " + camera, camera > 0);
		// the player's placeholder is a 32 x 48 blue box standing on its position
		assertEquals(0x3070FF, Emu.pixel(590 - camera, 252 - 24));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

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

	/**
	 * A scene's move (op 71) of the player to pixel (x, y) at a speed, with no time given, and one
	 * step of it in a frame of 40 ms (even, as most frames are): on the game's thread between frames.
	 */
	private static void sceneMove(final int x, final int y, final int speed) throws Exception {
		final Exception[] failed = new Exception[1];
		Display.getDisplay(Emu.midlet).callSerially(new Runnable() {
			public void run() {
				try {
					Emu.set("GraphicsUtil", "deltaTime", new Integer(40));
					Class i = int.class;
					Emu.call("Player", "moveTo", new Class[] { i, i, i, i }, new Object[] { player, x, y, speed, 0 });
					Emu.call("Player", "advancePath", new Class[0], new Object[] { player });
				} catch (Exception e) {
					failed[0] = e;
				}
			}
		});
		Emu.callInGame("GraphicsUtil", "mapWidth", new Class[0], new Object[0]); // runs after it
		if (failed[0] != null) {
			throw failed[0];
		}
	}

	@Test
	public void aScriptedMoveEndsOnItsTarget() throws Exception {
		// with no speed the player is put on the target at once; a move at a speed to where it
		// already stands ends there; either way it is idle again
		Emu.place(player, 290, 252);
		sceneMove(338, -1, 0);
		assertEquals(338, x());
		assertEquals(0, Emu.heroState());
		sceneMove(338, 252, 3);
		assertEquals(338, x());
		assertEquals(0, Emu.heroState());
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

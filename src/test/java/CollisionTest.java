import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tile collision grid (24-px tiles, collisionMap[column][row] flag bytes) that movement asks. */
public class CollisionTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Emu.toMainMenu(false);
	}

	@AfterClass
	public static void dropGrid() throws Exception {
		Emu.set("GraphicsUtil", "collisionMap", null);
	}

	private static boolean ask(String rule, int x, int y, Integer mask) throws Exception {
		Class i = int.class;
		Object r = mask == null ? Emu.call("GraphicsUtil", rule, new Class[] { i, i }, new Object[] { new Integer(x), new Integer(y) })
				: Emu.call("GraphicsUtil", rule, new Class[] { i, i, i }, new Object[] { new Integer(x), new Integer(y), mask });
		return ((Boolean) r).booleanValue();
	}

	/** A 4-column, 3-row grid: column 2 row 0 holds flag 4 (solid), column 0 row 2 flag 2 (not in the solid mask 173). */
	private static void grid() throws Exception {
		byte[][] map = new byte[4][3];
		map[2][0] = 4;
		map[0][2] = 2;
		Emu.set("GraphicsUtil", "collisionMap", map);
	}

	@Test
	public void tileFlagsAreReadByColumnAndRowAndOffTheMapIsFree() throws Exception {
		Emu.set("GraphicsUtil", "collisionMap", null);
		assertFalse(ask("hasTileFlag", 2, 0, new Integer(255)));
		grid();
		assertTrue(ask("hasTileFlag", 2, 0, new Integer(4)));
		assertFalse(ask("hasTileFlag", 2, 0, new Integer(2)));
		assertFalse(ask("hasTileFlag", 0, 2, new Integer(4)));
		assertTrue(ask("hasTileFlag", 0, 2, new Integer(2)));
		assertFalse(ask("hasTileFlag", -1, 0, new Integer(255)));
		assertFalse(ask("hasTileFlag", 4, 0, new Integer(255)));
		assertFalse(ask("hasTileFlag", 0, 3, new Integer(255)));
	}

	@Test
	public void solidSpotsAreThoseWhose24PixelBoxTouchesASolidTile() throws Exception {
		grid();
		// tile (2,0) spans x 48..71, y 0..23; the box reaches 12 px left/up and 11 px right/down
		assertTrue(ask("isSolid", 60, 12, null));
		assertTrue(ask("isSolid", 37, 34, null));
		assertFalse(ask("isSolid", 36, 36, null));
		assertFalse(ask("isSolid", 84, 12, null));
		assertTrue(ask("isSolid", 83, 12, null));
		// flag 2 is outside the solid mask, but isBlocked with that mask sees it
		assertFalse(ask("isSolid", 12, 60, null));
		assertTrue(ask("isBlocked", 12, 60, new Integer(2)));
	}
}

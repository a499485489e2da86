import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The action key (fire) in level 1 on each thing it acts on: lever, pickup, carryable object, device, enemy. */
public class ActionTest {
	private static Object player;

	@BeforeClass
	public static void play() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		player = Emu.get("GraphicsUtil", "player");
	}

	private static Object actor(int id) throws Exception {
		return Emu.call("Actor", "findBySerial", new Class[] { int.class }, new Object[] { new Integer(id) });
	}

	private static int x(Object actor) {
		return ((Integer) Emu.get("Actor", actor, "posX")).intValue() >> 8;
	}

	@Test
	public void fireOnTheLeverOperatesIt() throws Exception {
		assertNotNull(actor(11));
		Emu.place(player, 156, 100); // just below the lever at (156,84)
		Emu.key(Emu.FIRE);
		// Operating a shown lever finishes it: it leaves the active actors, and no attack starts.
		assertNull(actor(11));
		assertEquals(0, Emu.heroState());
	}

	@Test
	public void fireOnThePickupPutsItsItemInTheInventory() throws Exception {
		Emu.place(player, 132, 280); // on pickup 12 at (132,276): item 2, taken with the action key
		int[][] inventory = (int[][]) Emu.get("Player", player, "inventory");
		assertNull(inventory[0]);
		Emu.key(Emu.FIRE);
		Emu.waitHero(0, 5000);
		assertEquals(2, inventory[0][0]);
		assertEquals(1, inventory[0][1]);
	}

	@Test
	public void fireLiftsTheCarryableAndFireAgainThrowsItWhereItLands() throws Exception {
		final Object box = actor(13); // at (204,276)
		Emu.place(player, 160, 276);
		Emu.key(Emu.RIGHT);
		Emu.waitHero(0, 5000);
		Emu.place(player, 180, 276); // facing it, 24 px to its left (the press also steps)
		Emu.key(Emu.FIRE);
		Emu.waitHero(108, 5000); // lifted (107), now carrying
		int from = x(player);
		Emu.key(Emu.FIRE);
		// The swing (110) lets go 58 px ahead; it flies 100 px (carry state 5) and lands (state 1),
		// where it lies while it breaks (not at the next flagged tile: lever 33 at x 468, the wall).
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((int[]) Emu.get("Actor", box, "params"))[4] == 1;
			}
		}, 5000);
		final int x = x(box), y = ((Integer) Emu.get("Actor", box, "posY")).intValue() >> 8;
		assertTrue("box at " + x + ", thrower at " + from, x > from + 150 && x < from + 200);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.pixel(x, y - 12) == 0xA06030; // the box drawn there
			}
		}, 1000);
		Emu.waitHero(0, 5000);
	}

	@Test
	public void fireBesideTheDeviceEngagesItTheKeysMoveItAndFireReleasesIt() throws Exception {
		Object device = actor(14); // at (264,264)
		Emu.place(player, 264, 278); // just below it
		Emu.key(Emu.UP); // facing it (the press also steps)
		Emu.place(player, 264, 278);
		Emu.key(Emu.FIRE);
		Emu.waitHero(10, 5000); // engaged
		Emu.display().keyPressed(Emu.DOWN);
		Emu.frames(10);
		Emu.display().keyReleased(Emu.DOWN);
		Emu.frames(6);
		Emu.waitHero(10, 5000); // its last step done (11), still engaged
		// pulled down a whole tile or two (tile row 14 is wall), in its column
		int y = ((Integer) Emu.get("Actor", device, "posY")).intValue() >> 8;
		assertTrue("device at y " + y, y == 288 || y == 312);
		assertEquals(264, x(device));
		Emu.key(Emu.FIRE);
		Emu.waitHero(0, 5000); // released
		Emu.display().keyPressed(Emu.UP);
		Emu.frames(6);
		Emu.display().keyReleased(Emu.UP);
		assertEquals(y, ((Integer) Emu.get("Actor", device, "posY")).intValue() >> 8); // the player walks away alone
	}

	@Test
	public void theEnemysViewConeEdgesStopAtTheWalls() throws Exception {
		Object enemy = actor(10); // at (396,84), facing down
		int[] params = (int[]) Emu.get("Actor", enemy, "params");
		int flags = params[16], reach = params[24];
		Emu.place(player, 60, 180); // out of its sight
		params[24] = 20; // an alarm unit (bit 0x20) seeing 480 px: its two edges are traced against the walls
		params[16] |= 0x20;
		Emu.frames(3);
		int[] edges = ((int[]) Emu.get("CombatUnit", enemy, "attackOffsets")).clone();
		params[16] = flags;
		params[24] = reach;
		// both edges, down-left and down-right, meet the bottom wall and are cut alike
		assertTrue(edges[1] < 400 && edges[3] < 400);
		assertTrue("edges end " + edges[0] + " and " + edges[2] + " px aside", Math.abs(edges[0] + edges[2]) < 24);
	}

	@Test
	public void fireNextToTheEnemyHitsIt() throws Exception {
		Object enemy = actor(10); // at (396,84), 100 health, facing down: a player beside it is out of its sight
		assertEquals(100, ((Integer) Emu.get("Actor", enemy, "health")).intValue());
		int y = ((Integer) Emu.get("Actor", enemy, "posY")).intValue() >> 8;
		Emu.place(player, x(enemy) - 40, y);
		Emu.key(Emu.RIGHT);
		Emu.waitHero(0, 5000);
		Emu.place(player, x(enemy) - 40, y); // facing right; the walk may have passed it
		Emu.key(Emu.FIRE);
		final Object hit = enemy;
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("Actor", hit, "health")).intValue() < 100;
			}
		}, 3000);
	}
}

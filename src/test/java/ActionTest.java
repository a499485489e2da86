import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The action key (fire) in level 1 on each thing it acts on: lever, pickup, carryable object, enemy. */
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

	private static int state() {
		return ((Integer) Emu.get("Player", player, "state")).intValue();
	}

	private static void waitState(final int state) throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return state() == state;
			}
		}, 5000);
	}

	@Test
	public void fireOnTheLeverOperatesIt() throws Exception {
		assertNotNull(actor(11));
		Emu.place(player, 156, 100); // just below the lever at (156,84)
		Emu.key(Emu.FIRE);
		// Operating a shown lever finishes it: it leaves the active actors, and no attack starts.
		assertNull(actor(11));
		assertEquals(0, state());
	}

	@Test
	public void fireOnThePickupPutsItsItemInTheInventory() throws Exception {
		Emu.place(player, 132, 280); // on pickup 12 at (132,276): item 2, taken with the action key
		int[][] inventory = (int[][]) Emu.get("Player", player, "inventory");
		assertNull(inventory[0]);
		Emu.key(Emu.FIRE);
		waitState(0);
		assertEquals(2, inventory[0][0]);
		assertEquals(1, inventory[0][1]);
	}

	@Test
	public void fireLiftsTheCarryableAndFireAgainThrowsIt() throws Exception {
		Object box = actor(13); // at (204,276)
		int x0 = x(box);
		Emu.place(player, 160, 276);
		Emu.key(Emu.RIGHT);
		waitState(0);
		Emu.key(Emu.FIRE);
		waitState(108); // lifted (107), now carrying
		Emu.key(Emu.FIRE);
		waitState(0); // thrown (110), back to idle
		assertTrue("box at " + x(box) + ", was " + x0, x(box) > x0 + 24);
	}

	@Test
	public void fireNextToTheEnemyHitsIt() throws Exception {
		Object enemy = actor(10); // at (396,84), 100 health, facing down: a player beside it is out of its sight
		assertEquals(100, ((Integer) Emu.get("Actor", enemy, "health")).intValue());
		int y = ((Integer) Emu.get("Actor", enemy, "posY")).intValue() >> 8;
		Emu.place(player, x(enemy) - 40, y);
		Emu.key(Emu.RIGHT);
		waitState(0);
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

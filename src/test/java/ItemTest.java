import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Using an item with '#' (J14/J17): the first of items 1-3 held is used. Level 1's item 2 restores 2000 energy. */
public class ItemTest {
	@Test
	public void hashUsesTheHeldItem() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		Object player = Emu.get("GraphicsUtil", "player");
		int[][] inventory = (int[][]) Emu.get("Player", player, "inventory");
		Emu.place(player, 132, 280); // on pickup 12 (item 2, taken with the action key)
		Emu.key(Emu.FIRE);
		Emu.frames(10);
		assertEquals(2, inventory[0][0]);
		int[] params = (int[]) Emu.get("Actor", player, "params");
		params[5] = 1000; // energy 1000 of 10000
		Emu.key('#');
		assertTrue("energy " + params[5], params[5] >= 3000);
		assertNull(inventory[0]); // its only count used up
	}
}

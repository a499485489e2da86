import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The level-start snapshot (writeSaveData at load step 24) and its restore by the game-over retry. */
public class SaveTest {
	private static int call(Object actor, String name) throws Exception {
		Method m = Emu.type("Actor").getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return ((Integer) m.invoke(actor, new Object[0])).intValue();
	}

	@Test
	public void retryRestoresTheLevelStartSnapshot() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
		// the level opens with a message: wait for it and close it, so that only the game-over
		// question takes taps
		Emu.closeMessage();
		Object player = Emu.get("GraphicsUtil", "player");
		int x = call(player, "getX");
		int y = call(player, "getY");
		int[] counts = (int[]) Emu.get("GraphicsUtil", "counts");
		int kills = counts[1];
		counts[1] = kills + 77;
		Method move = Emu.type("Actor").getDeclaredMethod("setPixelPosition", new Class[] { int.class, int.class });
		move.setAccessible(true);
		// straight down, clear of walk-in zone 40 at tile (5,7), whose message would take the taps
		move.invoke(player, new Object[] { new Integer(x), new Integer(y + 48) });
		// game over (what the player's death calls), then Retry (the left button) on its question
		Emu.callInGame("GraphicsUtil", "enterState", new Class[] { int.class, int.class, int.class },
				new Object[] { new Integer(Integer.MAX_VALUE), new Integer(2), new Integer(0) });
		Emu.retry();
		Emu.waitInt("cutscenePhase", -1, 5000);
		assertEquals(x, call(player, "getX"));
		assertEquals(y, call(player, "getY"));
		assertEquals(kills, counts[1]);
		assertEquals(1, counts[7]);
		assertEquals(14, Emu.state());
	}
}

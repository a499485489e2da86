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
		Emu.frames(5);
		// the level opens with messages: dismiss them, so that only the game-over question takes taps
		for (int i = 0; i < 10 && !((Boolean) Emu.call("GraphicsUtil", "isQueueEmpty", new Class[0], new Object[0])).booleanValue(); i++) {
			Emu.key(Emu.FIRE);
			Emu.frames(5);
		}
		Object player = Emu.get("GraphicsUtil", "player");
		int x = call(player, "getX");
		int y = call(player, "getY");
		int[] counts = (int[]) Emu.get("GraphicsUtil", "counts");
		int kills = counts[1];
		counts[1] = kills + 77;
		Method move = Emu.type("Actor").getDeclaredMethod("setPositionFromTable", new Class[] { int.class, int.class });
		move.setAccessible(true);
		move.invoke(player, new Object[] { new Integer(x + 48), new Integer(y + 24) });
		// game over (what the player's death calls), then Retry (the left button) on its question
		Emu.call("GraphicsUtil", "enterState", new Class[] { int.class, int.class, int.class },
				new Object[] { new Integer(Integer.MAX_VALUE), new Integer(2), new Integer(0) });
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("GraphicsUtil", "cutscenePhase")).intValue() == 5;
			}
		}, 10000);
		Emu.frames(5);
		Emu.tap(160, 320);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("GraphicsUtil", "cutscenePhase")).intValue() == -1;
			}
		}, 5000);
		assertEquals(x, call(player, "getX"));
		assertEquals(y, call(player, "getY"));
		assertEquals(kills, counts[1]);
		assertEquals(1, counts[7]);
		assertEquals(14, Emu.state());
	}
}

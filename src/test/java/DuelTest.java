import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The duel (J24, mini-game type 1), in level 3, the level that loads its sheet: a back strike on
 * unit 23 (params[16] bit 16) puts it on alert (state 106), and the action key next to it starts
 * the duel. The lost round runs last (name order): a subdued unit is put on alert again by a back
 * strike, while one that has lost a round fights back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {
	private static Object player;
	private static Object unit;

	@BeforeClass
	public static void play() throws Exception {
		Emu.continueAt(3, 3);
		player = Emu.get("GraphicsUtil", "player");
		unit = Emu.call("Actor", "findBySerial", new Class[] { int.class }, new Object[] { new Integer(23) });
	}

	private static boolean charging() {
		return ((Boolean) Emu.get("GraphicsUtil", "minigameCharging")).booleanValue();
	}

	private static int unitState() {
		return ((Integer) Emu.get("CombatUnit", unit, "state")).intValue();
	}

	private static void startDuel() throws Exception {
		int x = ((Integer) Emu.get("Actor", unit, "posX")).intValue() >> 8;
		int y = ((Integer) Emu.get("Actor", unit, "posY")).intValue() >> 8;
		// facing away from the unit, backward (left) strikes behind (205)
		Emu.place(player, x + 30, y);
		Emu.key(Emu.RIGHT);
		Emu.frames(5);
		Emu.place(player, x + 30, y);
		Emu.key(Emu.LEFT);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return unitState() == 106;
			}
		}, 5000);
		// 50 px off, in the swing's reach but not the duel's: the swing skips a unit on alert
		// (isStriking) and grabs only an unalerted one (isMovable), so the alert stands
		Emu.place(player, x + 50, y);
		Emu.key(Emu.FIRE);
		Emu.frames(8);
		assertEquals(106, unitState());
		Emu.place(player, x + 30, y);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.intOf("minigameNextStep") == 1 && Emu.intOf("miniGameType") == 1;
			}
		}, 5000);
	}

	private static void waitEnded() throws Exception {
		Emu.waitInt("minigameNextStep", 2, 30000);
	}

	/**
	 * Locks a marker by its key once it is in the upper half of the zone (y 120 to 140), or by a
	 * tap on its area at x (x > 0): pressed at once, released there.
	 */
	private static void lock(final String marker, int key, int x) throws Exception {
		if (x > 0) {
			Emu.display().pointerPressed(x, 200);
		}
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.intOf(marker) >= 120 && Emu.intOf(marker) <= 140;
			}
		}, 10000);
		if (x > 0) {
			Emu.display().pointerReleased(x, 200);
			Emu.frames(3);
		} else {
			Emu.key(key);
		}
	}

	/**
	 * Wins by quick presses of the key, or quick taps on the charge area (218, at 300..340 x
	 * 140..180), each charging 20 while the charge drains 1 every frame; then locks the markers by
	 * keys or by taps on their areas (212 and 213).
	 */
	private static void win(boolean taps) throws Exception {
		startDuel();
		int won = ((int[]) Emu.get("GraphicsUtil", "counts"))[5];
		for (int i = 0; i < 10 && charging(); i++) {
			if (taps) {
				Emu.display().pointerPressed(320, 160);
			} else {
				Emu.display().keyPressed(Emu.FIRE);
			}
			Emu.frames(1);
			if (taps) {
				Emu.display().pointerReleased(320, 160);
			} else {
				Emu.display().keyReleased(Emu.FIRE);
			}
			Emu.frames(1);
		}
		assertFalse(charging());
		lock("enemyMarkerY", Emu.LEFT, taps ? 244 : 0);
		lock("playerMarkerY", Emu.RIGHT, taps ? 396 : 0);
		waitEnded();
		assertEquals(107, unitState());
		assertEquals(won + 1, ((int[]) Emu.get("GraphicsUtil", "counts"))[5]);
	}

	@Test
	public void unchargedBarsLoseTheRound() throws Exception {
		startDuel();
		waitEnded();
		// the draining charge carried the bars off the screen before the round's time ran out, and
		// the round ended without subduing the unit (endRound: 103, then back to 5)
		assertTrue(((Long) Emu.get("GraphicsUtil", "duelTimeLeft")).longValue() > 0);
		assertTrue(unitState() != 107);
	}

	@Test
	public void lockingBothMarkersInTheZoneWinsTheRound() throws Exception {
		win(false);
	}

	@Test
	public void tapsWinTheRoundToo() throws Exception {
		win(true);
	}
}

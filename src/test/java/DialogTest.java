import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Messages and choice lists in level 0: the level opens with message text 0, which FIRE
 * dismisses; scene 1 (what walk-in zone 41 starts: record 3) shows message text 1, then a choice
 * of texts 3/4 that keys only move and a tap on an option commits; option 1 runs the "no" record
 * 6, a message of text 7. The Yes/No prompt (showDialog) of a gate locked by an item: keys move its
 * choice, a tap commits it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
	@BeforeClass
	public static void startLevel() throws Exception {
		Emu.toMainMenu(false);
		Emu.newGame();
	}

	static void waitText(final int text) throws Exception {
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return PauseTest.pendingText() == text;
			}
		}, 5000);
	}

	static Object choices() {
		return Emu.get("GraphicsUtil", "choiceTextIds");
	}

	static void startScene() throws Exception {
		Emu.callInGame("GraphicsUtil", "executeEvent", new Class[] { int.class }, new Object[] { new Integer(3) });
	}

	@Test
	public void a_levelMessageClosesOnFire() throws Exception {
		waitText(272);
		Emu.key(Emu.FIRE);
		assertEquals(-1, PauseTest.pendingText());
	}

	@Test
	public void b_choiceCommitsOnlyByTapAndRunsItsEvent() throws Exception {
		startScene();
		waitText(273);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return choices() != null;
			}
		}, 5000);
		assertEquals(274, PauseTest.pendingText());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertNotNull("keys do not commit a choice", choices());
		// option rows start at y 189 and are 72 px apart; option 1 is the second row
		Emu.tap(300, 272);
		waitText(272 + 7);
		assertNull(choices());
	}

	private static int promptStep() {
		return Emu.intOf("promptStep");
	}

	@Test
	public void c_theGateAsksForItsItemNoLeavesItYesUsesItAndOpensIt() throws Exception {
		Emu.closeMessage(); // b_'s last message
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Boolean) Emu.get("GraphicsUtil", "controlsEnabled")).booleanValue(); // the controls back
			}
		}, 5000);
		final Object player = Emu.get("GraphicsUtil", "player");
		final int[][] inventory = (int[][]) Emu.get("Player", player, "inventory");
		Emu.place(player, 132, 280); // pickup 12: item 2
		Emu.waitHero(0, 5000); // not still striking
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return inventory[0] != null;
			}
		}, 5000);
		// trigger point 15 at (228,84), a gate (kind 60) closed (params[6] 2) and locked by item 2
		final int[] gate = (int[]) Emu.get("Actor", Emu.call("Actor", "findBySerial", new Class[] { int.class },
				new Object[] { new Integer(15) }), "params");
		Emu.place(player, 228, 84);
		Emu.key(Emu.FIRE);
		Emu.waitHotspot(11);
		Emu.key(Emu.LEFT);
		Emu.key(Emu.FIRE);
		assertEquals(1, Emu.intOf("promptChoice")); // keys move, only a tap commits
		Emu.tap(465, 210); // No
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return promptStep() == 0;
			}
		}, 5000);
		assertEquals(1, inventory[0][1]);
		assertEquals(2, gate[6]);
		Emu.key(Emu.FIRE);
		Emu.waitHotspot(10);
		Emu.tap(175, 210); // Yes: item 2 used, the gate opens (1, then 0 when its animation ends)
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return gate[6] == 0;
			}
		}, 5000);
		assertNull(inventory[0]);
	}
}

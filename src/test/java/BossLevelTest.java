import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss level (level 10, kind 9) entered from level select: the boss (team 2, levelUnit)
 * patrols its waypoints, turns on the hero it sees to summon (state 26), its bar shows at the
 * bottom while it fights; beaten, it stays down (state 108) and its bar goes, and the exit completes
 * the level (LevelEndTest follows level 10's completion on to the results, text 268 and the credits).
 */
public class BossLevelTest {
	private static int ofBoss(Object boss, String field) {
		return ((Integer) Emu.get(field.startsWith("pos") || field.equals("health") ? "Actor" : "CombatUnit", boss, field)).intValue();
	}

	@Test
	public void bossFightThenTheExitCompletesTheLevel() throws Exception {
		Emu.continueAt(10, 10);
		final Object boss = Emu.get("GraphicsUtil", "levelUnit");
		Object player = Emu.get("GraphicsUtil", "player");
		assertEquals(2, ((int[]) Emu.get("Actor", boss, "params"))[0]);
		Emu.display().keyPressed(Emu.RIGHT);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ofBoss(boss, "state") == 26;
			}
		}, 5000);
		Emu.display().keyReleased(Emu.RIGHT);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return Emu.pixel(300, 342) == 0xe0a030; // its bar (read between two paints)
			}
		}, 2000);

		// next to it while it stands summoning (sub-state 2) for half a second more, facing it: the
		// action key, a swing of 10 (a team 2 unit is not grabbed and thrown). It faces right first,
		// since the boss may walk on during a key press. The boss walks 0 to 4 s, summons, then stands
		// 0 to 4 s (params[15], at random); a pause too short is let go, so the wait spans two rounds.
		for (int i = 0; i < 12 && ofBoss(boss, "health") > 0; i++) {
			Emu.key(Emu.RIGHT);
			Emu.waitUntil(new Emu.Check() {
				public boolean ok() {
					return ofBoss(boss, "subState") == 2 && ((int[]) Emu.get("Actor", boss, "params"))[15] >= 500;
				}
			}, 18000);
			Emu.place(player, (ofBoss(boss, "posX") >> 8) - 30, ofBoss(boss, "posY") >> 8);
			Emu.key(Emu.FIRE);
		}
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ofBoss(boss, "state") == 108;
			}
		}, 5000);
		Emu.frames(3);
		assertTrue(Emu.pixel(300, 336) != 0xffffff); // not even the bar's frame

		// the exit zone at tile (24, 7)
		Emu.place(player, 560, 180);
		Emu.display().keyPressed(Emu.RIGHT);
		Emu.waitInt("cutscenePhase", 3);
		Emu.display().keyReleased(Emu.RIGHT);
	}
}

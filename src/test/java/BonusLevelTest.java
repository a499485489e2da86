import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A bonus level (J21; level 4, kind 3) entered from level select: its level phases run the banner
 * (phase 0 slides it in, phase 1 sends its unit, levelUnit, command 36) into free play (-2).
 * The hero's death there shows phase 4, then the game-over question; after a retry the phases run
 * again, and the unit's defeat shows phase 3, which completes the level through the results.
 */
public class BonusLevelTest {
	/** Some pixel of the banner text is drawn around (320, 90) on the black floor. */
	private static boolean bannerShown() {
		for (int x = 240; x < 400; x += 2) {
			for (int y = 82; y < 98; y += 2) {
				if (Emu.pixel(x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void bannerUnitDeathAndDefeat() throws Exception {
		Emu.enterLevel(4, 4);
		final Object unit = Emu.get("GraphicsUtil", "levelUnit");
		assertEquals(1, ((int[]) Emu.get("Actor", unit, "params"))[0]);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("Animation", Emu.get("Actor", unit, "sprite"), "animation")).intValue() == 36;
			}
		}, 5000);
		assertEquals(1, Emu.intOf("levelPhase"));
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return bannerShown();
			}
		}, 2000);
		Emu.closeMessage();
		assertEquals(-2, Emu.intOf("levelPhase"));

		// the unit comes at the hero, who stands still, and strikes it down
		Emu.waitInt("levelPhase", 4, 40000);
		Emu.retry();
		Emu.closeMessage();
		assertEquals(-2, Emu.intOf("levelPhase"));

		// the unit comes at the hero; the action key strikes it, the hero standing up and just left of
		// it (a knock-back against the left wall would leave it out of the hero's reach)
		Object fighter = Emu.get("GraphicsUtil", "levelUnit");
		Object hero = Emu.get("GraphicsUtil", "player");
		for (int i = 0; i < 30 && ((Integer) Emu.get("Actor", fighter, "health")).intValue() > 0; i++) {
			Emu.waitHero(0, 5000);
			Emu.place(hero, (((Integer) Emu.get("Actor", fighter, "posX")).intValue() >> 8) - 40,
					((Integer) Emu.get("Actor", fighter, "posY")).intValue() >> 8);
			Emu.key(Emu.FIRE);
		}
		Emu.waitInt("levelPhase", 3);
		Emu.waitInt("cutscenePhase", 3);
		Emu.passEnding();
		Emu.waitState(14, 30000);
		assertEquals(4, Emu.intOf("levelIndex"));
	}
}

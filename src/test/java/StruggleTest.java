import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 2 (kind 1, as level 7) plays in the auto-scroll mode (J28, assistMode): the camera scrolls
 * down and the hero falls with it; a grab (Player state 114) is escaped by mashing FIRE and kills
 * when it is not; the pusher pulls the hero into its band, charges and pushes it (state 104) into
 * the wall, where it is crushed; the zone at the bottom ends the level.
 */
public class StruggleTest {
	private static Object player;

	@Test
	public void scrollGrabPushAndEnd() throws Exception {
		Emu.continueAt(2, 2);
		assertTrue(((Boolean) Emu.get("GraphicsUtil", "assistMode")).booleanValue());
		player = Emu.get("GraphicsUtil", "player");
		int top = Emu.intOf("cameraY");

		// left alone, the grab runs out (state 14) and the game-over question follows
		Emu.waitHero(114, 15000);
		int screenY = (((Integer) Emu.get("Actor", player, "posY")).intValue() - Emu.intOf("cameraY")) >> 8;
		assertTrue("scrolled", Emu.intOf("cameraY") - top > 100 << 8);
		assertTrue("the hero falls with the camera: " + screenY, screenY >= 330 && screenY <= 345);
		Emu.waitHero(14, 5000);
		Emu.retry();
		Emu.waitInt("cutscenePhase", -1);
		Emu.closeMessage();
		player = Emu.get("GraphicsUtil", "player");

		// mashing FIRE: each press adds 50 to the meter, 120 escapes
		Emu.waitHero(114, 15000);
		for (int i = 0; i < 40 && Emu.heroState() == 114; i++) {
			Emu.display().keyPressed(Emu.FIRE);
			Thread.sleep(50);
			Emu.display().keyReleased(Emu.FIRE);
			Thread.sleep(50);
		}
		assertEquals(0, Emu.heroState());

		// the pusher charges from the right and pushes the hero left, into the wall
		Emu.waitHero(104, 20000);
		assertTrue(((Boolean) Emu.get("Player", player, "pushLeft")).booleanValue());
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Integer) Emu.get("Actor", player, "health")).intValue() < 100;
			}
		}, 15000);

		// the zone at the bottom of the shaft finishes the level
		Emu.waitInt("cutscenePhase", 3, 15000);
		assertEquals(1, Emu.intOf("levelIndex"));
	}
}

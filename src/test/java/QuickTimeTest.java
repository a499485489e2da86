import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The quick-time event (J27): walk-in zone 42 starts scene 2, which runs event 4 (prompts fire,
 * left, right); tapping the prompt icons answers them, and when the scene ends the success event
 * (5, message text 6) runs.
 */
public class QuickTimeTest {
	@Test
	public void tappingThePromptsRunsTheSuccessEvent() throws Exception {
		Emu.toMainMenu(false);
		Emu.playLevelOne();
		Emu.place(Emu.get("GraphicsUtil", "player"), 252, 180); // zone 42 at tile (10,7)
		Emu.waitInt("qteState", 2, 5000);
		for (int x = 200; x <= 440 && Emu.intOf("qteState") == 2; x += 120) {
			Emu.tap(x, 180); // icons 120 px apart at y 180
		}
		assertEquals(3, Emu.intOf("qteState"));
		Emu.waitInt("currentScene", -1);
		DialogTest.waitText(272 + 6);
	}
}

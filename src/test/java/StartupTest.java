import org.junit.Test;

/** Start-up: the SMS notice, then logo, loading, the sound prompt, the title and the main menu. */
public class StartupTest {
	@Test
	public void reachesMainMenu() throws Exception {
		Emu.start();
		Emu.payAndEnterGame();
		Emu.waitState(3, 20000);
		Emu.frames(15);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return !((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue();
			}
		}, 5000);
		Emu.key(Emu.FIRE);
		Emu.waitState(5, 10000);
	}
}

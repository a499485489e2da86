import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of level 0 (state 10): the left soft key opens it over the frozen game, its rows
 * are Sound, Help, Main menu and Exit, the right soft key resumes play, and Main menu asks dialog
 * 101 whose Yes unloads the level to the main menu, which shows its own background again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	/** A pixel of the main menu's background (left of its rows) at start. */
	private static int menuBackground;

	@BeforeClass
	public static void startLevel() throws Exception {
		Emu.toMainMenu(false);
		Emu.frames(5);
		menuBackground = Emu.pixel(40, 180);
		Emu.newGame();
		dismissMessages();
	}

	/** Presses FIRE while a message waits in the queue head (the level starts with one). */
	static void dismissMessages() throws Exception {
		for (int i = 0; i < 10 && pendingText() >= 0; i++) {
			Emu.key(Emu.FIRE);
		}
		assertEquals(-1, pendingText());
	}

	static int pendingText() {
		int[] texts = (int[]) Emu.get("GraphicsUtil", "queueTextIds");
		return texts == null ? -1 : texts[((Integer) Emu.get("GraphicsUtil", "queueHead")).intValue()];
	}

	/** What the player gets from a pickup: item 1 into its inventory (Player.pickUpItem). */
	static void giveItem() throws Exception {
		Method pickUp = Emu.type("Player").getDeclaredMethod("pickUpItem", new Class[] { int.class });
		pickUp.setAccessible(true);
		pickUp.invoke(Emu.get("GraphicsUtil", "player"), new Object[] { new Integer(1) });
	}

	private static boolean sound() {
		return ((Boolean) Emu.get("GraphicsUtil", "soundEnabled")).booleanValue();
	}

	private static int[] rows() {
		int[] items = (int[]) Emu.get("GraphicsUtil", "menuItems");
		int[] rows = Arrays.copyOf(items, 4);
		for (int i = 0; i < rows.length; i++) {
			rows[i] &= 0xfffffff;
		}
		return rows;
	}

	@Test
	public void a_softKeyPausesSoundTogglesAndBackResumes() throws Exception {
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitState(10, 5000);
		assertArrayEquals(new int[] { 32, 81, 100, 85 }, rows());
		final boolean before = sound();
		Emu.key(Emu.FIRE);
		// the confirm acts after the row's blink (10 paints)
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return sound() != before;
			}
		}, 5000);
		assertEquals(10, Emu.state());
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(14, 5000);
	}

	@Test
	public void b_holdingAnItemTheSoftKeyStillOpensThePauseMenu() throws Exception {
		giveItem();
		Emu.frames(5);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitState(10, 5000);
		Emu.frames(10);
		assertEquals(10, Emu.state());
		assertEquals(32, Emu.menuCode());
	}

	@Test
	public void c_mainMenuRowQuitsTheLevelAfterYes() throws Exception {
		Emu.moveTo(100);
		Emu.key(Emu.FIRE);
		Emu.waitUntil(new Emu.Check() {
			public boolean ok() {
				return ((Boolean) Emu.get("GraphicsUtil", "dialogShown")).booleanValue();
			}
		}, 5000);
		assertEquals(101, ((Integer) Emu.get("GraphicsUtil", "dialogId")).intValue());
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitState(5, 15000);
		// the main menu draws its own background again (the level load dropped its sheet)
		Emu.frames(10);
		assertEquals(menuBackground, Emu.pixel(40, 180));
	}
}

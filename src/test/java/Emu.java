import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test helper: starts the MIDlet gm2010 in this JVM as MicroEmulator's Headless runner does
 * (640x360, record stores in memory, the emulator's own MIDlet class loader), sends key codes and
 * taps to the current screen, and reads the game's static fields by reflection (the MIDlet's
 * classes come from that class loader, not from the test's). Surefire starts one JVM per test
 * class, so each class gets a freshly started game.
 */
public final class Emu {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static MIDlet midlet;

	private Emu() {
	}

	/** Starts the MIDlet and waits for its first screen, the SMS notice. */
	public static MIDlet start() throws Exception {
		final NoUiDisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common common = new Common(context);
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "640",
				"360", "gm2010" })), new DeviceEntry("Default device", "org/microemu/device/default/device.xml", "",
				true, false), J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		waitUntil(new Check() {
			public boolean ok() {
				return current() != null && current().getClass().getName().equals("PaymentCanvas");
			}
		}, 10000);
		return midlet;
	}

	/** The notice's OK with a paid SMS answer: registered by this test code alone. */
	public static void payAndEnterGame() throws Exception {
		ConnectorAdapter paid = new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				return new MessageConnection() {
					public Message newMessage(String type) {
						return new TextMessage() {
							public void setPayloadText(String text) {
							}
						};
					}

					public void send(Message message) {
					}

					public void close() {
					}
				};
			}
		};
		ImplFactory.registerGCF("sms", paid);
		try {
			key(SOFT_LEFT);
			waitUntil(new Check() {
				public boolean ok() {
					return ((Integer) get("gm2010", midlet, "sentCount")).intValue() <= 0
							&& !((Boolean) get("PaymentCanvas", current(), "sending")).booleanValue();
				}
			}, 10000);
		} finally {
			ImplFactory.unregistedGCF("sms", paid);
		}
		key(SOFT_LEFT);
		waitUntil(new Check() {
			public boolean ok() {
				return current().getClass().getName().equals("GraphicsUtil");
			}
		}, 10000);
	}

	/** Start-up to the main menu (state 5), answering the sound prompt Yes (sound on) or No. */
	public static void toMainMenu(boolean sound) throws Exception {
		toMainMenu(sound, null);
	}

	/** As toMainMenu(sound), with a settings record (the game's own 35-byte layout) stored before it loads. */
	public static void toMainMenu(boolean sound, byte[] saved) throws Exception {
		start();
		payAndEnterGame();
		if (saved != null) {
			// the game has created its settings store by the sound prompt: put the record in and
			// run the start-up step that reads it (loading mode 0, step 1) again
			waitState(3, 20000);
			RecordStore store = RecordStore.openRecordStore(settingsStore(), false);
			store.setRecord(1, saved, 0, saved.length);
			store.closeRecordStore();
			set("GraphicsUtil", "loadingMode", new Integer(0));
			set("GraphicsUtil", "progressValue", new Integer(1));
			callInGame("GraphicsUtil", "runStep", new Class[0], new Object[0]);
			set("GraphicsUtil", "loadingMode", new Integer(7));
		}
		waitState(3, 20000);
		frames(15);
		if (sound) {
			key(UP);
		}
		key(FIRE);
		waitUntil(new Check() {
			public boolean ok() {
				return !((Boolean) get("GraphicsUtil", "dialogShown")).booleanValue();
			}
		}, 5000);
		key(FIRE);
		waitState(5, 10000);
	}

	/** Main menu: New game (the first row while no progress is saved), then level 0 in play (state 14). */
	public static void newGame() throws Exception {
		frames(10);
		key(FIRE);
		waitState(14, 30000);
	}

	/** True while a queued message (or choice) is shown in play (the event queue's head slot is taken). */
	public static boolean messageShown() {
		int[] queue = (int[]) get("GraphicsUtil", "queueTextIds");
		return queue != null && queue[((Integer) get("GraphicsUtil", "queueHead")).intValue()] >= 0;
	}

	/**
	 * Waits for a level's opening message and closes it with FIRE (no tap left behind for the next
	 * screen), pressed again while a bonus level's banner phases block input.
	 */
	public static void closeMessage() throws Exception {
		waitUntil(new Check() {
			public boolean ok() {
				return messageShown();
			}
		}, 5000);
		for (int i = 0; i < 12 && messageShown(); i++) {
			key(FIRE);
		}
		waitUntil(new Check() {
			public boolean ok() {
				return !messageShown();
			}
		}, 5000);
	}

	/** A saved game with levels 1 to unlocked open: Continue, then level (1-based) from level select, its message closed. */
	public static void continueAt(int unlocked, int level) throws Exception {
		enterLevel(unlocked, level);
		closeMessage();
	}

	/** As continueAt, leaving the level's opening message up. */
	public static void enterLevel(int unlocked, int level) throws Exception {
		byte[] saved = new byte[35];
		saved[0] = 6;
		saved[7] = (byte) unlocked;
		toMainMenu(false, saved);
		moveTo(97);
		key(FIRE);
		waitState(6, 5000);
		moveTo(170 + level);
		key(FIRE);
		waitState(14, 30000);
	}

	/** Main menu -> New game, then level 1's welcome message closed by a tap on its box: free play. */
	public static void playLevelOne() throws Exception {
		newGame();
		waitUntil(new Check() {
			public boolean ok() {
				return messageShown();
			}
		}, 5000);
		frames(5);
		tap(320, 280);
		waitUntil(new Check() {
			public boolean ok() {
				return !messageShown();
			}
		}, 5000);
	}

	/** From a level's results, FIRE into its ending (state 15), wait for the ending's last step and FIRE on. */
	public static void passEnding() throws Exception {
		key(FIRE);
		waitState(15, 15000);
		waitInt("endingStep", 5);
		key(FIRE);
	}

	/** An instance field declared in className (e.g. "Actor" for the position of any actor). */
	public static void set(String className, Object instance, String name, Object value) throws Exception {
		field(className, name).set(instance, value);
	}

	/**
	 * Puts an actor at pixel (x, y) (Actor.setPixelPosition) and lets two frames run; through a
	 * method handle, as call, so that a test may place more than 15 times.
	 */
	public static void place(Object actor, int x, int y) throws Exception {
		Method m = type("Actor").getDeclaredMethod("setPixelPosition", new Class[] { int.class, int.class });
		m.setAccessible(true);
		try {
			MethodHandles.lookup().unreflect(m).invokeWithArguments(new Object[] { actor, new Integer(x), new Integer(y) });
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		frames(2);
	}

	/** The game's settings record store (record 1: version 6, slot, sound, -, 3 flags, levels unlocked, ...). */
	public static String settingsStore() throws Exception {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; i < names.length; i++) {
			if (!names[i].equals("gm2010pay")) {
				return names[i];
			}
		}
		return null;
	}

	/** Record 1 of the settings store as the game last wrote it: what the next start reads back. */
	public static byte[] settings() throws Exception {
		RecordStore store = RecordStore.openRecordStore(settingsStore(), false);
		try {
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} finally {
			store.closeRecordStore();
		}
	}

	/** The text code of the highlighted row of the shown menu (menuItems[menuIndex] without its flag bits). */
	public static int menuCode() {
		int[] items = (int[]) get("GraphicsUtil", "menuItems");
		return items[((Integer) get("GraphicsUtil", "menuIndex")).intValue()] & 0xfffffff;
	}

	/** Presses DOWN until the row with this text code is highlighted (at most 10 presses). */
	public static void moveTo(int code) throws Exception {
		for (int i = 0; i < 10 && menuCode() != code; i++) {
			key(DOWN);
		}
		if (menuCode() != code) {
			throw new AssertionError("no menu row " + code + "; at " + menuCode());
		}
	}

	/** True once the MIDlet has called notifyDestroyed (the emulator has dropped its context). */
	public static boolean destroyed() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	public static Object current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, then lets a few frames run. */
	public static void key(int code) throws Exception {
		display().keyPressed(code);
		frames(3);
		display().keyReleased(code);
		frames(3);
	}

	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		frames(3);
		display().pointerReleased(x, y);
		frames(3);
	}

	public static void frames(int n) throws InterruptedException {
		Thread.sleep(70L * n);
	}

	/** A static field of one of the game's classes, as the MIDlet's class loader sees it. */
	public static Object get(String className, Object instance, String name) {
		try {
			Field f = field(className, name);
			return f.get(instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object get(String className, String name) {
		return get(className, null, name);
	}

	public static void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	public static int state() {
		return ((Integer) get("GraphicsUtil", "currentState")).intValue();
	}

	/** The state of the hero under the player's control (Player.state). */
	public static int heroState() {
		return ((Integer) get("Player", get("GraphicsUtil", "player"), "state")).intValue();
	}

	/** Waits up to ms for the hero under the player's control to be in this state. */
	public static void waitHero(final int state, long ms) throws Exception {
		waitUntil(new Check() {
			public boolean ok() {
				return heroState() == state;
			}
		}, ms);
	}

	/** The game-over question: waits for it (cutscene phase 5) and taps Yes, to play the level again. */
	public static void retry() throws Exception {
		waitInt("cutscenePhase", 5);
		waitHotspot(10);
		tap(160, 320);
	}

	/** A static int (or byte/short) field of GraphicsUtil. */
	public static int intOf(String field) {
		return ((Number) get("GraphicsUtil", field)).intValue();
	}

	/** Waits up to 10 s for a static int field of GraphicsUtil to take this value. */
	public static void waitInt(String field, int value) throws Exception {
		waitInt(field, value, 10000);
	}

	/** Waits up to ms for a static int field of GraphicsUtil to take this value. */
	public static void waitInt(final String field, final int value, long ms) throws Exception {
		waitUntil(new Check() {
			public boolean ok() {
				return intOf(field) == value;
			}
		}, ms);
	}

	/**
	 * Calls a static method through a method handle: after 15 Method.invoke calls of one method the JVM
	 * would define an accessor class through the MIDlet's class loader, which refuses it.
	 */
	public static Object call(String className, String name, Class[] types, Object[] args) throws Exception {
		Method m = type(className).getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * As call, but run on the game's event thread between two frames (Display.callSerially, as the
	 * game's own loop runs), so that a frame painting at the same time cannot interleave with it.
	 */
	public static Object callInGame(final String className, final String name, final Class[] types, final Object[] args)
			throws Exception {
		final Object[] result = new Object[3];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					result[0] = call(className, name, types, args);
				} catch (Throwable t) {
					result[1] = t;
				}
				synchronized (result) {
					result[2] = Boolean.TRUE;
					result.notifyAll();
				}
			}
		});
		synchronized (result) {
			for (long end = System.currentTimeMillis() + 10000; result[2] == null && System.currentTimeMillis() < end;) {
				result.wait(50);
			}
		}
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		}
		if (result[1] != null) {
			throw new RuntimeException((Throwable) result[1]);
		}
		return result[0];
	}

	public static Class type(String className) throws ClassNotFoundException {
		return Class.forName(className, true, midlet.getClass().getClassLoader());
	}

	private static Field field(String className, String name) throws Exception {
		Field f = type(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits until the screen has registered the tap area (hotspot) with this id, e.g. before tapping it. */
	public static void waitHotspot(final int id) throws Exception {
		waitUntil(new Check() {
			public boolean ok() {
				java.util.Vector spots = (java.util.Vector) get("GraphicsUtil", "hotspots");
				Object[] all = spots == null ? new Object[0] : spots.toArray();
				for (int i = 0; i < all.length; i++) {
					if (all[i] != null && ((Integer) get("ClickRegion", all[i], "id")).intValue() == id) {
						return true;
					}
				}
				return false;
			}
		}, 5000);
	}

	/** Waits for the game to reach a state; fails with the state it is in. */
	public static void waitState(final int state, long ms) throws Exception {
		waitUntil(new Check() {
			public boolean ok() {
				return state() == state;
			}
		}, ms);
	}

	public interface Check {
		boolean ok();
	}

	public static void waitUntil(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; game state " + safeState());
			}
			Thread.sleep(20);
		}
	}

	private static String safeState() {
		try {
			return String.valueOf(state());
		} catch (Throwable t) {
			return "?";
		}
	}

	/** The pixel at (x, y) of the emulated screen, 0xRRGGBB. */
	public static int pixel(int x, int y) {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Image screen = (Image) d.getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}

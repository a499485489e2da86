import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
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

	public static Object call(String className, String name, Class[] types, Object[] args) throws Exception {
		Method m = type(className).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	public static Class type(String className) throws ClassNotFoundException {
		return Class.forName(className, true, midlet.getClass().getClassLoader());
	}

	private static Field field(String className, String name) throws Exception {
		Field f = type(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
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

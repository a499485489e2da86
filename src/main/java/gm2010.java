import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet named in the manifest (MIDlet-1). It starts the game canvas and, in front of it, the
 * SMS payment notice; it also holds that notice's session, which PaymentCanvas reads and writes.
 */
public class gm2010 extends MIDlet {
    /**
     * Billing identifiers from the JAD/manifest ("ApplicationID", which PaymentCanvas reads itself,
     * and "ServiceNumber"). Without an ApplicationID the canvas sends to its fixed number instead.
     */
    String appId;
    String serviceNumber;
    /**
     * The notice text; PaymentCanvas shows content followed by suffix.
     */
    String content = "购买本游戏需发送一条短信。已购买过的，按“确定”直接进入游戏。";
    String suffix = "\n按“确定”继续，按“退出”离开游戏。";
    /**
     * SMS messages the purchase still needs. PaymentLoader reads it from the record store and
     * SmsSender lowers it after a sent message and stores it; until then it counts as unpaid.
     * PaymentCanvas lets OK return to the game only while sentCount <= maxCount.
     */
    int sentCount = 1;
    int maxCount;

    private GraphicsUtil canvas;

    private static final int[] KEYS = { -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, '*', 16, '#', 17, -6, 18, -7, 19,
            1, 7, 2, 8, 3, 9, 4, 10, 5, 5, 6, 12, 7, 13, 1008, 14, 9, 15 };

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        Display display = Display.getDisplay(this);
        GraphicsUtil.display = display;
        GraphicsUtil.midlet = this;
        canvas = new GraphicsUtil();
        canvas.setFullScreenMode(true);
        GraphicsUtil.initKeyTables();
        // Device keys and the virtual pad's codes to the game's key bits: 1-4 arrows, 5 fire,
        // 6-15 digits 0-9, 16 '*', 17 '#', 18 and 19 the soft keys.
        for (int i = 0; i < KEYS.length; i += 2) {
            GraphicsUtil.putKeyOverride(true, KEYS[i], KEYS[i + 1]);
        }
        for (int d = 0; d < 10; d++) {
            GraphicsUtil.putKeyOverride(true, '0' + d, 6 + d);
        }
        GraphicsUtil.requestState(1);
        GraphicsUtil.lastEvent = -1;
        canvas.startGame();
        serviceNumber = getAppProperty("ServiceNumber");
        display.setCurrent(new PaymentCanvas(this, display, this, canvas));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

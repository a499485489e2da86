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

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        Display display = Display.getDisplay(this);
        GraphicsUtil.display = display;
        GraphicsUtil.midlet = this;
        canvas = new GraphicsUtil();
        display.setCurrent(canvas);
        GraphicsUtil.initKeyTables();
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

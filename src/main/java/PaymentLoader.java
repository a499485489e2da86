import javax.microedition.rms.RecordStore;

/**
 * Started by PaymentCanvas: loads the session's stored sentCount (the spinner turns meanwhile),
 * then repaints the canvas every 100 ms while it is active, which turns the spinner during a send
 * and bobs the scroll arrows.
 */
final class PaymentLoader extends Thread {
    /**
     * Record store of the payment; record 1 holds sentCount in one byte. SmsSender writes it.
     */
    static final String STORE = "gm2010pay";

    private final PaymentCanvas canvas;
    private final gm2010 session;

    PaymentLoader(PaymentCanvas canvas, gm2010 session) {
        this.canvas = canvas;
        this.session = session;
    }

    public void run() {
        canvas.animating = true;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                session.sentCount = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        canvas.animating = false;
        while (canvas.active) {
            canvas.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}

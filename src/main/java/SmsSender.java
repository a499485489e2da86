import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Started by PaymentCanvas on OK while the purchase is unpaid: sends one SMS with the session's
 * appId to the url ("sms://" + service number). A sent message lowers sentCount and stores it
 * where PaymentLoader reads it. In every case it ends the send and shows the outcome.
 */
final class SmsSender extends Thread {
    private final PaymentCanvas canvas;
    private final String url;

    SmsSender(PaymentCanvas canvas, String url) {
        this.canvas = canvas;
        this.url = url;
    }

    public void run() {
        canvas.animating = true;
        String result = "短信发送失败，请按“确定”重试，或按“退出”离开游戏。";
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(url);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(canvas.session.appId);
            connection.send(message);
            canvas.session.sentCount--;
            result = "短信发送成功，谢谢购买！按“确定”进入游戏。";
            RecordStore store = RecordStore.openRecordStore(PaymentLoader.STORE, true);
            byte[] record = {(byte) canvas.session.sentCount};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        canvas.sending = false;
        canvas.animating = false;
        canvas.setContent(result, "确定", "退出");
        canvas.repaint();
    }
}

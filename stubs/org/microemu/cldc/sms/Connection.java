/*
 * Stand-in for an SMS billing service: the "sms:" handler that MicroEmulator's Connector.open looks
 * up as org.microemu.cldc.<scheme>.Connection. No device sends SMS here, so the service always
 * answers unpaid: every send fails with an IOException. A test that needs a paid answer registers
 * its own "sms" connector with org.microemu.microedition.ImplFactory.registerGCF, which Connector
 * consults before this class.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("unpaid: no SMS can be sent here");
    }

    public void close() {
    }
}

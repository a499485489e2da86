/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.TextMessage, which no Maven
 * package served here holds. Only the member the game calls is declared.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}

/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message, which no Maven package
 * served here holds. Only what the game uses is declared; a phone supplies the real API.
 */
package javax.wireless.messaging;

public interface Message {
}

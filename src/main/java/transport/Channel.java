package transport;

/**
 * The channel an acknowledgement travels on (app.ack.AckChannel).
 */
public interface Channel {
}

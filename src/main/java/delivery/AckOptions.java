package delivery;

/**
 * Options of an acknowledgement (app.ack.AckChannel).
 */
public class AckOptions {
}

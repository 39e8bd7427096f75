package delivery;

/**
 * State of an acknowledgement (app.ack.AckChannel).
 */
public class AckState {
}

package delivery;

import transport.Channel;

/**
 * How a received message is acknowledged: automatically or by the receiver.
 */
public interface AckContext {

    Channel getChannel();

    void reset();

    boolean isAutoAck();

    AckState getState();

    AckOptions getOptions();
}

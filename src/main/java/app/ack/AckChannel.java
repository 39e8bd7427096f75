/*
 * Implements AckContext and holds only the auto-ack flag given at construction. The channel, state
 * and options getters return null, and reset does nothing.
 */
package app.ack;

import delivery.AckContext;
import delivery.AckOptions;
import delivery.AckState;
import transport.Channel;

/**
 * 应答通道
 */
public final class AckChannel implements AckContext {

    private final boolean autoAck;

    public AckChannel(boolean autoAck){
        this.autoAck = autoAck;
    }

    @Override
    public Channel getChannel(){
        return null;
    }

    @Override
    public void reset(){

    }

    @Override
    public boolean isAutoAck(){
        return this.autoAck;
    }

    @Override
    public AckState getState(){
        return null;
    }

    @Override
    public AckOptions getOptions(){
        return null;
    }
}

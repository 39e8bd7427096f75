package app.ack;

/** 应答模式 */
public enum AckMode{
    /**
     * Only two modes; AckChannel itself takes a boolean flag, not this enum.
     */
    AUTO_ACK,       // 自动应答
    MANUAL_ACK      // 手动应答
};

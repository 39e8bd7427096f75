package app.ack;

/** 应答结果码 */
public enum ResultCode{
    /**
     * Only two outcomes; nothing here records why an acknowledgement failed.
     */
    OK,            // 应答成功
    ERROR           // 应答失败
}

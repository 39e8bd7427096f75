/*
 * Builds a RequestSender around a new RequestDispatcher for the given device type, so each call
 * starts a separate dispatcher.
 */
package app.dispatch;

public class DispatcherFactory {

    /**
     * 创建请求发送器
     *
     * @param deviceType 客户端类型
     * @return 请求发送器
     */
    public static RequestSender create(String deviceType) {
        RequestDispatcher dispatcher = new RequestDispatcher(deviceType);
        return new RequestSender(dispatcher);
    }

}

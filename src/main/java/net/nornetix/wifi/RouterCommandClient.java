package net.nornetix.wifi;

/**
 * Status client for the RAK Wi-Fi module of an ECU: fetchStatus reads the module's parameter.cgi
 * (with the module's default login) through RakWebConfigurator and hands the HTTP status code,
 * the body ("keyword=value&..." pairs, e.g. sta_ssid) and the request type to the callback.
 */
public class RouterCommandClient {
    /** The request type of a fetchStatus result. */
    public static int WLAN_REQUEST = RakWebConfigurator.parameterRequest;

    public interface RouterCommandCallback {
        void onResult(int statusCode, String body, int requestType);
    }

    private final RakWebConfigurator configurator;
    private RouterCommandCallback callback;

    public RouterCommandClient(String ip, String deviceModel) {
        // An empty password keeps the module's default login.
        configurator = new RakWebConfigurator(ip, "", deviceModel);
        configurator.setListener(new RakWebConfigurator.ResponseCallback() {
            @Override
            public void onResponse(RakWebConfigurator.HttpResult result) {
                if (callback != null) {
                    callback.onResult(result.responseCode, result.body, result.requestType);
                }
            }
        });
    }

    public void setCallback(RouterCommandCallback callback) {
        this.callback = callback;
    }

    public void fetchStatus() {
        configurator.fetchParameters();
    }
}

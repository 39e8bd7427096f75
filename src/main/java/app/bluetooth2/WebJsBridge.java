package app.bluetooth2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.bluetooth.BlufiManager;
import app.util.AppUtils;
import app.util2.CommUtils;
import app.util2.ParseUtils;

/**
 * Page bridge "androidConnect": the Bluetooth (BluFi) link to the chosen storage device and
 * requests to it.
 * <ul>
 * <li>reconnect(): (re)opens the link to the device set in BlufiManager; the host's handler
 * (bound here) gets 9000 when it is ready and 9008 when the retries ran out.</li>
 * <li>disconnect(), isConnected(), setBleCanReConnect(boolean).</li>
 * <li>getDeviceId(): answers javascript:getDeviceIdResult('&lt;current device id&gt;').</li>
 * <li>setCommunicationType(type): the client type requests use ("AHS", "BltConnected", ...;
 * ApStorageInfo connectToEcuType).</li>
 * <li>request(data): sends the JSON text data, as one line, to the device with that client type
 * (at the host of the device's hotspot when the phone joined it from the page); the answer
 * comes as javascript:requestResult('&lt;id&gt;', 'success'|'failed', '&lt;reply JSON&gt;'), id
 * being the request's "identifier" (else its "messageid").</li>
 * </ul>
 */
public class WebJsBridge {

    private final Handler handler;
    private final Context context;
    private final WebView webView;

    public WebJsBridge(Handler handler, Context context, WebView webView) {
        this.handler = handler;
        this.context = context;
        this.webView = webView;
    }

    @JavascriptInterface
    public void reconnect() {
        if (context instanceof Activity) {
            BlufiManager.bindHandlerContext(handler, (Activity) context);
        }
        BlufiManager.reconnectWithContext(context);
    }

    @JavascriptInterface
    public void disconnect() {
        BlufiManager.disconnect(false);
    }

    @JavascriptInterface
    public boolean isConnected() {
        return BlufiManager.connected;
    }

    @JavascriptInterface
    public void setBleCanReConnect(boolean enabled) {
        BlufiManager.setRetryEnabled(enabled);
    }

    @JavascriptInterface
    public void getDeviceId() {
        evaluate("javascript:getDeviceIdResult('" + AppUtils.escapeQuotes(BaseApplication.getApStorageInfo().getCurrentDeviceId()) + "')");
    }

    @JavascriptInterface
    public void setCommunicationType(String type) {
        BaseApplication.getApStorageInfo().setConnectToEcuType(type);
    }

    @JavascriptInterface
    public void request(String data) {
        List<Map<String, Object>> parsed = ParseUtils.parseObjectMapList(data);
        Map<String, Object> request = parsed.isEmpty() ? null : parsed.get(0);
        String id = request == null ? UUID.randomUUID().toString().replace("-", "")
                : String.valueOf(request.get("identifier") != null ? request.get("identifier") : request.get("messageid"));
        String type = BaseApplication.getApStorageInfo().getConnectToEcuType();
        // Joined to the device's own hotspot from the page (connectAp), the device's address is
        // not set yet: it is the hotspot's host, as the login screen takes it.
        if (TextUtils.isEmpty(BaseApplication.getApStorageInfo().getLocalIp())) {
            String wifi = CommUtils.getWifiIpAddress();
            if (wifi.contains("172.30.1.")) {
                BaseApplication.getApStorageInfo().setLocalIp("172.30.1.1");
            } else if (wifi.contains("10.10.100.")) {
                BaseApplication.getApStorageInfo().setLocalIp("10.10.100.254");
            }
        }
        new Thread(() -> {
            // the device reads a request up to its line end
            String reply = BaseApplication.getService().sendAndWait(type, data + "\n", id, 60000);
            boolean ok = reply != null && !reply.isEmpty();
            evaluate("javascript:requestResult('" + AppUtils.escapeQuotes(id) + "','" + (ok ? "success" : "failed")
                    + "','" + AppUtils.escapeQuotes(ok ? reply : "") + "')");
        }).start();
    }

    private void evaluate(String script) {
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}

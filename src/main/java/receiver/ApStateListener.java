package receiver;

/**
 * Told when the phone's Wi-Fi changes state (WifiManager.WIFI_STATE_*).
 */
public interface ApStateListener {
    void onApStateChanged(int wifiState);
}

package receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Passes WifiManager.WIFI_STATE_CHANGED_ACTION to the listener's onApStateChanged. When the
 * listener is also a BleStateListener and the receiver is registered for
 * BluetoothAdapter.ACTION_STATE_CHANGED too, Bluetooth changes go to onBleStateChanged.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    private final ApStateListener listener;

    public WifiStateReceiver(ApStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            listener.onApStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && listener instanceof BleStateListener) {
            ((BleStateListener) listener).onBleStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}

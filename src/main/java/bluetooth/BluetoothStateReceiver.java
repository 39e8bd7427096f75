/*
 * Forwards Bluetooth adapter state broadcasts to a BleStateListener: onReceive ignores any other
 * action and passes only the new state on, so the listener never sees the intent itself.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for BluetoothAdapter.ACTION_STATE_CHANGED; passes the new state to the listener.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private final BleStateListener listener;

    public BluetoothStateReceiver(BleStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A broadcast without EXTRA_STATE reaches the listener as BluetoothAdapter.ERROR
            // instead of a state.
            listener.onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}

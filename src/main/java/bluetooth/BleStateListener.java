package bluetooth;

/**
 * Told when the Bluetooth adapter changes state (BluetoothAdapter.STATE_*).
 */
public interface BleStateListener {
    void onBluetoothStateChanged(int state);
}

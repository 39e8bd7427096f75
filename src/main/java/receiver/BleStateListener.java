package receiver;

/**
 * Told when the Bluetooth adapter changes state (BluetoothAdapter.STATE_*).
 */
public interface BleStateListener {
    void onBleStateChanged(int bleState);
}

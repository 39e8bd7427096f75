/*
 * Device client whose connectDevice does nothing, not even the base call.
 */
package app.device;

public class IdleDeviceClient extends DeviceClient {
    @Override
    public void connectDevice() {
    }
}

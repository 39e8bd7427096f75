/*
 * Device client that adds nothing to the base connectDevice behavior.
 */
package app.device;

public class DefaultDeviceClient extends DeviceClient {

    @Override
    public void connectDevice() {
        super.connectDevice();
    }
}

/*
 * Base for device clients; its connectDevice is an empty hook for subclasses.
 */
package app.device;

public abstract class DeviceClient {

    public void connectDevice() {
    }
}

/*
 * Device client whose connectDevice runs the base step, logs, then calls
 * BlufiManager.reconnectWithContext with the application context from BaseApplication.
 */
package app.device;

import android.util.Log;

import app.bluetooth.BlufiManager;
import com.lorsator.emapp.BaseApplication;

public class LxDeviceClient extends DeviceClient {
    @Override
    public void connectDevice() {
        super.connectDevice();
        Log.i("LXDeviceClient", "connectDevice");
        BlufiManager.reconnectWithContext(BaseApplication.getAppContext());
    }
}

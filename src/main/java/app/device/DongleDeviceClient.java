/*
 * Device client whose connectDevice runs the base step, logs, then calls connect on the shared
 * BaseApplication.globalHelper.
 */
package app.device;

import android.util.Log;

import com.lorsator.emapp.BaseApplication;

public class DongleDeviceClient extends DeviceClient {
    @Override
    public void connectDevice() {
        super.connectDevice();
        Log.i("DongleDeviceClient", "connectDevice");
        BaseApplication.globalHelper.connect();
    }
}

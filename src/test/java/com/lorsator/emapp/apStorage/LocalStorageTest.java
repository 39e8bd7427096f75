package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.startCloud;

import android.app.Activity;
import android.content.Intent;

import com.lorsator.emapp.ecuModel.MainActivityByEcu;

import org.junit.After;
import org.junit.Before;

import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

/** Base of the tests on a local storage device: the cloud and the storage stand-in are up. */
public abstract class LocalStorageTest {
    protected CloudServer cloud;
    protected StorageDevice device;

    @Before
    public void startStandIns() throws Exception {
        cloud = startCloud();
        device = LocalStorage.startDevice();
    }

    @After
    public void stopStandIns() throws Exception {
        device.stop();
        cloud.stop();
    }

    /**
     * A screen no button starts, started by its intent as the host would, once the phone is
     * connected to the device from the login screen.
     */
    protected <T extends Activity> T startByIntent(Class<T> screen) throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        T started = launch(screen, new Intent(main, screen));
        LocalStorage.settle();
        return started;
    }
}

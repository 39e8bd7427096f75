/*
 * Robolectric tests of reaching an ECU through a Bluetooth dongle, from a scanned or typed code to
 * the ECU main screen. setUp starts the cloud and switches the shadow Bluetooth adapter on, and
 * tearDown stops the cloud. One test injects a barcode result into the scan screen, follows the
 * started intent to the Bluetooth list page, drives that page's JavaScript bridges through scan,
 * connect and start, and fakes the dongle with a shadow device and GATT. The other calls the input
 * page's bridge and checks the code comes back as the activity result.
 */
package com.lorsator.emapp.activity.direct;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.EcuInputActivity;
import com.lorsator.emapp.activity.EcuScanActivity;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.UUID;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** C11 connect to an ECU through a Bluetooth dongle after scanning its code. */
@RunWith(RobolectricTestRunner.class)
public class DongleConnectTest {
    /**
     * The code on the dongle's label; the dongle advertises as "ECU_R_" plus this code, and the
     * connect result must echo that name.
     */
    private static final String CODE = "216220000017";
    /**
     * Address of the shadow dongle; the scan result must contain it and connect is called with it.
     */
    private static final String MAC = "C8:3A:35:00:00:17";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // Bluetooth must be on for the scan and connect paths the page drives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The camera's decoder reads code from the label. */
    private static void scan(EcuScanActivity screen, String code) throws Exception {
        DecoratedBarcodeView view = screen.findViewById(R.id.scan_barcode);
        // getDeclaredField looks only at the runtime class of the barcode view, not its
        // superclasses, so this depends on that class itself declaring "callback".
        Field field = view.getBarcodeView().getClass().getDeclaredField("callback");
        // The field is private, so it must be made accessible before get.
        field.setAccessible(true);
        ((BarcodeCallback) field.get(view.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** The dongle's GATT service: write ff0c, notify ff0d with its 2902 descriptor. */
    private static BluetoothGattService dongleService() {
        // Each UUID is a 16-bit id (ffb9, ff0c, ff0d, 2902) in the Bluetooth base UUID form.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffb9-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff0c-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ff0d-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 2902 is the Client Characteristic Configuration descriptor, which is written to switch
        // notifications on for ff0d.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    @Test
    public void scannedDongleCodeLeadsToConnectedEcuPages() throws Exception {
        // The scan screen is launched directly; its result is observed only through the activity
        // it starts next.
        EcuScanActivity scanner = launch(EcuScanActivity.class, new Intent(RuntimeEnvironment.getApplication(), EcuScanActivity.class));
        scan(scanner, CODE);
        // The scanner hands the scanned code on to BleListActivity as "connectName".
        Intent list = nextStarted(BleListActivity.class);
        assertNotNull(list);
        assertEquals(CODE, list.getStringExtra("connectName"));
        WebView page = launch(BleListActivity.class, list).findViewById(R.id.webView);

        // the dongle advertises; the page scans
        BluetoothDevice dongle = ShadowBluetoothDevice.newInstance(MAC);
        // This name, built from CODE, is the one the connect result is expected to carry back.
        shadowOf(dongle).setName("ECU_R_" + CODE);
        // RSSI -60 and timestamp 0; the scan record is null.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(dongle, null, -60, 0));
        ((app.bluetooth2.BluetoothScanBridge) bridge(page, "androidBle")).startScan();
        // The most recent bleScanResult call the page received; the message is the script itself
        // so a failure shows it.
        String found = pageCall(page, "bleScanResult");
        assertTrue(found, found.contains(MAC));

        // the user picks it; the dongle accepts the link
        ((app.bluetooth2.BluetoothScanBridge) bridge(page, "androidBle")).connect(MAC);
        // A GATT for the dongle appears only once connect has reached the device, so the test
        // polls for it.
        assertTrue(waitFor(() -> !shadowOf(dongle).getBluetoothGatts().isEmpty()));
        BluetoothGatt gatt = shadowOf(dongle).getBluetoothGatts().get(0);
        // The dongle's service is added before the connection is reported.
        shadowOf(gatt).addDiscoverableService(dongleService());
        shadowOf(gatt).notifyConnection(MAC);
        String connected = pageCall(page, "bleConnectResult");
        // The exact script the page receives on success, with the advertised name as second
        // argument.
        assertEquals("javascript:bleConnectResult('success','ECU_R_" + CODE + "')", connected);

        ((BleListActivity.AndroidJsInterface) bridge(page, "android")).startEcuActivity();
        // Starting the ECU activity also records the connection type as "DONGLE" in the storage
        // info.
        assertNotNull(nextStarted(MainActivityByEcu.class));
        assertEquals("DONGLE", BaseApplication.getApStorageInfo().getConnectToEcuType());
    }

    @Test
    public void typedDongleCodeIsHandedBackFromTheInputPage() throws Exception {
        // The typed path: the input page is a WebView whose bridge returns the code.
        EcuInputActivity input = launch(EcuInputActivity.class, new Intent(RuntimeEnvironment.getApplication(), EcuInputActivity.class));
        WebView page = input.findViewById(R.id.webView);
        // The page comes from webBaseUrl with the inputECU route and a query string.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.webBaseUrl + "/connect-ecu.html#/inputECU?"));
        ((EcuInputActivity.InputJsBridge) bridge(page, "android")).setInputScanText(CODE);
        // Handing in the text ends the screen at once with RESULT_OK and the code under "uid".
        assertTrue(input.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals(CODE, shadowOf(input).getResultIntent().getStringExtra("uid"));
    }
}

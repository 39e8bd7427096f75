package com.lorsator.emapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.JSON;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.storage.StorageDevice;

/**
 * The Bluetooth side of a storage device for the app's BluFi link (app.bluetooth.BlufiManager):
 * Robolectric's Bluetooth shadows carry the link; this peer advertises under the device's name,
 * offers the BluFi service (write ff01, notify ff02 with its 2902 descriptor), joins the pieces the
 * app writes until they make one JSON request, hands it to the storage stand-in and notifies its
 * answer in 20-byte pieces ending with "\n".
 */
public final class BlufiPeer {
    private static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final StorageDevice storage;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    private BlufiPeer(BluetoothDevice device, StorageDevice storage) {
        this.device = device;
        this.storage = storage;
    }

    /** The device advertises as name (e.g. "ESS_&lt;device id&gt;_01") at mac. */
    public static BlufiPeer advertise(String mac, String name, StorageDevice storage) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -55, 0));
        return new BlufiPeer(device, storage);
    }

    public String mac() {
        return device.getAddress();
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Accepts the link the app asked for. */
    public void acceptLink() throws InterruptedException {
        AppTestSupport.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Drops the link, as a device going out of range. */
    public void dropLink() {
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
    }

    private void received(byte[] piece) {
        request.write(piece, 0, piece.length);
        String text = new String(request.toByteArray(), StandardCharsets.UTF_8).trim();
        if (!isJson(text)) {
            return;
        }
        request.reset();
        byte[] answer = (storage.answerOverBluetooth(text) + "\n").getBytes(StandardCharsets.UTF_8);
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        for (int i = 0; i < answer.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private static boolean isJson(String text) {
        try {
            JSON.parse(text);
            return !text.isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The app's callback, with the written pieces taken in on the way. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // taken before the app writes its next piece into the same characteristic
            received(characteristic.getValue().clone());
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}

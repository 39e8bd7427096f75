package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsator.emapp.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth (BluFi) link to a storage device, one device at a time.
 * <p>
 * GATT: service 0000ffff-0000-1000-8000-00805f9b34fb; the app writes to characteristic ff01 and
 * the device notifies on ff02 (notifications enabled through descriptor 2902). Custom data is
 * UTF-8 text: the app writes a request in pieces of at most 20 bytes; the device answers with
 * notifications whose text, joined, ends with "\n".
 * <p>
 * The device's advertised name is "&lt;prefix&gt;_&lt;deviceId&gt;_&lt;suffix&gt;"; it is the
 * "deviceId" of event 9000, and its middle part becomes the current device id.
 * <p>
 * Messages (maps with "msgWhat"), all delivered on the main thread:
 * <ul>
 * <li>status 9007: "result" "success" when the link is up, "fail" when it went down;</li>
 * <li>event 9000: "result" "success" with "deviceId" once the link is ready, "fail" when
 * connecting failed and no retry follows;</li>
 * <li>response 9002: a reply to postCustomData, "result" "success" with "data" (the reply text
 * without the line break), or "fail" when the link is down.</li>
 * </ul>
 * A handler bound with bindHandlerContext gets what=9000 when the link is ready and what=9008 when
 * the retries after a lost link ran out. With retry enabled a lost or failed link is tried again
 * 3 times, 2 s apart.
 */
@SuppressLint("MissingPermission")
public class BlufiManager {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final int RETRY_COUNT = 3;

    public static boolean connected = false;

    private static BluetoothDevice device;
    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic writeCharacteristic;
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static Handler boundHandler;
    private static boolean retryEnabled = false;
    private static int retriesLeft = 0;
    private static StatusListener statusListener;
    private static EventListener eventListener;
    private static ResponseListener responseListener;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable reconnectRunnable = BlufiManager::connect;
    private static final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public interface StatusListener {
        void onStatus(Map<String, Object> status);
    }

    public interface EventListener {
        void onEvent(Map<String, Object> event);
    }

    public interface ResponseListener {
        void onResponse(Map<String, Object> response);
    }

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public static void clearStatusListener() {
        statusListener = null;
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public static void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    public static void setDevice(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
    }

    public static void setRetryEnabled(boolean enabled) {
        retryEnabled = enabled;
    }

    /**
     * The handler gets what=9000 (link ready) and what=9008 (retries ran out); the activity's
     * application context is used for later reconnects.
     */
    public static void bindHandlerContext(Handler handler, Activity activity) {
        boundHandler = handler;
        context = activity.getApplicationContext();
    }

    /**
     * Connects to the device set with setDevice, dropping any open link first.
     */
    public static synchronized void reconnectWithContext(Context ctx) {
        context = ctx.getApplicationContext();
        retriesLeft = RETRY_COUNT;
        connect();
    }

    /**
     * Closes the link without retrying; with clearDevice the device is forgotten as well.
     */
    public static synchronized void disconnect(boolean clearDevice) {
        retriesLeft = 0;
        mainHandler.removeCallbacks(reconnectRunnable);
        closeGatt();
        if (clearDevice) {
            device = null;
        }
    }

    /**
     * Writes data to the device; the answer comes to the ResponseListener as msgWhat 9002.
     */
    public static synchronized void postCustomData(byte[] data) {
        if (!connected || gatt == null || writeCharacteristic == null) {
            Map<String, Object> response = message(9002, "fail");
            mainHandler.post(() -> {
                if (responseListener != null) {
                    responseListener.onResponse(response);
                }
            });
            return;
        }
        received.reset();
        boolean idle = writeQueue.isEmpty();
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            writeQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
        }
        if (idle) {
            writeNext();
        }
    }

    private static synchronized void connect() {
        if (device == null || context == null) {
            return;
        }
        closeGatt();
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private static synchronized void closeGatt() {
        connected = false;
        writeCharacteristic = null;
        writeQueue.clear();
        // The field is cleared before disconnect: a disconnect reported at once (as Robolectric's
        // Bluetooth does) comes back here through onLost and must find nothing left to close.
        if (gatt != null) {
            BluetoothGatt closing = gatt;
            gatt = null;
            closing.disconnect();
            closing.close();
        }
    }

    private static synchronized void writeNext() {
        if (writeQueue.isEmpty() || gatt == null || writeCharacteristic == null) {
            return;
        }
        writeCharacteristic.setValue(writeQueue.peek());
        gatt.writeCharacteristic(writeCharacteristic);
    }

    private static Map<String, Object> message(int msgWhat, String result) {
        Map<String, Object> map = new HashMap<>();
        map.put("msgWhat", msgWhat);
        map.put("result", result);
        return map;
    }

    private static void postStatus(String result) {
        Map<String, Object> status = message(9007, result);
        mainHandler.post(() -> {
            if (statusListener != null) {
                statusListener.onStatus(status);
            }
        });
    }

    private static void postEvent(Map<String, Object> event) {
        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onEvent(event);
            }
        });
    }

    private static void onReady(BluetoothGatt readyGatt) {
        connected = true;
        retriesLeft = RETRY_COUNT;
        String deviceId = String.valueOf(readyGatt.getDevice().getName());
        String[] parts = deviceId.split("_");
        if (parts.length > 1) {
            BaseApplication.getApStorageInfo().setCurrentDeviceId(parts[1]);
        }
        postStatus("success");
        Map<String, Object> event = message(9000, "success");
        event.put("deviceId", deviceId);
        postEvent(event);
        if (boundHandler != null) {
            boundHandler.sendEmptyMessage(9000);
        }
    }

    private static synchronized void onLost(BluetoothGatt lostGatt) {
        if (lostGatt != gatt) {
            return;
        }
        boolean wasConnected = connected;
        closeGatt();
        if (wasConnected) {
            postStatus("fail");
        }
        if (retryEnabled && retriesLeft > 0) {
            retriesLeft--;
            mainHandler.postDelayed(reconnectRunnable, 2000);
            return;
        }
        postEvent(message(9000, "fail"));
        if (retryEnabled && boundHandler != null) {
            boundHandler.sendEmptyMessage(9008);
        }
    }

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                onLost(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(WRITE_UUID) == null || service.getCharacteristic(NOTIFY_UUID) == null) {
                g.disconnect();
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(DESCRIPTOR_UUID);
            if (descriptor == null) {
                onReady(g);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onReady(g);
            } else {
                g.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BlufiManager.class) {
                writeQueue.poll();
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (!NOTIFY_UUID.equals(characteristic.getUuid())) {
                return;
            }
            byte[] value = characteristic.getValue();
            received.write(value, 0, value.length);
            String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
            if (!text.endsWith("\n")) {
                return;
            }
            received.reset();
            Map<String, Object> response = message(9002, "success");
            response.put("data", text.trim());
            mainHandler.post(() -> {
                if (responseListener != null) {
                    responseListener.onResponse(response);
                }
            });
        }
    };
}

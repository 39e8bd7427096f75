/*
 * Keeps one Bluetooth LE GATT connection per process, held in static fields that every instance
 * shares, and runs a request/response exchange over it. The connection runs as a chain of
 * callbacks. connect opens GATT and arms a 10 s watchdog. On connect, a thread waits 3 s and
 * requests the MTU. The MTU result sets the packet size and starts service discovery. Discovery
 * enables notifications, marks the link connected, and tells listeners 2 s later. request installs
 * a one-shot listener and runs sendData on a worker thread; sendData encrypts, splits and
 * CRC-frames the payload, then waits on writeResults for each write. Notifications are checked,
 * reassembled and decrypted, then returned as a JSON response; after 20 s of silence a timeout is
 * returned instead.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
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
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import device.protocol.StatusCode;
import app.util.JsonUtils;

/**
 * Nearly all connection state is static. Building a second instance, or calling release, changes
 * what every existing instance sees.
 */
@SuppressLint({"ObsoleteSdkInt", "MissingPermission", "StaticFieldLeak"})
public class BluetoothClient {
    private static final String TAG = "MyBluetoothClient";

    // Passed to connectGatt in doConnect. The constructor sets it and release nulls it, so
    // connecting again after release needs a new instance.
    private static Context context;

    // Primary receiver of posted callbacks. request replaces it with its own per-request listener,
    // so a listener set earlier stops getting any callback once a request is made.
    private DataListener listener;
    // Told only about connection up/down, in the same places as listener, and request never
    // replaces it.
    private DataListener secondaryListener;


    // Filled asynchronously by onReadRemoteRssi, so logStats prints the reading from an earlier
    // RSSI request, not the one it has just started.
    private int rssi;

    // UUID
    public static UUID SERVICE_UUID;
    // Like the other UUIDs, set only when the constructor sees a matching device name; otherwise
    // it keeps whatever an earlier instance set.
    public static UUID WRITE_UUID;
    public static UUID NOTIFY_UUID;
    public static UUID DESCRIPTOR_UUID;

    public static BluetoothDevice device;
    // Replaced on every doConnect after the previous handle is closed. release and the connect
    // watchdog null it.
    private static BluetoothGatt gatt;
    // Set from service discovery; sendData writes each packet into this characteristic's value.
    private static BluetoothGattCharacteristic writeCharacteristic;
    private static BluetoothGattCharacteristic notifyCharacteristic;

    // Hands write results from the GATT callback thread to the sending thread: one Boolean per
    // completed write on writeCharacteristic. sendData clears it before a message so a stale
    // result cannot satisfy the next poll.
    private static final LinkedBlockingQueue<Boolean> writeResults = new LinkedBlockingQueue<>();

    // JSON object carrying only a "code" entry; request returns it when sending fails or no
    // connection was requested.
    public static final String failedResponse = JsonUtils.toJson(new HashMap<String, String>() {{
        put("code", StatusCode.Failed.getCode());
    }});
    public static final String timeoutResponse = JsonUtils.toJson(new HashMap<String, String>() {{
        put("code", StatusCode.Timeout.getCode());
    }});
    // Reassembles the fragments of one incoming message. sendData resets it at the start of every
    // send, so a reply still arriving from an earlier send is dropped.
    private static final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    // Every listener call in this class is posted through this main-looper handler, so listeners
    // run on the main thread, not the binder thread.
    private static Handler mainHandler;

    // Index the next incoming fragment must carry. It is compared after a cast to byte, since the
    // header holds the index in one byte.
    private static int expectedPacketNum = 0;
    // doConnect sets it and onMtuChanged or release clear it. delayedRequestMtu only asks for an
    // MTU while it is still set, so a request cannot repeat once negotiation has answered.
    public static boolean mtuRequestPending = false;

    // Intent to keep a connection. When true, a disconnect schedules a reconnect instead of
    // telling listeners. request refuses to send when it is false.
    public static boolean connectRequested = false;
    // Set only after service discovery finds both characteristics, and cleared at the start of
    // every connection-state callback. sendData reads it to decide between sending and retrying.
    public static boolean connected = false;
    // Per-instance counters that only feed the loss-rate line printed by logStats.
    private int sentCount = 0;
    private int receivedCount = 0;
    private int lostCount = 0;
    // Connect watchdog built by doConnect and removed by cancelTimeoutTask once any
    // connection-state callback arrives.
    private Runnable timeoutTask;

    public static int retryCount = 3;
    public static int requestedMtu;
    public static int maxMtu;
    public static int defaultMtu;
    // Payload bytes per write. Example: a negotiated MTU of 185 gives 182, and an MTU of 247
    // exceeds maxMtu 230, so defaultMtu 200 is used.
    public static int currentMtu;
    // Part of the device name after its last underscore, for example the 12 characters following
    // "ECU_R_". It is the input for key derivation.
    public static String deviceCode;
    // Any non-empty value stops an in-flight send loop at its next check. release, resetState and
    // sendData set it back to "".
    public static String abortReason = "";
    // Tag of the newest sendData call, in HHmmssSSS form. Loops and delayed retries compare
    // against it and stop once a newer send or release has changed it.
    private static String requestId = "";

    // Budget of 2 s delayed retries used while not connected. Finishing a send or exhausting the
    // budget restores it to 3; release and resetState zero it.
    public static int sendRetries = 3;

    // AES key made in the constructor by encrypting deviceCode under KEY_SALT/KEY_IV. A 12-byte
    // code is PKCS7-padded to one 16-byte block, giving a 16-byte AES-128 key.
    public static byte[] encryptionKey;
    public static byte[] encryptionIv;
    public static boolean encryptionEnabled = false;

    // Used only to derive encryptionKey. Both strings are 16 characters, so getBytes gives the
    // 16-byte key and IV that AES-CBC accepts.
    public static final byte[] KEY_SALT = "REPLACE_WITH_KEY".getBytes();
    public static final byte[] KEY_IV = "3298561430520165".getBytes();

    // CRC-16/MODBUS in reflected form: start 0xFFFF, polynomial 0xA001, no final XOR. The result
    // always fits 0..0xFFFF, and empty input returns 0xFFFF. For the ASCII bytes "123456789" it
    // gives 0x4B37, which is sent low byte first as 0x37 0x4B.
    public static int computeCrc16(byte[] data) {
        int crc = 0xFFFF;  // 初始值

        for (byte b : data) {
            crc ^= (b & 0xFF);  // Java中字节是有符号的，需转为0~255的无符号值

            for (int i = 0; i < 8; i++) {
                boolean lsb = (crc & 0x0001) != 0;
                // crc is never negative here, so the signed shift acts as an unsigned one.
                crc >>= 1;

                if (lsb) {
                    crc ^= 0xA001;  // CRC-16 Modbus的多项式
                }
            }
        }

        return crc;
    }

    // Loss rate is lost over sent times 100; for example 2 lost of 50 sent prints 4.0%. Lost
    // counts both CRC failures and sequence breaks on received packets.
    private void logStats() {
        if (sentCount <= 0) {
            Log.i(TAG, "没有发送数据包，无法计算丢包率");
        } else {
            double lossRate = (double) lostCount / sentCount * 100;
            // The RSSI result arrives later through onReadRemoteRssi, so the value logged on this
            // call is the one stored before.
            gatt.readRemoteRssi();
            Log.i(TAG, "丢包率: " + lostCount + "/" + sentCount + "=" + lossRate + "% 收到包数：" + receivedCount + " 信号强度：" + rssi);
        }
    }

    // Removes only the watchdog most recently created by doConnect.
    private void cancelTimeoutTask() {
        if (mainHandler != null && timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }
    }

    // Every method has an empty default, so a subclass overrides only what it needs. This class
    // invokes all of them through mainHandler.
    public abstract static class DataListener {

        /**
         * 连接状态
         *
         * @param isConnected true: 已连接，false: 已断开
         */
        public void onConnectionChanged(boolean isConnected) {
        }

        /**
         * Raw notification bytes, header and CRC included, delivered before any check, so corrupt
         * packets arrive here too.
         */
        public void onPacketReceived(byte[] bytes) {
        }

        /**
         * Whole reassembled message, already decrypted when encryption is on.
         */
        public void onDataReceived(byte[] bytes) {
        }

        public void onConnectionStateChanged(int status, int newState) {
        }

        public void onServicesDiscovered(int status) {
        }

        public void onMtuChanged(int mtu, int status) {
        }

        public void onPhyRead(int txPhy, int rxPhy, int status) {
        }

        public void onPhyUpdate(int txPhy, int rxPhy, int status) {
        }

        /**
         * Called once per fragment. The result is null when no write confirmation arrived within 8
         * s.
         */
        public void onPacketSent(byte[] bytes, Boolean result) {
        }

        /**
         * The flag tells failure sources apart: 2 is the final result of sendData, 3 is not
         * connected after the retries, and 5 is a CRC or decrypt failure on received data.
         */
        public void onSendResult(byte[] bytes, Boolean result, int flag) {
        }

    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    // Sets the shared context, device and handler. Only names of the form "D-ZB_" or "ECU_R_"
    // followed by exactly 12 letters or digits configure UUIDs, MTU limits and encryption. Any
    // other name leaves those static values as an earlier instance set them.
    public BluetoothClient(@NonNull Context context, @NonNull BluetoothDevice device, DataListener dataListener
                           ) {
        if (connected) {
            Log.w(TAG, "MyBluetoothClient: has one device connected!");
        }
        BluetoothClient.context = context;
        BluetoothClient.device = device;
        this.listener = dataListener;
        mainHandler = new Handler(Looper.getMainLooper());
        String deviceName = device.getName();
        if (deviceName != null) {
            if (deviceName.matches("D-ZB_[0-9a-zA-Z]{12}") || deviceName.matches("ECU_R_[0-9a-zA-Z]{12}")) {
                String code = BluetoothClient.device.getName();
                deviceCode = code.substring(code.lastIndexOf("_") + 1);
                SERVICE_UUID = UUID.fromString("0000ffb9-0000-1000-8000-00805f9b34fb");
                WRITE_UUID = UUID.fromString("0000ff0c-0000-1000-8000-00805f9b34fb");
                NOTIFY_UUID = UUID.fromString("0000ff0d-0000-1000-8000-00805f9b34fb");
                DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                // requestedMtu is what delayedRequestMtu asks for. A granted MTU above maxMtu
                // falls back to defaultMtu as the payload size.
                requestedMtu = 200;
                maxMtu = 230;
                defaultMtu = 200;
                BluetoothClient.mtuRequestPending = false;
                encryptionEnabled = true; // 是否加密
                encryptionKey = encrypt(deviceCode.getBytes(), KEY_SALT, KEY_IV);
                encryptionIv = "3288984327011450".getBytes();
            }
        }
    }

    static void setWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        writeCharacteristic = characteristic;
    }

    // Runs on the Bluetooth binder thread. Listener calls are posted to mainHandler, while state
    // changes happen directly on this thread.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Cleared first so a delayed MTU request that is still pending will not ask again.
            mtuRequestPending = false;
            Log.w(TAG, "MyBluetoothClient onMtuChanged: gatt " + mtu + " " + status);
            if (listener != null) {
                mainHandler.post(() -> listener.onMtuChanged(mtu, status));
            }
            // On success the payload size is the MTU minus the 3-byte ATT header. Service
            // discovery starts only from here, so connected can become true only after currentMtu
            // has been set.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mtu > maxMtu) {
                    Log.i(TAG, "currentMtu");
                    currentMtu =  defaultMtu;
                } else {
                    currentMtu = (mtu - 3);
                    Log.i(TAG, "currentMtu==" + currentMtu);
                }
                // 执行GATT服务发现接口
                gatt.discoverServices();
            } else {
                // A failed negotiation disconnects. The resulting state callback then chooses
                // between reconnecting and telling listeners.
                Log.i(TAG, "MTU协商失败，status:" + status);
                try {
                    gatt.disconnect();  // 主动断开连接
                } catch (Exception ignored) {
                }

            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BluetoothClient.this.rssi = rssi;
            Log.w(TAG, "MyBluetoothClient onReadRemoteRssi: gatt " + rssi + " " + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.w(TAG, "MyBluetoothClient onReliableWriteCompleted: gatt " + status);
        }

        @Override
        public void onServiceChanged(@NonNull BluetoothGatt gatt) {
            Log.w(TAG, "MyBluetoothClient onServiceChanged: gatt");
        }

        // Looks up the service, turns on notifications both locally and on the peer through the
        // descriptor write, then stores both characteristics. Any failed status, missing service
        // or missing characteristic falls through to a disconnect.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.w(TAG, "MyBluetoothClient onServicesDiscovered: gatt " + status);
            if (listener != null) {
                mainHandler.post(() -> listener.onServicesDiscovered(status));
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService info_gatt_service = gatt.getService(SERVICE_UUID);
                if (info_gatt_service != null) {
                    BluetoothGattCharacteristic writeCharacteristic = info_gatt_service.getCharacteristic(WRITE_UUID);
                    BluetoothGattCharacteristic notifyCharacteristic = info_gatt_service.getCharacteristic(NOTIFY_UUID);
                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    BluetoothGattDescriptor characteristicDescriptor = notifyCharacteristic.getDescriptor(DESCRIPTOR_UUID);
                    if (characteristicDescriptor != null) {
                        characteristicDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(characteristicDescriptor);
                    }
                    setWriteCharacteristic(writeCharacteristic);
                    setNotifyCharacteristic(notifyCharacteristic);

                    // The only place connected becomes true. Listeners hear about it 2 s later, so
                    // a request may already send during that gap.
                    if (getWriteCharacteristic() != null && getNotifyCharacteristic() != null) {
                        connected = true;
                        retryCount = 3;
                        mainHandler.postDelayed(() -> {
                            // 延后2秒通知连接完成
                            if (listener != null) {
                                listener.onConnectionChanged(true);
                            }
                            if (secondaryListener != null) {
                                secondaryListener.onConnectionChanged(true);
                            }
                        }, 2000);
                        return;
                    }
                }
            }
            // Reached on every path that did not return above. The disconnect leads to
            // onConnectionStateChange, which may schedule a reconnect.
            try {
                gatt.disconnect();  // 主动断开连接
            } catch (Exception ignored) {
            }
        }

        @Override
        @Deprecated
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "MyBluetoothClient onDescriptorRead: gatt descriptor " + status);
        }

        @Override
        public void onDescriptorRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status, @NonNull byte[] value) {
            Log.w(TAG, "MyBluetoothClient onDescriptorRead: gatt descriptor " + status + " " + Arrays.toString(value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "MyBluetoothClient onDescriptorWrite: gatt descriptor " + status);

        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.w(TAG, "MyBluetoothClient onPhyRead: gatt " + txPhy + " " + rxPhy + " " + status);
            if (listener != null) {
                mainHandler.post(() -> listener.onPhyRead(txPhy, rxPhy, status));
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.w(TAG, "MyBluetoothClient onPhyUpdate: gatt " + txPhy + " " + rxPhy + " " + status);
            if (listener != null) {
                mainHandler.post(() -> listener.onPhyUpdate(txPhy, rxPhy, status));
            }
        }

        // Parses each notification. Header bytes, as the log labels them: 0-3 company, device
        // type, version and cmd; 4 total packets; 5 packet index; 6-7 total length and 8-9
        // fragment length, both little-endian. Then comes the payload, then a 2-byte CRC over
        // everything before it.
        @Override
        @Deprecated
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged");
            if (characteristic.equals(getNotifyCharacteristic())) {
                // 接收数据
                try {
                    byte[] data = characteristic.getValue();
                    StringBuilder builder = new StringBuilder();
                    for (byte b : data) {
                        builder.append(String.format("%02x ", b));
                    }
                    Log.w(TAG, "onCharacteristicChanged receive: " + builder);
                    if (listener != null) {
                        // Posted before validation, so listeners see every raw notification
                        // whatever its CRC.
                        mainHandler.post(() -> listener.onPacketReceived(data));
                    }

                    // The CRC trailer is little-endian. Example: trailing bytes 0x37 0x4B give
                    // 0x37 + 0x4B*256 = 0x4B37.
                    int i_lo = 255 & data[data.length - 2];
                    int                i_hi = (255 & data[data.length - 1]) * 256;
                    int                actual_crc = i_lo + i_hi;

        // 2. 提取前数据（排除最后2字节CRC）
        byte[] data_for_crc = new byte[data.length - 2];
        System.arraycopy(data, 0, data_for_crc, 0, data_for_crc.length);

        // 3. 计算CRC-16/MODBUS
        int calculated_crc = computeCrc16(data_for_crc);

        // 4. 校验
                    if (actual_crc == calculated_crc) {
                        // Counted as received only after the CRC matches.
                        receivedCount++;
                        byte b0 = data[0];
                        byte b1 = data[1];
                        byte b2 = data[2];
                        byte b3 = data[3];
                        byte b4 = data[4];
                        byte b5 = data[5];
                        byte b6 = data[6];
                        byte b7 = data[7];
                        byte b8 = data[8];
                        byte b9 = data[9];
                        // Example: b6 = 0x2C and b7 = 0x01 give 44 + 256 = 300 bytes for the whole
                        // message, encrypted form included.
                        int totalLength = (b6 & 0xff) + (b7 & 0xff) * 256;
                        // The payload size comes from the actual packet length; the length in
                        // bytes 8-9 is only logged.
                        int packetLength = data.length - 10 - 2;
                        Log.w(TAG, "MyBluetoothClient receive one package: " + "company(" + String.format("%02x", b0) + ") "
                                + "deviceType(" + String.format("%02x", b1) + ") "
                                + "version(" + String.format("%02x", b2) + ") "
                                + "cmd(" + String.format("%02x", b3) + ") "
                                + "totalLen(" + totalLength + ") "
                                + "len(" + ((b8 & 0xff) + (b9 & 0xff) * 256) + ") "
                                + "totalNum(" + b4 + ") "
                                + "dataLength(" + packetLength + ")");

                        byte[] content = new byte[packetLength];
                        System.arraycopy(data, 10, content, 0, packetLength);
                        // A sequence check applies only when the buffer is non-empty, so the first
                        // fragment of a message is accepted whatever its index. Example: expected
                        // 2, received 3 → the buffer is dropped, one loss is counted, and nothing
                        // is reported to listeners.
                        if ((byte) getExpectedPacketNum() != b5 && getReceiveBuffer().size() != 0) {
                            Log.e(TAG, "MyBluetoothClient onCharacteristicChanged: num error (" + getExpectedPacketNum() + " / " + b5 + ") " + Arrays.toString(data));
                            // 通讯丢包时，需要处理
                            lostCount++;
                            getReceiveBuffer().reset();
                            return;
                        }
                        // 拼接完整数据
                        getReceiveBuffer().write(content, 0, content.length);
                        // b5 is signed, so index 0xFF gives expectation 0. After the cast at the
                        // check this still matches the byte wrap.
                        setExpectedPacketNum(b5 + 1);
                        // Completion is decided by byte count alone. A message is delivered once
                        // the buffer reaches the header's total length.
                        if (getReceiveBuffer().size() >= totalLength) {
                            // 转换数据
                            byte[] allData;
                            if (encryptionEnabled) {
                                // decrypt returns an empty array on any cipher error, which this
                                // path treats as failure. It reports flag 5 with the last
                                // fragment's bytes without the CRC.
                                allData = decrypt(getReceiveBuffer().toByteArray(), encryptionKey, encryptionIv);
                                if (allData.length == 0) {
                                    getReceiveBuffer().reset();
                                    if (listener != null) {
                                        mainHandler.post(() -> listener.onSendResult(data_for_crc, false, 5));
                                    }
                                    return;
                                }
                            } else {
                                allData = getReceiveBuffer().toByteArray();
                            }
                            StringBuilder builder_all = new StringBuilder();
                            for (byte b : allData) {
                                builder_all.append(String.format("%02x ", b));
                            }
                            Log.w(TAG, "MyBluetoothClient getAllData: " + builder_all);
                            if (listener != null) {
                                mainHandler.post(() -> listener.onDataReceived(allData));
                            }
                            // Cleared after delivery so the next message starts fresh.
                            // expectedPacketNum is not reset, which the empty-buffer rule above
                            // tolerates.
                            getReceiveBuffer().reset();
                        }
                    } else {
                        // The buffer and expected index stay as they were. If this was a middle
                        // fragment, the next one carries a higher index, fails the sequence check,
                        // and drops the partial message.
                        Log.e(TAG, "MyBluetoothClient onCharacteristicChanged: crc error " + Arrays.toString(data));

                        lostCount++;
                        if (listener != null) {
                            Log.i(TAG, "MyBluetoothClient onCharacteristicChanged: crc error");
                            mainHandler.post(() -> listener.onSendResult(data_for_crc, false, 5));
                        }
                    }
                } catch (Exception e) {
                    // Packets too short for the 10-byte header and 2-byte CRC throw in here and
                    // are only logged; no listener is told.
                    Log.e(TAG, "MyBluetoothClient onCharacteristicChanged: length error", e);
                }
            }
        }

        @Override
        @Deprecated
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "MyBluetoothClient onCharacteristicRead: gatt characteristic " + status);
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            Log.w(TAG, "MyBluetoothClient onCharacteristicRead: gatt characteristic " + status);
        }

        // Only writes to the stored write characteristic produce a result. A non-success status is
        // queued as false, so the waiting sender stops at that fragment.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "MyBluetoothClient onCharacteristicWrite: gatt characteristic " + status);
            if (characteristic.equals(getWriteCharacteristic())) {
                writeResults.add(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        // Any failure status, null gatt or disconnect cancels the watchdog. It then reconnects
        // after 3 s if a connection is still wanted, or tells listeners otherwise. A successful
        // connect while connectRequested is false changes nothing beyond clearing connected.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w(TAG, "MyBluetoothClient onConnectionStateChange: gatt " + status + " " + newState);
            if (listener != null) {
                mainHandler.post(() -> listener.onConnectionStateChanged(status, newState));
            }
            connected = false;
            if (gatt == null || status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 表示连接失败
                cancelTimeoutTask();
                if (connectRequested) {
                    // 连接意外断开，等待3秒后重连
                    mainHandler.postDelayed(BluetoothClient.this::retryConnect, 3000);
                } else {
                    // 连接中（主动）断开
                    mainHandler.post(BluetoothClient.this::notifyDisconnected);
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && connectRequested) {
                    Log.i("twt", "CONNECTION_PRIORITY_HIGH==");
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // 连接成功，开始协商MTU（最大大小）
                    cancelTimeoutTask();
                    // delayedRequestMtu sleeps 3 s, so it runs on its own thread rather than
                    // blocking the binder callback thread.
                    new Thread(() -> {
                        delayedRequestMtu(gatt);
                    }).start();

            }
        }
    };

    // Checked again because release may have run during the 3 s delay; release clears both
    // connectRequested and device.
    private void retryConnect() {
        if (connectRequested && device != null) {
            connectNow(this);
        }
    }

    private void notifyDisconnected() {
        if (listener != null) {
            listener.onConnectionChanged(false);
        }
        if (secondaryListener != null) {
            secondaryListener.onConnectionChanged(false);
        }
    }

    /**
     * 执行GATT请求（MTU）协商接口
     *
     * @param gatt Gatt
     */
    private static void delayedRequestMtu(BluetoothGatt gatt) {
        // 等待3秒后再请求MTU
        try {
            // An interrupt only ends the wait early; the request still follows if it is pending.
            Thread.sleep(3000L);
        } catch (Exception ignored) {
        }
        if (mtuRequestPending) {
            gatt.requestMtu(requestedMtu);
        }
    }

    /**
     * 释放资源
     */
    public static void release() {
        // Cleared first so a pending retryConnect sees no connect intent and returns without
        // reconnecting.
        connectRequested = false;
        mtuRequestPending = false;
        receiveBuffer.reset();
        writeResults.clear();
        connected = false;
        retryCount = 0;
        sendRetries = 0;
        abortReason = "";
        requestId = "";
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ignored) {
            }
        }
        // Every handle is dropped, device and context included. A later connect needs a fresh
        // instance, since the constructor is what sets those two again.
        gatt = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        device = null;
        context = null;
    }


    /**
     * 尝试连接设备。
     */
    public synchronized void connect() {
        // Resets the retry budgets and send tags, then connects only when no link is marked
        // connected; otherwise it just logs.
        connectRequested = true;
        retryCount = 3;
        abortReason = "";
        requestId = "";
        sendRetries = 3;
        if (connected) {
            Log.w(TAG, "MyBluetoothClient connect: please call disconnect() first and call connect after a second!");
        } else {
            doConnect();
        }
    }

    // Package-level static helpers that reach an instance's private counters and methods through
    // an explicit instance argument.
    static int getLostCount(BluetoothClient client) {
        return client.lostCount;
    }

    static int getReceivedCount(BluetoothClient client) {
        return client.receivedCount;
    }

    static void setLostCount(BluetoothClient client, int i) {
        client.lostCount = i;
    }

    static void printStats(BluetoothClient client) {
        client.logStats();
    }

    static void cancelTimeouts(BluetoothClient client) {
        client.cancelTimeoutTask();
    }

    static void connectNow(BluetoothClient client) {
        client.doConnect();
    }

    static void setRssi(BluetoothClient client, int i) {
        client.rssi = i;
    }

    // Returns the shared static buffer, the same one for every instance.
    static ByteArrayOutputStream getReceiveBuffer() {
        return receiveBuffer;
    }

    static int getExpectedPacketNum() {
        return expectedPacketNum;
    }

    static BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    static BluetoothGattCharacteristic getWriteCharacteristic() {
        return writeCharacteristic;
    }

    static void setExpectedPacketNum(int num) {
        expectedPacketNum = num;
    }

    static void setNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        notifyCharacteristic = characteristic;
    }

    // Closes any previous GATT handle before opening a new one, so each connect has a single live
    // handle. connectGatt with autoConnect false makes one direct LE attempt. Its result then
    // comes back through gattCallback.
    private void doConnect() {
        mtuRequestPending = true;
        //执行GATT连接接口
        if (gatt != null) {
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
        }
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        //超时自动断开连接
        timeoutTask = new Runnable() {
            // Runs on the main thread if no connection-state callback cancelled it within 10 s. It
            // drops the handle and reports a disconnect without scheduling a retry.
            @Override
            public void run() {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onConnectionChanged(false);
                    }
                    if (secondaryListener != null) {
                        secondaryListener.onConnectionChanged(false);
                    }
                });
            }
        };
        mainHandler.postDelayed(timeoutTask, 10000);
    }

    /**
     * 解密
     *
     * @param content 加密后的内容
     * @param key     密钥
     * @param iv      向量
     * @return 原始数据
     */
    public byte[] decrypt(byte[] content, byte[] key, byte[] iv) {
        try {
            // Same transformation as encrypt. The key length picks AES-128/192/256, and the IV
            // must be 16 bytes, or init throws.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(content);
        } catch (Exception e) {
            Log.w(TAG, "MyBluetoothClient decrypt: error " + Arrays.toString(content), e);
        }
        // Empty result means failure; callers test for length 0.
        return new byte[0];
    }

    /**
     * 加密
     *
     * @param content 原始内容
     * @param key     密钥
     * @param iv      向量
     * @return 加密后的数据
     */
    public byte[] encrypt(byte[] content, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(content);
        } catch (Exception e) {
            Log.w(TAG, "MyBluetoothClient encrypt: error " + Arrays.toString(content), e);
        }
        // Empty result on any cipher error, including a wrong key or IV length.
        return new byte[0];
    }


    // Runs on request's worker thread. sendData blocks until every fragment is written or fails,
    // and only then does the 20 s wait begin. An interrupt from the request listener ends the wait
    // early.
    private void awaitResponseTimeout(byte[] data, final int[] isPostWebResult, ResultCallback<String> listener) {
        sendData(data);
        try {
            // 发出通讯时，开始计时
            Thread.sleep(20000);
        } catch (Exception ignored) {
            // 抛出异常时说明已经收到 response，直接退出即可。
        }

        // State 2 means a result was already given, so no timeout follows; this keeps the caller
        // to a single response.
        if (isPostWebResult[0] != 2) {
            // 如果在计时结束前还没有收到结果，这里返回 Timeout，同时标记不需要再返回超时了。
            isPostWebResult[0] = 2;
            try {
                // Clears the buffer and send tag, so a late reply or delayed retry for this
                // request no longer matches.
                resetState();
                listener.onResponse(timeoutResponse, 4); // 发送超时回调
                Log.i(TAG, "responsePostTimeout");
            } catch (Exception ignored) {
            }
        }
    }

    // Locks on the instance like sendData, which calls it while already holding the lock. The
    // interrupt is swallowed, so it returns early and clears the interrupt flag.
    private synchronized void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }
    }

    // Needs only connect intent, not a live link; sendData handles not-yet-connected by retrying.
    // Installing the per-request listener replaces the primary one, so one request's callbacks are
    // active at a time.
    public void request(byte[] data, ResultCallback<String> listener) {
        if (connectRequested) {
            // 如果检测到有在进行设备连接或者已经连接成功，可以进行其他操作
            // 用于代表当前通讯返回的状态，0表示未收到回调，1表示已收到发送结果，2表示已结束（收到数据、失败或超时）
            final int[] isPostResponse = {0};
            final Thread postThread = new Thread(() -> awaitResponseTimeout(data, isPostResponse, listener)); // 初始化线程
            // 这里创建事件回调对象
            setListener(new DataListener() {
                @Override
                public void onSendResult(byte[] bytes, Boolean result, int flag) {
                    // Only the first send result counts. If a success moves the state to 1, later
                    // flag-5 errors are ignored and a reply or the timeout decides.
                    if (isPostResponse[0] != 0) {
                        return;
                    }
                    isPostResponse[0] = 1;
                    if (result == null || !result) {
                        isPostResponse[0] = 2;
                        try {
                            postThread.interrupt();
                        } catch (Exception ignored) {
                        }
                        try {
                            Log.i(TAG, "onPostStrResult responsePostError");
                            listener.onResponse(failedResponse, flag);
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onDataReceived(byte[] data) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : data) {
                        builder.append(String.format("%02x ", b));
                    }
                    Log.w("sssss", "get(byte[]): " + builder);
                    if (isPostResponse[0] != 2) {
                        isPostResponse[0] = 2;
                        try {
                            postThread.interrupt();
                        } catch (Exception ignored) {
                        }
                        try {
                            Map<String, String> resultMap = new HashMap<>();
                            resultMap.put("code", StatusCode.Success.getCode());
                            // Lower-case hex with spaces removed; for example bytes 0x0A 0xFF
                            // become "0aff".
                            resultMap.put("data", builder.toString().replaceAll(" ", ""));
                            listener.onResponse(JsonUtils.toJson(resultMap), 1);
                            printStats(BluetoothClient.this);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            postThread.start(); // 开启线程
        } else {
            try {
                // 未请求连接设备，直接返回失败
                Log.i(TAG, "onResponse responsePostError CONNECTION_FAILED");
                // Flag 3 tells the caller no connection was requested.
                listener.onResponse(failedResponse, 3);
            } catch (Exception ignored) {
            }
        }
    }

    public void postAndGet(byte[] data, ResultCallback<String> listener) {
        request(data, listener);
    }

    // Zeroing sendRetries makes a following send while disconnected fail at once instead of
    // retrying.
    public synchronized void resetState() {
        receiveBuffer.reset();
        abortReason = "";
        requestId = "";
        sendRetries = 0;
    }

    private void notifyDelayedFailure(byte[] data) {
        listener.onSendResult(data, false, 3);
    }

    // Runs on the main thread 2 s after a send attempt found no link. It resends on a new thread,
    // because sendData blocks, but only if no newer send or release has changed requestId.
    private void resendIfCurrent(String id, byte[] data) {
        if (abortReason.equals("") && requestId.equals(id)) {
            new Thread(() -> sendData(data)).start();
        } else {
            if (listener != null) {
                mainHandler.post(() -> notifyDelayedFailure(data));
            }
        }
    }

    private void notifyFailure(byte[] data) {
        listener.onSendResult(data, false, 3);
    }

    private void notifyPacketResult(byte[] dataPiece, Boolean result) {
        listener.onPacketSent(dataPiece, result);
    }

    // Flag 2 marks the final outcome of a whole sendData call.
    private void deliverResult(byte[] data, boolean result) {
        listener.onSendResult(data, result, 2);
    }

    // Locked on the instance, so two sends on the same instance run one after another. release,
    // which takes no lock, can still stop a running loop by changing requestId.
    private synchronized void sendData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        receiveBuffer.reset();
        abortReason = "";
        // Example: 14:03:07.250 gives "140307250". Two sends in the same millisecond share a tag.
        String req = (new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH)).format(new Date());
        BluetoothClient.this.requestId = req + "";
        boolean isConnected = connected;
        // With a budget of 3, attempts run at roughly 0, 2, 4 and 6 s. The fourth finds the budget
        // at 0, reports flag 3 and restores the budget to 3.
        if (!isConnected && sendRetries > 0) {
            sendRetries--;
            try {
                mainHandler.postDelayed(() -> resendIfCurrent(req, data), 2000);
            } catch (Exception ignored) {
                return;
            }
        } else {
            if (!isConnected) {
                sendRetries = 3;
                abortReason = "";
                if (listener != null) {
                    mainHandler.post(() -> notifyFailure(data));
                }
                return;
            }
            sendRetries = 3;
            byte[] sendBytes;
            if (encryptionEnabled) {
                sendBytes = encrypt(data, encryptionKey, encryptionIv);
            } else {
                sendBytes = data;
            }

            // Each fragment takes 12 bytes for header and CRC. Example: currentMtu 182 gives
            // splitSize 170, so 400 bytes make (399 / 170) + 1 = 3 fragments of 170, 170 and 60.
            int splitSize = currentMtu - 10 - 2;
            int splitCount = (sendBytes.length - 1) / splitSize + 1;
            boolean allSent = true;
            writeResults.clear();
            receiveBuffer.reset();
            // Total length goes out little-endian in bytes 6-7, the same order the receive path
            // reads.
            byte totalHigh = (byte) (sendBytes.length >> 8);
            byte totalLow = (byte) (sendBytes.length % 256);

            // Stops early if an abort reason appears or a newer send or release replaces
            // requestId.
            for (int i = 0; i < splitCount && abortReason.equals("") && requestId.equals(req); i++) {
                int startIndex = i * splitSize;
                int endIndex = startIndex + splitSize;
                if (endIndex > sendBytes.length) {
                    endIndex = sendBytes.length;
                }

                byte[] dataPiece = new byte[endIndex - startIndex + 10 + 2];
                int packetLength = endIndex - startIndex;
                byte dataHigh = (byte) (packetLength >> 8);
                byte dataLow = (byte) (packetLength % 256);
                Boolean sent = null;

                    // Constant first four bytes. Fragment count and index keep only their low 8
                    // bits.
                    dataPiece[0] = (byte) 0xa5;
                    dataPiece[1] = (byte) ('Z');
                    dataPiece[2] = (byte) 1;
                    dataPiece[3] = (byte) 1;
                    dataPiece[4] = (byte) splitCount;
                    dataPiece[5] = (byte) i;
                    dataPiece[6] = totalLow;
                    dataPiece[7] = totalHigh;
                    dataPiece[8] = dataLow;
                    dataPiece[9] = dataHigh;
                    System.arraycopy(sendBytes, startIndex, dataPiece, 10, endIndex - startIndex);

                    byte[] dataForCrc = new byte[dataPiece.length - 2];
                    System.arraycopy(dataPiece, 0, dataForCrc, 0, dataForCrc.length);
                    int crc = computeCrc16(dataForCrc);

                    // CRC low byte first, matching the receive-side parse.
                    dataPiece[dataForCrc.length] = (byte) (crc % 256);
                    dataPiece[dataPiece.length - 1] = (byte) (crc >> 8);

        try {
            // release can zero the budget from another thread, which skips the write and breaks
            // the loop.
            if (sendRetries > 0) {
                // 500 ms gap before each fragment's write.
                pause(500L);

                if (abortReason.equals("") && requestId.equals(req)) {
                    sentCount++;
                    // Sets the value, then writes. The matching result comes back through
                    // onCharacteristicWrite into writeResults.
                    writeCharacteristic.setValue(dataPiece);
                    if (gatt != null) {
                        gatt.writeCharacteristic(writeCharacteristic);
                    }
                    // Waits up to 8 s; null means no confirmation in time.
                    sent = BluetoothClient.writeResults.poll(8000, TimeUnit.MILLISECONDS);
                    // 该值是onCharacteristicWrite回调中写入的结果
                    StringBuilder builder_send = new StringBuilder();
                    for (byte b : dataPiece) {
                        builder_send.append(String.format("%02x ", b));
                    }
                    Log.w(TAG, "MyBluetoothClient postBytes: " + builder_send + " " + sent);
                }
            }
        } catch (Exception e) {
            // Reached for example when request's listener interrupts this thread during the poll.
            // sent stays null, so the loop breaks below.
            sendRetries = 3;
            StringBuilder builder_send = new StringBuilder();
            for (byte b : dataPiece) {
                builder_send.append(String.format("%02x ", b));
            }
            Log.w(TAG, "MyBluetoothClient postBytes: " + builder_send, e);
        }

                // Copied into an effectively final local for the lambda.
                Boolean finalSendResult = sent;
                if (listener != null && abortReason.equals("") && requestId.equals(req)) {
                    mainHandler.post(() -> notifyPacketResult(dataPiece, finalSendResult));
                }

                // The first failed or unconfirmed fragment ends the send, and later fragments are
                // never written.
                if (sent == null || !sent || !abortReason.equals("") || !requestId.equals(req)) {
                    allSent = false;
                    break;
                }
            }

            // Posted once per send, after whatever number of fragments went out. Success needs
            // every fragment confirmed and the send still current.
            if (listener != null) {
                boolean success = allSent && abortReason.equals("") && requestId.equals(req);
                mainHandler.post(() -> deliverResult(data, success));
            }
            // Budget restored for the next send.
            sendRetries = 3;
            abortReason = "";
        }
    }

}

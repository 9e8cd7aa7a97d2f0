package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the race-timer device, which can't be had here (test scope, under Robolectric).
 * It advertises over the phone's BLE scan (manufacturer data of company 0x22EF, or Eddystone
 * frames) and answers GATT on service 0000fff0 with characteristics fff1 and fff6: every write is
 * recorded and acknowledged, each callback reaches the app through the main looper as the
 * phone's stack delivers it, and the 0xE0 read-back accepts the new access code. It holds an
 * access code and a key byte and advertises their check bytes as parameters 11, 12 and 16.
 */
public class TimerStandIn {

    static final int COMPANY_ID = 0x22EF;
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID DISCONNECT_CHAR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND_CHAR = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    /** The stack's status for a connect that failed. */
    static final int GATT_ERROR = 133;

    public final BluetoothDevice device;
    public int accessCode;
    public int keyByte;
    /** Settings that it advertises: mode (type | screen mode << 6), laps, quarter seconds a penalty, countdown in tenths. */
    public int mode;
    public int laps;
    public int penaltyQuarters;
    public int countdownTenths;
    public int rssi = -40;
    /** When set, each connect fails as one to a timer out of reach does, with refusalStatus. */
    public boolean refuseConnections;
    public int refusalStatus = GATT_ERROR;
    /** Each written value, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TimerStandIn(String address, int accessCode, int keyByte) {
        this.accessCode = accessCode;
        this.keyByte = keyByte;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** One advert with this manufacturer payload, to every scan that runs. */
    public void advertise(byte... payload) {
        byte[] record = new byte[payload.length + 4];
        record[0] = (byte) (payload.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = (byte) COMPANY_ID;
        record[3] = (byte) (COMPANY_ID >> 8);
        System.arraycopy(payload, 0, record, 4, payload.length);
        deliver(record);
    }

    /** One Eddystone frame: service data of UUID 0xFEAA. */
    public void advertiseEddystone(byte... frame) {
        byte[] record = new byte[frame.length + 8];
        byte[] header = {3, 0x03, (byte) 0xAA, (byte) 0xFE, (byte) (frame.length + 3), 0x16, (byte) 0xAA, (byte) 0xFE};
        System.arraycopy(header, 0, record, 0, header.length);
        System.arraycopy(frame, 0, record, header.length, frame.length);
        deliver(record);
    }

    /** Parameter packet: number n with a 24-bit value. */
    public void advertiseParameter(int n, int value) {
        advertise((byte) 0x2F, (byte) n, (byte) value, (byte) (value >> 8), (byte) (value >> 16));
    }

    /** Its settings (parameters 0, 5, 6, 8), key byte and the access code's check bytes (11, 12, 16). */
    public void advertiseParameters() {
        advertiseParameter(0, mode);
        advertiseParameter(5, laps);
        advertiseParameter(6, penaltyQuarters);
        advertiseParameter(8, countdownTenths);
        advertiseParameter(11, keyByte);
        advertiseParameter(12, checkByte1(accessCode, keyByte));
        advertiseParameter(16, checkByte2(accessCode, keyByte));
    }

    public static int checkByte1(int code, int key) {
        return ((((code ^ key) * 0x1C4F) & 0xFF) ^ key) & 0xFF;
    }

    public static int checkByte2(int code, int key) {
        return (((((code ^ key) >> 8) * 0x1A6B) & 0xFF) ^ ~key) & 0xFF;
    }

    /**
     * A timing packet: flags, clock, start and split time (ms), run, split number, penalty in
     * tenths, beam quality; battery nibbles 4 (rx) and 3 (tx).
     */
    public static byte[] timing(int type, int flags, long clock, long start, long split, int run, int splitNumber, int penaltyTenths, int beamQuality) {
        byte[] t = new byte[20];
        t[0] = (byte) type;
        t[1] = (byte) flags;
        t[2] = 0x34;
        for (int i = 0; i < 4; i++) {
            t[3 + i] = (byte) (clock >> (8 * i));
            t[7 + i] = (byte) (start >> (8 * i));
            t[11 + i] = (byte) (split >> (8 * i));
        }
        t[15] = (byte) run;
        t[16] = (byte) splitNumber;
        t[17] = (byte) penaltyTenths;
        t[18] = (byte) (penaltyTenths >> 8);
        t[19] = (byte) beamQuality;
        return t;
    }

    private void deliver(byte[] record) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        if (refuseConnections) {
            mainHandler.post(() -> app.onConnectionStateChange(gatt, refusalStatus, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(DISCONNECT_CHAR, properties, permissions));
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND_CHAR, properties, permissions));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mainHandler.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mainHandler.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue().clone());
                mainHandler.post(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The read-back of command 0xE0 answers its bytes with 0xFF (accepted) in byte 2.
                byte[] answer = c.getValue().clone();
                if (answer.length == 4 && answer[3] == (byte) 0xE0) {
                    answer[2] = (byte) 0xFF;
                    accessCode = (answer[0] & 0xFF) | ((answer[1] & 0xFF) << 8);
                }
                c.setValue(answer);
                mainHandler.post(() -> app.onCharacteristicRead(g, c, status));
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
    }
}

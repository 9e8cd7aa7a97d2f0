/*
 * Keeps a low-latency Bluetooth LE scan running, sorts each advertisement by its manufacturer data
 * or its UID service data, and posts parsed packets to a single OnBeaconEventListener on the main
 * thread. The Send methods put commands into the static queue. When the service is idle and the
 * device at the head of the queue advertises, scanning stops and a GATT connection is opened. The
 * GATT callbacks then write the head item, poll it once it completes, and write the next item;
 * they disconnect when the queue runs out or a step fails. One Handler runs a watchdog: a 500 ms
 * heartbeat restarts the scan or resets the scanner when packets stop, a reset repeats every 15
 * minutes, and an abort message fires whenever a connection step passes its deadline. The queue,
 * the busy flag, the connection flags and mConnectionState are static and guarded by mStateLock,
 * which is also the object used for timed waits and for waiting on a disconnect.
 */
package net.altador.rangemastertimerv2;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class EddystoneScannerService extends Service {
	private static final String TAG = EddystoneScannerService.class.getSimpleName();
	/**
	 * Static, so one value is shared across instances. It holds one of the STATE_ values below,
	 * all zero or negative. It is written by connectToDevice, the GATT callbacks, close and
	 * disconnect.
	 */
	public static int mConnectionState;
	public final static int STATE_DISCONNECTING = -4;
	public final static int STATE_CLOSED = -5;
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTING = -1;
	public final static int STATE_CONNECTED = -2;
	public final static int STATE_CONNECTED_AND_READY = -3;
	/**
	 * Error codes are built by OR-ing a small code into this bit; for example ERROR_FILE_ERROR is
	 * 0x1000 | 2 = 0x1002. mError uses the same bit with a connection state.
	 */
	public final static int ERROR_MASK = 0x1000;
	/**
	 * Guards the scanner, the queue, the busy flag and the connection flags. It is also the
	 * wait/notify object for stopScanning, waitFor and waitUntilDisconnected, so a notifyAll on it
	 * ends those waits early.
	 */
	public static final Object mStateLock = new Object();
	/**
	 * FIFO of pending device commands. The head is the command in progress: processResult peeks at
	 * its address to choose which advertiser to connect to, and the GATT callbacks poll it once
	 * its write, or its read-back, completes.
	 */
	public static LinkedBlockingQueue<BtQueueItem> queue = new LinkedBlockingQueue<>();
	/**
	 * Set by connectToDevice and cleared by onStep on failure, by the abort handler and by
	 * onDestroy. While it is true, processResult starts no connection, the heartbeat skips its
	 * checks and a reset is postponed by 5 s.
	 */
	public static boolean mBtBusy = false;
	static boolean DEBUG = false;
	static int MTU_UNKNOWN = -1;
	/**
	 * These MESSAGE_ codes are compared with lastMessage by the blocking helpers near the end of
	 * the class; each helper resets lastMessage to -1 once its code is seen.
	 */
	static int MESSAGE_SERVICES_DISCOVERED = 1;
	static int MESSAGE_READ = 2;
	static int MESSAGE_WRITE = 3;
	static int MESSAGE_CHARACTERISTIC_CHANGED = 4;
	/**
	 * Deadline in ms armed right after service discovery is requested; if discovery has not
	 * answered by then, the abort handler disconnects.
	 */
	static int ABORT_BLE_CONNECTION_ms = 6000;
	public final static int ERROR_CONNECTION_STATE_MASK = 0x8000;
	/**
	 * OR-ed with a failed service-discovery status into mError; for example status 129 gives
	 * 0x4000 | 129 = 0x4081.
	 */
	public final static int ERROR_CONNECTION_MASK = 0x4000;
	public final static int ERROR_DEVICE_NOT_BONDED = ERROR_MASK | 14;
	public final static int ERROR_CRC_ERROR = ERROR_MASK | 13;
	public final static int ERROR_REMOTE_MASK = 0x2000;
	public final static int ERROR_REMOTE_TYPE_LEGACY = 1 << 8;
	public final static int ERROR_REMOTE_TYPE_SECURE = 1 << 9;
	public final static int ERROR_REMOTE_TYPE_SECURE_EXTENDED = 1 << 10;
	public final static int ERROR_REMOTE_TYPE_SECURE_BUTTONLESS = 1 << 11;
	public final static int ERROR_DEVICE_DISCONNECTED = ERROR_MASK | 0;
	public final static int ERROR_FILE_ERROR = ERROR_MASK | 2;
	public final static int ERROR_FILE_NOT_FOUND = ERROR_MASK | 1;
	public final static int ERROR_FILE_INVALID = ERROR_MASK | 3;
	public final static int ERROR_FILE_IO_EXCEPTION = ERROR_MASK | 4;
	public final static int ERROR_SERVICE_DISCOVERY_NOT_STARTED = ERROR_MASK | 5;
	public final static int ERROR_SERVICE_NOT_FOUND = ERROR_MASK | 6;
	public final static int ERROR_INVALID_RESPONSE = ERROR_MASK | 8;
	public final static int ERROR_FILE_TYPE_UNSUPPORTED = ERROR_MASK | 9;
	public final static int ERROR_BLUETOOTH_DISABLED = ERROR_MASK | 10;
	public final static int ERROR_INIT_PACKET_REQUIRED = ERROR_MASK | 11;
	public final static int ERROR_FILE_SIZE_INVALID = ERROR_MASK | 12;
	public final static int ERROR_TYPE_DFU_REMOTE = 3;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Service looked up by writeCharacteristic for every command. WriteValues sends the one-byte
	 * disconnect command to CHAR1 and every four-byte command to CHAR6.
	 */
	private final static UUID SIMPLEPROFILE_SERV_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final ParcelUuid DISCOVERY_UUID = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private final static UUID SIMPLEPROFILE_CHAR1_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private final static UUID SIMPLEPROFILE_CHAR2_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private final static UUID SIMPLEPROFILE_CHAR3_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private final static UUID SIMPLEPROFILE_CHAR4_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private final static UUID SIMPLEPROFILE_CHAR5_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	private final static UUID SIMPLEPROFILE_CHAR6_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	/**
	 * Manufacturer ID passed to getManufacturerSpecificData. Advertisements that carry data under
	 * this ID take the first branch of processResult; all others are checked for UID service data.
	 */
	private static final int AG_MFG = 0x22EF;
	/**
	 * Static connection flags shared with the GATT callbacks. connectToDevice refuses to start
	 * while either flag is true, and close and disconnect clear both.
	 */
	public static boolean tryingToConnect = false;
	public static boolean Connected = false;
	/**
	 * Counts connection attempts to the head device. At 5, processResult clears the whole queue
	 * instead of connecting; a successful connect or discovery sets it back to 0.
	 */
	public static int attempt = 0;
	//Service types
	private static final byte TYPE_UID = 0x00;
	private static final byte TYPE_URL = 0x10;
	private static final byte TYPE_TLM = 0x20;
	/**
	 * Values of the first byte of UID service data, which the switch in processResult uses to
	 * choose a handler. Several values share one handler.
	 */
	private static final byte TYPE_AGT_TIME = (byte) 0x80;
	private static final byte TYPE_AGT_TIME_RM501 = (byte) 0x90;
	private static final byte TYPE_AGT_TIME_RM501M = (byte) 0xB0;
	private static final byte TYPE_AGT_TIME_RM510M = (byte) 0xB1;
	private static final byte TYPE_AGT_TIME_RM510S = (byte) 0xB2;
	private static final byte TYPE_AGT_TIME_RM101 = (byte) 0x82;
	private static final byte TYPE_AGT_NAME = (byte) 0x81;
	private static boolean DEBUG_SCAN = false;
	//Service UUIDs
	private static final ParcelUuid UID_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
	private static final ParcelUuid RM500UID_SERVICE = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * Paired byte by byte with NAMESPACE_FILTER_MASK in a ScanFilter: a mask byte of 0xFF requires
	 * the data byte to match, and 0x00 ignores it. It is used only to build eddystoneFilter in
	 * startScanning.
	 */
	private static final byte[] NAMESPACE_FILTER = {
			(byte) 0x00, (byte) 0x00,
			(byte) 0xd8, (byte) 0x9b, (byte) 0xed, (byte) 0x6e, (byte) 0x13, (byte) 0x0e,
			(byte) 0xe5, (byte) 0xcf, (byte) 0x1b, (byte) 0xa1,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	private static final byte[] NAMESPACE_FILTER_MASK = {
			(byte) 0xFF, (byte) 0x00,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	/**
	 * With mask bytes 0xFF, 0xFF, only the first two data bytes are compared, and they must be
	 * 0x20 (TYPE_TLM) and 0x00.
	 */
	private static final byte[] TLM_FILTER = {
			(byte) 0x20, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	private static final byte[] TLM_FILTER_MASK = {
			(byte) 0xFF, (byte) 0xFF,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	/**
	 * Every byte of its mask is 0x00, so no byte of the service data is compared for this filter.
	 */
	private static final byte[] AGT_FILTER = {
			(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	private static final byte[] AGT_FILTER_MASK = {
			(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	private static final byte[] AGRM500_FILTER = {
			(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	private static final byte[] AGRM500_FILTER_MASK = {
			(byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	/**
	 * Fixed in the constructor. Nearly all logging in the class is gated on it, and so is the
	 * hidden cache refresh in refreshDeviceCache.
	 */
	public final boolean VDBG;
	//Used for BLE Processing
	Handler timeoutMsgHandler;
	/**
	 * Wall-clock ms of the last scan restart or reset. The heartbeat requires 1 s or 4 s since
	 * this time before it acts again.
	 */
	static double time_of_last_reset = System.currentTimeMillis();
	/**
	 * -1 means no message is pending; each blocking helper loops until this equals its MESSAGE_
	 * code.
	 */
	int lastMessage = -1;
	private BluetoothAdapter bluetoothAdapter;  // cached BluetoothAdapter
	private Activity mActivity;
	private BluetoothLeScanner mBluetoothLeScanner;
	public boolean isScanning = false;
	private OnBeaconEventListener mBeaconEventListener;
	private BluetoothGatt mBtGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	/**
	 * Last newState reported to onConnectionStateChange, in BluetoothProfile values, kept apart
	 * from the static mConnectionState.
	 */
	int connectionState = BluetoothProfile.STATE_DISCONNECTED;    /* Current BluetoothProfile connection state */
	/**
	 * Starts at 0, so the loop in setConnectionParameters waits only if this is later set to
	 * MTU_UNKNOWN (-1).
	 */
	public int mtu = 0;
	/**
	 * 0 means no error; any nonzero value ends the loop in waitUntilDisconnected.
	 */
	private int mError;
	/**
	 * Time in ms of the last accepted advertisement; the heartbeat measures scan silence from it.
	 */
	double timeofLastRx = 0;
	boolean isBeingDebugged = Debug.isDebuggerConnected();
	/**
	 * The what codes handled by timeoutMsgHandler; they are distinct from each other but share
	 * values with the MESSAGE_ codes, which are used for lastMessage instead.
	 */
	final int MSG_RESET_BLE = 1;
	final int MSG_ABORT_BLE_CONNECTION = 2;
	final int BLE_HEARTBEAT = 3;
	/**
	 * 15 * 60 * 1000 = 900,000 ms between scheduled resets.
	 */
	final int RESET_RATE = 15 * 60 * 1000;
	/**
	 * Replaced by resetBLE. A client that bound earlier keeps the old binder, whose getService
	 * still returns this service.
	 */
	private LocalBinder mBinder = new LocalBinder();
	/**
	 * This one instance is passed to startScan, stopScan and flushPendingScanResults, so the
	 * scanner matches them as the same scan.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		// Bound to the main looper, so every listener call posted here runs on the main thread,
		// whatever thread the scan callback arrives on.
		private Handler mCallbackHandler = new Handler(Looper.getMainLooper());

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			processResult(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			// stopScanning clears isScanning, so the following startScanning does not return early
			// and calls startScan again.
			if (VDBG) {
				Log.e(TAG, "Scan Error Code: " + errorCode);
			}
			stopScanning();
			startScanning();
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				processResult(result);
			}
		}

		// Runs on the scan callback thread while holding mStateLock. It may start a GATT
		// connection for the head of the queue, and it posts decoded packets to the listener; any
		// exception is logged only when VDBG is set and the result is dropped.
		private void processResult(ScanResult result) {
			synchronized (mStateLock) {
				try {
					final String deviceAddress = result.getDevice().getAddress();
					final int rssi = result.getRssi();
					final byte[] msgdata = result.getScanRecord().getManufacturerSpecificData(AG_MFG);
					if (msgdata != null && msgdata.length > 0) {
						// If the low nibble of the first byte is 15, at least 5 bytes are
						// required. For example a first byte of 0x2F with 3 bytes is skipped,
						// while 0x21 with 2 bytes is accepted.
						if ((msgdata[0] & 0xF) != 15 || msgdata.length >= 5) {
							if (!mBtBusy) { //Ensures that app is not busy at the moment so that all commands get processed.
								if(!queue.isEmpty()){
									// Only an advertisement from the head item's device can start
									// a connection; advertisements from other devices only age out
									// the head below.
									if (deviceAddress.equals(queue.peek().deviceAddress)) {
										if (VDBG) {
											Log.d(TAG, "Got RM500 packet ");
										}
										timeofLastRx = System.currentTimeMillis();
										// With attempt at 4 one more connection is tried; the next
										// advertisement with attempt at 5 drops every queued
										// command, for every device.
										if (EddystoneScannerService.attempt < 5) {
											BluetoothDevice mDevice = result.getDevice();
											// Scanning stops before connecting, and no further
											// attempt starts while one is in progress or a
											// connection is up.
											if (mDevice != null && !tryingToConnect && !Connected) {
												stopScanning();
												// connectToDevice returns false only when a
												// connection is already up or being made, so a
												// connectGatt that threw still counts as an attempt.
												if (connectToDevice(mDevice)) {
													EddystoneScannerService.attempt++;
												}
											}
										} else {
											queue.clear();
											EddystoneScannerService.attempt = 0;
											Log.e(TAG, "Too many retries ");
											Toast.makeText(EddystoneScannerService.this, "Connection Failure, Please Try Again", Toast.LENGTH_LONG).show(); //Notifies user if there was a Failure.
										}
									}else{
										// Ageing runs only when some other device's advertisement
										// arrives. For example, an item queued 31,000 ms ago is
										// polled here, and the next item becomes the head.
										BtQueueItem item = queue.peek();
										double time = System.currentTimeMillis() - item.time; //Get the current time
										if (time > 30 * 1000) { //If it takes the timer more than 30 seconds to connect, remove from queue.
											queue.poll();
										}
									}
								}
							}
							// services
							final int mserviceType = (msgdata[0] >> 5) & 0x07;
							// A zero second byte means no name is reported. Otherwise the name
							// defaults to RM-500, and four second-byte values choose the other
							// names.
							if ((mserviceType == 0 || mserviceType == 3) && msgdata[1] != 0) {
								mCallbackHandler.post(new Runnable() {
									public void run() {
										String name = "RM-500";
										if (msgdata[1] == (byte) 0x3C) {
											name = "RM-501";
										} else if (msgdata[1] == (byte) 0x3D) {
											name = "RM-510Start";
										} else if (msgdata[1] == (byte) 0x3E) {
											name = "RM-510Finish";
										} else if (msgdata[1] == (byte) 0x32) {
											name = "RM-501 Gen1";
										}
										// The main thread takes mStateLock again here, so this
										// waits while the scan thread or a GATT callback holds it.
										synchronized (mStateLock) {
											processAGT1NamePacket(deviceAddress, rssi, name);
										}
									}
								});
							}
							// Data packets reach the listener only while the queue is empty; while
							// commands are pending, only name packets and the connection logic run
							// for this kind of advertisement.
							if(queue.isEmpty()) {
								if (VDBG) {
									Log.d(TAG, "Got RM500 packet ");
								}
								mCallbackHandler.post(new Runnable() {
									public void run() {
										synchronized (mStateLock) {
											processAGRM500Packet(deviceAddress, msgdata, rssi);
											timeofLastRx = System.currentTimeMillis();
										}
									}
								});
							}
						}
					} else {
						// Also reached when the manufacturer data is present but empty. Service
						// data under UID_SERVICE is read, and data[0] selects the packet type.
						final byte[] data = result.getScanRecord().getServiceData(UID_SERVICE);
						synchronized (mStateLock) {
							if (data != null) {
								// The delay since the previous packet is formatted only for the
								// log line.
								double currentTime = System.currentTimeMillis();
								double packetDelay = currentTime - timeofLastRx;
								DecimalFormat df = new DecimalFormat("##0.000");
								String deltats = df.format(packetDelay);
								if (VDBG) {
									Log.d(TAG, "Got RM100 packet " + deltats);
								}
								// Updated for any UID service data, even for ignored or unknown
								// types, so such traffic also keeps the heartbeat from restarting
								// the scan.
								timeofLastRx = currentTime;
								switch (data[0]) {
									case TYPE_AGT_TIME: //RM-100
									case TYPE_AGT_TIME_RM101: //RM-101
										mCallbackHandler.post(new Runnable() {
											public void run() {
												processAGT1Packet(deviceAddress, data, rssi);
											}
										});
										break;
									case TYPE_AGT_TIME_RM501: //RM-501 old advertisement
									case TYPE_AGT_TIME_RM501M: //RM-501 with magnet advertisement
									case TYPE_AGT_TIME_RM510M: //RM-510 M advertisement (start sensor)
									case TYPE_AGT_TIME_RM510S: //RM-510 S advertisement (finish sensor)
										mCallbackHandler.post(new Runnable() {
											public void run() {
												processAGT501Packet(deviceAddress, data, rssi);
												timeofLastRx = System.currentTimeMillis();
											}
										});
										break;
									case TYPE_TLM://RM-500 telemetry
										// Battery and temperature are decoded on the scan thread
										// before posting, so the Runnable captures only the two
										// floats.
										final float battery = SampleBeacon.getTlmBattery(data);
										final float temp = SampleBeacon.getTlmTemperature(data);
										mCallbackHandler.post(new Runnable() {
											public void run() {
												processTlmPacket(deviceAddress, battery, temp);
											}
										});
										break;
									// These types are dropped, but they still refreshed
									// timeofLastRx above.
									case TYPE_UID://UID service data
									case TYPE_URL://RM-500 URL msg
										break;
									case TYPE_AGT_NAME://Name msg
										final String beaconname = SampleBeacon.getAGT1Name(data);
										mCallbackHandler.post(new Runnable() {
											public void run() {
												processAGT1NamePacket(deviceAddress, rssi, beaconname);
												timeofLastRx = System.currentTimeMillis();
											}
										});
										break;
									default: //Gives Warning if invalid scan reslt
										if (VDBG) {
											Log.w(TAG, "Invalid Eddystone scan result.");
										}
										break;
								}
							}
						}
					}
				} catch (Exception e) {
					if(VDBG){
						Log.w(TAG, e.toString());
					}
				}
			}
		}
	};
	/**
	 * Every callback method is synchronized on this callback object, and the waits inside them are
	 * on that object. A wait nested inside synchronized (mStateLock) keeps mStateLock held for its
	 * whole length.
	 */
	private BluetoothGattCallback mBtGattCallback = new BluetoothGattCallback() {
		@Override
		public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if (gatt == null) {
				return;
			}
			if (VDBG) {
				Log.w(TAG, "onConnectionStateChange: status=" + status + " newState=" + newState);
			}
			connectionState = newState;
			boolean doNextStep = false;
			// Every state change cancels the pending abort, and the branches below schedule a
			// fresh one where needed.
			timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
			synchronized (mStateLock) {
				// On a successful connect the attempt count resets, a bonded device is given 1600
				// ms first, and service discovery is requested with a 6000 ms abort armed behind
				// it.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						EddystoneScannerService.attempt = 0;
						mConnectionState = STATE_CONNECTED;
						if (gatt != null) {
							mError = 0;
							int bondstate = gatt.getDevice().getBondState();
							if (bondstate == BluetoothDevice.BOND_BONDED) {
								if (VDBG) {
									Log.d(TAG, "Waiting 1600 ms for a possible Service Changed indication...");
								}
								waitFor(1600);
							}
							// If discovery cannot be started this is false, so onStep disconnects
							// straight away.
							doNextStep = gatt.discoverServices();
							timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, ABORT_BLE_CONNECTION_ms);
							if (VDBG) {
								Log.d(TAG, "calling discoverServices");
							}
						} else {
							mError = ERROR_MASK | newState;
							if (VDBG) {
								Log.d(TAG, "onConnectionStateChange: mGatt= null !");
							}
							timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 300);
						}
					}
				} else { //Connection error
					// For example a failed event with newState 0 (disconnected) stores 0x1000 | 0
					// = 0x1000.
					mError = ERROR_MASK | newState;
				}
				onStep(gatt, doNextStep);
				switch (newState) {
					// Clears both flags and sets mConnectionState to disconnected before
					// notifyAll, because waitUntilDisconnected checks that value when it wakes.
					case BluetoothProfile.STATE_DISCONNECTED:
						Connected = false;
						tryingToConnect = false;
						int prevmConnectionState = mConnectionState;
						mConnectionState = STATE_DISCONNECTED;
						// wakes disconnect() waiting in waitUntilDisconnected
						mStateLock.notifyAll();
						if (VDBG) {
							Log.w(TAG, "Disconected! ");
						}
						if (gatt != null) {
							try {
								// Pauses up to 100 ms on the callback object's monitor.
								// Thread.interrupted then clears any interrupt so it does not
								// reach the later waits.
								wait(100);
							} catch (InterruptedException e) {
								if (VDBG) {
									Log.e(TAG, "Exception: " + e.toString());
								}
							}
							Thread.interrupted();
							if (VDBG) {
								Log.w(TAG, "Closing GATT status STATE_DISCONNECTED!");
							}
							// close() restarts scanning and arms an abort at 13 ms. The abort
							// armed next at 30 ms is removed when the 13 ms one runs, because the
							// abort handler first removes all pending aborts.
							refreshDeviceCache(gatt, true);
							close(gatt);
						} else {
							if (VDBG) {
								Log.d(TAG, "Disconected with gatt == null "); //Failure on connecting to device
							}
						}
						timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 30);
						break;
					case BluetoothProfile.STATE_CONNECTING:
						if (VDBG) {
							Log.d(TAG, "STATE_CONNECTING! ");
						}
						break;
					case BluetoothProfile.STATE_DISCONNECTING:
						if (VDBG) {
							Log.d(TAG, "STATE_DISCONNECTING! ");
						}
						break;
					case BluetoothProfile.STATE_CONNECTED:
						//Just connected, not ready yet
						// The user won't know we are connected until onServicesDiscovered() is called.
						break;
					default:
				}
				// A second switch, on the status alone, so a failure status can close the GATT
				// whatever newState was reported.
				switch (status) {
					case BluetoothGatt.GATT_SUCCESS:
						if (VDBG) {
							Log.d(TAG, "status GATT_SUCCESS! ");
						}
						break;
					case BluetoothGatt.GATT_READ_NOT_PERMITTED:
						if (VDBG) {
							Log.d(TAG, "status GATT_READ_NOT_PERMITTED! ");
						}
						timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 30);
						break;
					case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
						if (VDBG) {
							Log.d(TAG, "status GATT_WRITE_NOT_PERMITTED! ");
						}
						break;
					case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
						if (VDBG) {
							Log.d(TAG, "status GATT_INSUFFICIENT_AUTHENTICATION! ");
						}
						break;
					case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
						if (VDBG) {
							Log.d(TAG, "status GATT_REQUEST_NOT_SUPPORTED! ");
						}
						break;
					case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
						if (VDBG) {
							Log.d(TAG, "status GATT_INSUFFICIENT_ENCRYPTION! ");
						}
						break;
					case BluetoothGatt.GATT_INVALID_OFFSET:
						if (VDBG) {
							Log.d(TAG, "status GATT_INVALID_OFFSET! ");
						}
						break;
					case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
						if (VDBG) {
							Log.d(TAG, "status GATT_INVALID_ATTRIBUTE_LENGTH! ");
						}
						break;
					case BluetoothGatt.GATT_CONNECTION_CONGESTED:
						if (VDBG) {
							Log.d(TAG, "status GATT_CONNECTION_CONGESTED! ");
						}
						break;
					// On GATT_FAILURE the GATT is closed after a 600 ms pause, and the abort at
					// 300 ms then restarts scanning.
					case BluetoothGatt.GATT_FAILURE:
						if (VDBG) {
							Log.d(TAG, "status GATT_FAILURE! ");
						}
						if (gatt != null) {
							try {
								wait(600);
							} catch (InterruptedException e) {
								if (VDBG) {
									Log.d(TAG, "Exception: " + e.toString());
								}
							}
							Thread.interrupted();
							if (VDBG) {
								Log.d(TAG, "Closing GATT status GATT_FAILURE!");
							}
							close(gatt);
						}
						timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 300);
						break;
					// For any other status the GATT is closed after 600 ms. Status 8 alone
					// reconnects to the same device while attempt is under 5; close() has cleared
					// tryingToConnect, so connectToDevice accepts the call unless Connected is
					// set.
					default:
						if (VDBG) {
							Log.w(TAG, "status UNKNOWN! " + status);
						}
						if (gatt != null) {
							try {
								wait(600);
							} catch (InterruptedException e) {
								if (VDBG) {
									Log.d(TAG, "Exception: " + e.toString());
								}
							}
							Thread.interrupted();
							if (VDBG) {
								Log.d(TAG, "Closing GATT status UNKNOWN!");
							}
							close(gatt);
							if (status == 8) {
								if (EddystoneScannerService.attempt < 5) {
									BluetoothDevice mDevice = gatt.getDevice();
									if (connectToDevice(mDevice)) { //Connects to the specified device
										EddystoneScannerService.attempt++;
									}
								}
							}
						}else{
							timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 150);
						}
						break;
				}
			}
		}

		@Override
		public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (gatt == null) {
				return;
			}
			if (VDBG) {
				Log.w(TAG, "onServicesDiscovered");
			}
			if (VDBG) {
				Log.w(TAG, "Number of Services: " + gatt.getServices().size());
			}
			boolean success = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				tryingToConnect = false;
				Connected = true;
				EddystoneScannerService.attempt = 0;

				mConnectionState = STATE_CONNECTED_AND_READY;
			} else {
				if (VDBG) {
					Log.e(TAG, "Service discovery error: " + status);
				}
				mError = status | ERROR_CONNECTION_MASK;
			}
			if (gatt.getServices().size() > 0) {
				timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
				timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 5000);
				// WriteValues replaces the 5000 ms abort with its own 3000 ms one before writing.
				success = WriteValues(gatt);//Does all necessary actions once discovered, writes all the commands and values to the service if possible
			}
			onStep(gatt, success);
		}

		@Override
		public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (gatt == null) {
				return;
			}
			if (VDBG) {
				Log.d(TAG, "onCharacteristicRead: " + characteristic.getUuid() + " -> [" + HexStrings.toHexString(characteristic.getValue()) + "] (status: " + status + ")");
			}
			timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
			BtQueueItem item = queue.poll();
			byte[] value = characteristic.getValue();
			if (item.opcode == value[3] && item.opcode == (byte) 0xE0) {
				if (value[2] == (byte) 0xFF) {
					savePsw(item.deviceAddress, item.userPSW);
					MainActivity.currentTimer.ErrorMessage = "Access Code Changed";
				} else {
					MainActivity.currentTimer.ErrorMessage = "Access Code NOT Changed";
				}
			}
			// Writes the next queued command. With an empty queue it passes false, so onStep
			// disconnects.
			final boolean isSuccess = queue.isEmpty() ? false : WriteValues(gatt);
			onStep(gatt, isSuccess);
		}

		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (gatt == null) {
				return;
			}
			if (VDBG) {
				Log.d(TAG, "onCharacteristicWrite: " + characteristic.getUuid());
			}
			timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
			boolean success = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (VDBG) {
					Log.w(TAG, "Wrote Characteristic " + queue.peek().opcode);
				}
				BtQueueItem item = queue.peek();
				if (item != null){
					if (item.readback) { //Reads the value back to confirm the write
						// The read gets a 2000 ms deadline; onCharacteristicRead polls the item
						// when the value arrives.
						success = mBtGatt.readCharacteristic(characteristic);
						timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 2000);
					} else {
						queue.poll();
						if(!queue.isEmpty()){
							success = WriteValues(gatt);
						}
					}
				}
			}
			onStep(gatt, success);
		}

		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (gatt == null) {
				return;
			}
			if (VDBG) {
				Log.d(TAG, "onCharacteristicChanged: " + characteristic.getUuid());
			}
			// Wakes any thread waiting on this callback object's monitor; nothing else is done
			// with the changed value.
			notifyAll();
		}

		@Override
		public synchronized void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			if (gatt == null) {
				return;
			}
		}

		// Does nothing on success. On failure it cancels the pending abort, disconnects the GATT,
		// clears the busy flag and arms an abort in 300 ms, so scanning resumes through the abort
		// handler.
		private synchronized void onStep(BluetoothGatt gatt, boolean success) {
			if (gatt == null) {
				return;
			}

			if (!success) {
				if (VDBG) {
					Log.d(TAG, "OnStep=false");
				}
				timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
				synchronized (mStateLock) {
					if (gatt != null) {
						refreshDeviceCache(gatt, true);
						gatt.disconnect();
						mBtBusy = false;
						timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 300);
					}else{
						timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 10);
					}
				}
			}
		}
	};

	/**
	 * isBeingDebugged is a field initializer, so it is already set when this body runs; VDBG stays
	 * fixed for the life of the instance.
	 */
	public EddystoneScannerService() {
		VDBG = (DEBUG || isBeingDebugged);
	}

	@Override
	public void onCreate() {
		super.onCreate();


		// The no-argument Handler binds to the looper of the thread running onCreate, which for a
		// service is the main thread. It must exist before startScanning, which posts to it on
		// failure.
		timeoutMsgHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					// Checked every 500 ms while not busy. After 12 s of silence with the last
					// reset 5 s ago, a full reset is posted in 5 ms. After 4 s of silence with the
					// last reset 2 s ago, only the scan is restarted.
					case BLE_HEARTBEAT:
						if (!mBtBusy) {
							synchronized (mStateLock) {
								double t = System.currentTimeMillis();
								double dt = t - timeofLastRx;
								if (dt > 10000) { //If no packets recently
									double lastResetdt = t - time_of_last_reset;
									if (lastResetdt > 4000) {
										timeoutMsgHandler.sendEmptyMessageDelayed(MSG_RESET_BLE, 5);
										if (VDBG) {
											Log.e(TAG, "RESET_BLE.");
										}
										time_of_last_reset = t;
									}
								}
								else if(dt > 3000){ //If it has been 3 seconds since last packet. Scan is broken
									double lastResetdt = t - time_of_last_reset;
									if (lastResetdt > 1000) {
										// Clearing the flag makes startScanning call startScan
										// again without stopping the old scan first.
										isScanning = false;
										startScanning();
										if (VDBG) {
											Log.e(TAG, "Scan Restarted.");
										}
										time_of_last_reset = t;
									}
								}
							}
						}
						// Rescheduled on every pass, busy or not, so the heartbeat runs until
						// onDestroy removes it.
						timeoutMsgHandler.sendEmptyMessageDelayed(BLE_HEARTBEAT, 500);
						break;
					case MSG_RESET_BLE:
						synchronized (mStateLock) {
							// A reset while busy is retried every 5 s until the connection work
							// ends; a completed reset schedules the next one RESET_RATE later.
							if (!mBtBusy) {
								resetBLE();
								startScanning();
								timeoutMsgHandler.sendEmptyMessageDelayed(MSG_RESET_BLE, RESET_RATE);
							}
							else
							{	// We are busy, restart watchdog timer
								timeoutMsgHandler.sendEmptyMessageDelayed(MSG_RESET_BLE, 5000);
							}
						}
						break;
					// Handles every connection deadline. With no GATT object it restarts scanning.
					// While busy it disconnects, and if no GATT device is still connected it also
					// drops the GATT object and rearms in 100 ms. When idle it restarts the scan.
					case MSG_ABORT_BLE_CONNECTION:
						synchronized (mStateLock) {
							timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
							if (VDBG) {
								Log.w(TAG, "BLE Discovery timeout.");
							}
							mBluetoothLeScanner.flushPendingScanResults(mScanCallback);
							if (mBtGatt == null) {
								if (VDBG) {
									Log.w(TAG, "BLE Discovery timeout. mBtGatt == null, start scanning");
								}
								mBtBusy = false;
								if (isScanning) {
									stopScanning();
								}
								startScanning();
							} else if (mBtBusy) {

								stopScanning();

								try {
									BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
									// getConnectedDevices for the GATT profile tells whether the
									// link is still up; only then is the GATT object kept after
									// disconnecting.
									if ((mBtGatt != null) && (mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0)) { //Ensures that it is connected still and control remains
										if (VDBG) {
											Log.w(TAG, "BLE Discovery timeout. disconnect");
										}
										refreshDeviceCache(mBtGatt, true);
										mBtGatt.disconnect();
										mBtBusy = false;
									} else { //If somehow lost connection, goes about to restart everything
										if (VDBG) {
											Log.w(TAG, "BLE Discovery timeout. no devices connected");
										}
										refreshDeviceCache(mBtGatt, true);
										mBtGatt.disconnect();
										// With the GATT object dropped, the abort rearmed in 100
										// ms takes the first branch and restarts scanning.
										mBtGatt = null;
										mBtBusy = false;
										timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
										timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 100);
									}
								} catch (Exception e) { //Occurs when connection has been lost
									if(VDBG){
										Log.w(TAG, "BLE Discovery timeout Exception: " + e.toString());
									}
									mBtGatt = null;
									timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
									timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 100);
								} finally {
									// Runs on every busy path. startScanning returns early only
									// while a GATT object exists and the busy flag is still set.
									startScanning();
								}
							} else {
								if (VDBG) {
									Log.w(TAG, "BLE Discovery timeout. not busy, start scanning");
								}
								if (isScanning) {
									stopScanning();
								}
								startScanning();
							}
						}
						break;
				}
			}
		};

		// Scanning starts as soon as the service is created; the first reset comes after
		// RESET_RATE and the first heartbeat after 1 s.
		BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = btManager.getAdapter();
		mBluetoothLeScanner = btManager.getAdapter().getBluetoothLeScanner();
		mConnectionState = STATE_DISCONNECTED;
		Connected = false;
		tryingToConnect = false;
		attempt = 0;
		startScanning();
		timeoutMsgHandler.sendEmptyMessageDelayed(MSG_RESET_BLE, RESET_RATE);
		timeoutMsgHandler.sendEmptyMessageDelayed(BLE_HEARTBEAT, 1000);
	}

	//Ensures that when the System leaves the app, all resources are given up and that the connections are closed.
	@Override
	public void onDestroy() {
		// The busy flag is cleared first, so stopScanning and disconnect proceed. Pending handler
		// work is removed last, because close and the scan paths can post more of it.
		mBtBusy = false;
		stopScanning();
		if(mBtGatt != null) {
			if(mConnectionState != STATE_DISCONNECTED) {
				disconnect(mBtGatt);
			}
			refreshDeviceCache(mBtGatt, true);
			mBtGatt.close();
		}
		mBtGatt = null;
		// the heartbeat and the periodic reset reschedule themselves: they end with the service
		timeoutMsgHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	//Kills current scanner, and restarts it. Helps to prevents unexpected failures
	public void resetBLE() {
		synchronized (mStateLock) {
			if (VDBG) {
				Log.d(TAG, "Resetting BLE …");
			}
			stopScanning();
			// With Bluetooth off there is no scanner, or the old one refuses: startScanning then
			// fails and schedules another reset.
			if ((mBluetoothLeScanner != null) && bluetoothAdapter.isEnabled()) {
				mBluetoothLeScanner.flushPendingScanResults(mScanCallback);
			}
			mBluetoothLeScanner = null;
			mBinder = new LocalBinder();
			BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothLeScanner = btManager.getAdapter().getBluetoothLeScanner();
		}
		startScanning();
	}

	/**
	 * Only one listener is held, and a new call replaces it. With null, packets are still parsed,
	 * but each process method drops them.
	 */
	public void setBeaconEventListener(OnBeaconEventListener beaconEventListener) {
		this.mBeaconEventListener = beaconEventListener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns without scanning while a GATT object exists and the service is busy, or while a scan
	 * is already running. Otherwise it starts a low-latency scan with the same callback every
	 * time.
	 */
	void startScanning() { //Called to line up a scan attempt
		synchronized (mStateLock) {
			if ((mBtGatt != null) && (mBtBusy)) {
				// have a device, and busy
				return;
			}
			if(isScanning){
				//Already scanning
				return;
			}
		}

		synchronized (mStateLock) {
			// Filters are built but not applied; the scan runs with an empty filter list
			ScanFilter eddystoneFilter = new ScanFilter.Builder().setServiceUuid(UID_SERVICE)
					.setServiceData(UID_SERVICE, NAMESPACE_FILTER, NAMESPACE_FILTER_MASK)
					.build();

			ScanFilter tlmFilter = new ScanFilter.Builder().setServiceUuid(UID_SERVICE)
					.setServiceData(UID_SERVICE, TLM_FILTER, TLM_FILTER_MASK)
					.build();

			ScanFilter agtFilter = new ScanFilter.Builder().setServiceUuid(UID_SERVICE)
					.setServiceData(UID_SERVICE, AGT_FILTER, AGT_FILTER_MASK)
					.build();

			ScanFilter rm500Filter = new ScanFilter.Builder().setManufacturerData(AG_MFG, new byte[0])
					.build();

			List<ScanFilter> filters = new ArrayList<ScanFilter>();

			ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			try {
				// The flag is cleared first so a throwing startScan leaves it false; a reset is
				// then scheduled after 100 ms, in place of any pending one.
				isScanning = false;
				mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
				isScanning = true;
				if (VDBG) {
					Log.w(TAG, "Scanning started…");
				}
			} catch (Exception e) {
				if (VDBG) {
					Log.e(TAG, e.toString());
				}
				timeoutMsgHandler.removeMessages(MSG_RESET_BLE);
				timeoutMsgHandler.sendEmptyMessageDelayed(MSG_RESET_BLE, 100);
			}
		}
	}

	/**
	 * Waits up to 500 ms on mStateLock, releasing it during the wait; a notifyAll on mStateLock,
	 * such as the one sent on disconnect, ends the wait sooner. isScanning is cleared even when no
	 * scan was running.
	 */
	private void stopScanning() {
		synchronized (mStateLock) {
			if (isScanning) {
				mBluetoothLeScanner.stopScan(mScanCallback);
				if (VDBG) {
					Log.w(TAG, "Scanning stopped…");
				}
				try {
					mStateLock.wait(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isScanning = false;
		}
	}

	/**
	 * The process methods forward a parsed packet to the listener when one is set. They are called
	 * only from Runnables posted to mCallbackHandler.
	 */
	private void processTlmPacket(String deviceAddress, float batt, float temp) {
		if (mBeaconEventListener != null) {
			mBeaconEventListener.onBeaconTelemetry(deviceAddress, batt, temp);
		}
	}

	private void processAGT1Packet(String deviceAddress, byte[] data, int rssi) {
		if (mBeaconEventListener != null) {
			mBeaconEventListener.onBeaconRM100(deviceAddress, data, rssi);
		}
	}

	private void processAGT501Packet(String deviceAddress, byte[] data, int rssi) {
		if (mBeaconEventListener != null) {
			mBeaconEventListener.onBeaconAGT501(deviceAddress, data, rssi);
		}
	}

	private void processAGT1NamePacket(String deviceAddress, int rssi, String name) {
		if (mBeaconEventListener != null) {
			mBeaconEventListener.onBeaconAGName110(deviceAddress, rssi, name);
		}
	}

	private void processAGRM500Packet(String deviceAddress, byte[] data, int rssi) {
		if (mBeaconEventListener != null) {
			mBeaconEventListener.onBeaconAGRM500(deviceAddress, data, rssi);
		}
	}

	//This is what is called when a timer device was discovered while scanning
	private synchronized boolean connectToDevice(BluetoothDevice device) {
		if (Connected || tryingToConnect) {
			return false;
		}
		try {
			mConnectionState = STATE_CONNECTING;
			tryingToConnect = true;
			if (VDBG) {
				Log.w(TAG, "connectingToDevice");
			}
			try {
				// autoConnect is false and the transport is LE, so a single direct connection
				// attempt is made.
				mBtGatt = device.connectGatt(getApplicationContext(), false, mBtGattCallback, BluetoothDevice.TRANSPORT_LE);
			} catch (Exception e) {
				if (VDBG) {
					Log.w(TAG, e.toString());
				}
				mBtGatt.disconnect();
				mBtGatt.close();
				mBtBusy = false;
			}
			timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
			timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 8000);
			mBtBusy = true; //Sets busy flag so that any other connections cannot occur
			refreshDeviceCache(mBtGatt, true);
			try {
				wait(10);
				if (VDBG) {
					Log.w(TAG, "mConnectionState=" + mConnectionState);
				}
			} catch (InterruptedException e) {
				if (VDBG) {
					Log.d(TAG, "Sleeping interrupted", e);
				}
			}
		} catch (Exception e) {
			if (VDBG) {
				Log.e(TAG, "connectToDevice Exception: " + e.toString());
			}
			timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
			timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 300);
		}
		return true;
	}

	//Controls and issues all the commands to the timer device
	private boolean WriteValues(BluetoothGatt gatt) {
		synchronized (mStateLock) {
			boolean success = false;
			timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
			timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 3000);
			if (VDBG) {
				Log.w(TAG, "WriteValues");
			}
			if (gatt == null) {
				if (VDBG) {
					Log.e(TAG, "lost connection");
				}
			} else {
				BtQueueItem item = queue.peek();
				if(item != null){
					if (gatt.getDevice().getAddress().equals(item.deviceAddress)) {
						byte mPsw1, mPsw2, mData1, mData2;
						// Sends the low data byte to CHAR1; SendDisconnectCMD uses data 0xAA, so
						// the single byte 0xAA is written.
						if (item.opcode == (byte) 0x00) {//Disconnect
							byte mDisConnect = (byte) (item.data & 0xFF);
							success = writeCharacteristic(gatt, SIMPLEPROFILE_SERV_UUID, SIMPLEPROFILE_CHAR1_UUID, new byte[]{mDisConnect});
						} else if ((item.opcode >= 0x10) && (item.opcode < 0xE0)) {
							// The password goes out low byte first: PSW 0x1234 becomes 0x34, 0x12.
							mPsw1 = (byte) (item.userPSW & 0xFF);
							mPsw2 = (byte) ((item.userPSW >> 8) & 0xFF);
							if ((item.opcode & 0x0F) != 0) {
								item.data &= 0xFF;  //Sub-opcodes only carry the low data byte
							}
							// For timer type data 0x42 with opcode 0x30, the bytes are 0x42 and
							// 0x00 | 0x30 = 0x30. For data 0x0123 with opcode 0x50, they are 0x23
							// and 0x01 | 0x50 = 0x51. An opcode with a nonzero low nibble, such as
							// 0x41, always gets 0 in the upper data nibble.
							mData1 = (byte) (item.data & 0xFF);
							mData2 = (byte) ((item.data >> 8) & 0x0F);
							mData2 |= (byte) (item.opcode & 0xFF);// The upper data nibble is packed into the opcode byte
							success = writeCharacteristic(gatt, SIMPLEPROFILE_SERV_UUID, SIMPLEPROFILE_CHAR6_UUID, new byte[]{mPsw1, mPsw2, mData1, mData2});
						} else if (item.opcode == (byte) 0xF0) {//Send Magic Code
							byte mMagicCode;
							if (item.data == 1) {
								mMagicCode = (byte) 0xFE;
								mPsw1 = (byte) 0xFA;
								mPsw2 = (byte) 0xCA;
								mData1 = item.opcode;
								success = writeCharacteristic(gatt, SIMPLEPROFILE_SERV_UUID, SIMPLEPROFILE_CHAR6_UUID, new byte[]{mMagicCode, mPsw1, mPsw2, mData1});
							} else {
								mMagicCode = 0;
								mPsw1 = 0;
								mPsw2 = 0;
								mData1 = item.opcode;
								success = writeCharacteristic(gatt, SIMPLEPROFILE_SERV_UUID, SIMPLEPROFILE_CHAR6_UUID, new byte[]{mMagicCode, mPsw1, mPsw2, mData1});
							}
						} else if (item.opcode == (byte) 0xE0) {//Set Password
							mPsw1 = (byte) (item.data & 0xFF);
							mPsw2 = (byte) ((item.data >> 8) & 0xFF);
							mData1 = (byte) 0;
							mData2 = item.opcode;
							success = writeCharacteristic(gatt, SIMPLEPROFILE_SERV_UUID, SIMPLEPROFILE_CHAR6_UUID, new byte[]{mPsw1, mPsw2, mData1, mData2});
						}
					}
				}
			}
			return success;
		}
	}

	/**
	 * Does nothing unless VDBG is true. The refresh method is found and called by reflection, and
	 * any failure is only logged.
	 */
	protected void refreshDeviceCache(BluetoothGatt gatt, boolean shouldRefresh) {
		if (gatt == null) {
			return;
		}
		if ((shouldRefresh || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) && VDBG) {
			Log.d(TAG, "gatt.refresh() (hidden)");
			try {
				Method refresh = gatt.getClass().getMethod("refresh");
				boolean refreshed = (Boolean) refresh.invoke(gatt);
				Log.d(TAG, "Refreshing result: " + refreshed);
			} catch (Exception e) {
				Log.d(TAG, "An exception occurred while refreshing device", e);
			}
		}
	}

	/**
	 * Requests high connection priority, then waits on this service's monitor while mtu equals
	 * MTU_UNKNOWN (-1); with mtu at its initial 0 it returns at once.
	 */
	private synchronized void setConnectionParameters() throws InterruptedException {
		if (VDBG) {
			Log.d(TAG, "setConnectionParameters: [CMD]");
		}
		mBtGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		while (mtu == MTU_UNKNOWN) {
			wait();
		}
		if (VDBG) {
			Log.d(TAG, "setConnectionParameters: [DONE]");
		}
	}

	//Used to find what services the timer device contains
	private synchronized void discoverServices() throws InterruptedException {
		if (VDBG) {
			Log.w(TAG, "discoverServices: [CMD]");
		}
		if (mBtGatt == null) return;
		while (lastMessage != MESSAGE_SERVICES_DISCOVERED) {
			// Refresh the cache and retry discovery until it completes
			refreshDeviceCache(mBtGatt, true);
			mBtGatt.discoverServices();
			wait(1000);
		}
		if (VDBG) {
			Log.w(TAG, "discoverServices: [DONE] ");
			for (BluetoothGattService service : mBtGatt.getServices()) {
				Log.d(TAG, "discoverServices: found " + service.getUuid());
				for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
					Log.d(TAG, "--> characteristic: " + ch.getUuid() + ":" + String.format("%x", ch.getInstanceId()));
				}
			}
		}
		lastMessage = -1;
	}

	/**
	 * Waits on this service's monitor until lastMessage equals MESSAGE_CHARACTERISTIC_CHANGED,
	 * then sets it back to -1.
	 */
	private synchronized void waitUntilCharacteristicChanged() throws InterruptedException {
		if (VDBG) {
			Log.d(TAG, "waitUntilCharacteristicChanged: [CMD]");
		}
		while (lastMessage != MESSAGE_CHARACTERISTIC_CHANGED) {
			wait();
		}
		if (VDBG) {
			Log.d(TAG, "waitUntilCharacteristicChanged: [DONE]");
		}
		lastMessage = -1;
	}

	/**
	 * Throws GattException when the read cannot be started; otherwise it waits until lastMessage
	 * equals MESSAGE_READ.
	 */
	private synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) throws InterruptedException, GattException {
		if (VDBG) {
			Log.d(TAG, "readCharacteristic: [CMD]");
		}
		if (!mBtGatt.readCharacteristic(characteristic))
			throw new GattException("Could not read characteristic.");
		while (lastMessage != MESSAGE_READ) {
			wait();
		}
		if (VDBG) {
			Log.d(TAG, "readCharacteristic: [DONE] " + HexStrings.toHexString(characteristic.getValue()));
		}
		lastMessage = -1;
	}

	/**
	 * Sets the value and starts the write, then waits until lastMessage equals MESSAGE_WRITE. The
	 * logged value is the one held before setValue.
	 */
	private synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) throws InterruptedException {
		if (VDBG) {
			Log.d(TAG, "writeCharacteristic: [CMD] " + HexStrings.toHexString(characteristic.getValue()));
		}
		characteristic.setValue(data);
		mBtGatt.writeCharacteristic(characteristic);
		while (lastMessage != MESSAGE_WRITE) {
			wait();
		}
		if (VDBG) {
			Log.d(TAG, "writeCharacteristic: [DONE]");
		}
		lastMessage = -1;
	}

	/**
	 * Returns true only when the service and the characteristic exist and the stack accepts the
	 * write; the outcome arrives later in onCharacteristicWrite.
	 */
	protected boolean writeCharacteristic(final BluetoothGatt gatt, final UUID servUuid, final UUID charUuid, final byte[] values) {
		if (gatt == null) {
			return false;
		}
		boolean success = false;
		try {
			final BluetoothGattService service = gatt.getService(servUuid);
			if (service == null) {
				if (VDBG) {
					Log.d(TAG, "Service not found: " + servUuid);
				}
				return false;
			}

			BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
			if (characteristic == null) {
				if (VDBG) {
					Log.d(TAG, "Characteristic not found: " + charUuid);
				}
				return false;
			}
			characteristic.setValue(values);
			success = gatt.writeCharacteristic(characteristic);
		} catch (Exception e) {
			Log.d(TAG, "Exc " + e.toString());
		}
		return success;
	}

	/**
	 * Skips the add when a reset (opcode 0x10) is already queued for the same address; items for
	 * other devices do not block it.
	 */
	public void SendResetCMD(final String Address, final int PSW) {
		for (BtQueueItem item : queue) { //Goes through list of items
			if (item.deviceAddress.equals(Address)) { //Searches for the device that needs to be processed
				if (item.opcode == 0x10) {
					return;
				}
			}
		}
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0x10;
		item.data = 0x00;
		item.readback = false;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	/**
	 * Sends no password; WriteValues writes the low data byte, 0xAA, to CHAR1.
	 */
	public void SendDisconnectCMD(final String Address) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0;
		item.data = 0x000000AA;
		item.readback = false;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	/**
	 * Unlike SendEnableCMD it does no duplicate check, so repeated calls queue repeated resume
	 * commands with data 1.
	 */
	public void SendResumeCMD(final String Address, final int PSW) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0x11;
		item.data = 0x01;
		item.readback = false;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	/**
	 * The duplicate check matches any opcode 0x11 for the address, including a queued resume. Data
	 * 3 enables and 2 disables.
	 */
	public void SendEnableCMD(final String Address, final int PSW, boolean Enable) {
		for (BtQueueItem item : queue) { //Goes through list of items
			if (item.deviceAddress.equals(Address)) { //Searches for the device that needs to be processed
				if (item.opcode == 0x11) {
					return;
				}
			}
		}
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0x11;
		if (Enable) {
			item.data = 0x03;
		} else {
			item.data = 0x02;
		}
		item.readback = false;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	public void SendMagicCode(final String Address, final boolean mEnable) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = (byte) 0xF0;
		if (mEnable) {
			item.data = 0x01;
		} else {
			item.data = 0x00;
		}
		item.readback = false;
		item.userPSW = 0;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	/**
	 * data carries the new password that is written; userPSW holds the same value, which
	 * onCharacteristicRead saves once the device confirms.
	 */
	public void SendSetUserPSW(final String Address, final int PSW) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = (byte) 0xE0;
		item.data = PSW;
		item.readback = true;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	public void SendpenaltySecondsCMD(final String Address, final int PSW, final int mPenaltySeconds) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0x70;
		// Sent in units of 100: 25,000 becomes 250 (0xFA). Under opcode 0x70 the upper data nibble
		// also reaches the device, so values up to 0xFFF travel intact.
		item.data = (mPenaltySeconds / 100) & 0xFFFF;
		item.readback = false;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	public void SendTimerTypeCMD(final String Address, final int PSW, final int mTimerType, final int mTimerTypeGUI) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0x30;
		// The GUI mode begins at bit 6: timer type 2 with GUI mode 1 gives 0x42. Only bits 0 to
		// 11 reach the device.
		item.data = (mTimerType | (mTimerTypeGUI << 6)) & 0xFFFF;
		item.readback = false;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	public void SendConfigNlapsCMD(final String Address, final int PSW, final int nLaps) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.opcode = 0x40;
		// 300 laps is masked to 300 & 0xFF = 44.
		item.data = nLaps & 0xFF;
		item.readback = false;
		item.userPSW = PSW;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	public void SendConfigSecondsPerPenaltyCMD(final String Address, final int PSW, double mSecondsPerPenalty) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.userPSW = PSW;
		item.opcode = 0x41;
		// Quarter-second units, truncated: 2.5 becomes 10, and 2.3 gives 9.2, which becomes 9.
		// Opcode 0x41 sends only the low byte, so 255 (63.75 s) is the largest value sent
		// unchanged.
		item.data = ((int) (mSecondsPerPenalty * 4));
		item.data &= 0xFFFF;
		item.readback = false;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	public void SendConfigCountdownStartCMD(final String Address, final int PSW, float mCountdownStart) {
		BtQueueItem item = new BtQueueItem();//Creates new item for BLE queue
		item.userPSW = PSW;
		item.opcode = 0x50;
		// The float is divided and then truncated: 3000 becomes 30, and 3050 also becomes 30.
		item.data = ((int) (mCountdownStart / 100));
		item.data &= 0xFFFF;
		item.readback = false;
		item.deviceAddress = Address;
		item.time = System.currentTimeMillis(); //Set the current time
		queue.add(item); //Adds item to the BLE queue
	}

	/**
	 * Stored in the default shared preferences under the device address as key; apply writes it
	 * asynchronously.
	 */
	private void savePsw(String deviceAddress, int userPSW) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(deviceAddress, userPSW);
		editor.apply();
	}

	/**
	 * The STATE_CLOSED check stops a second call from closing the GATT again. Every call still
	 * clears both flags and arms an abort in 13 ms, which restarts scanning.
	 */
	protected void close(BluetoothGatt gatt) {
		if (mConnectionState != STATE_CLOSED) {
			if (VDBG) {
				Log.w(TAG, "Cleaning up...");
			}
			if (VDBG) {
				Log.w(TAG, "gatt.close()");
			}
			gatt.disconnect();
			gatt.close();
			mConnectionState = STATE_CLOSED;
			startScanning();
		}
		timeoutMsgHandler.removeMessages(MSG_ABORT_BLE_CONNECTION);
		timeoutMsgHandler.sendEmptyMessageDelayed(MSG_ABORT_BLE_CONNECTION, 13);
		Connected = false;
		tryingToConnect = false;
	}

	/**
	 * Waits on mStateLock, releasing it meanwhile. A notifyAll on it, such as the one sent on
	 * disconnect, ends the wait early, and an interrupt is ignored.
	 */
	protected void waitFor(long millis) {
		synchronized (mStateLock) {
			try {
				mStateLock.wait(millis);
			} catch (final InterruptedException e) {
				// do nothing
			}
		}
	}

	/**
	 * Disconnects unless already disconnected, closes the GATT, then pauses 600 ms.
	 */
	protected void terminateConnection(BluetoothGatt gatt, int state) {
		if (mConnectionState != STATE_DISCONNECTED) {
			disconnect(gatt);
		}

		// Close the device
		refreshDeviceCache(gatt, false);
		close(gatt);

		waitFor(600);
	}

	protected void disconnect(BluetoothGatt gatt) {
		Connected = false;
		tryingToConnect = false;
		// close() has disconnected and closed the GATT already: no disconnect event follows
		if ((mConnectionState == STATE_DISCONNECTED) || (mConnectionState == STATE_CLOSED)) {
			return;
		}
		if (VDBG) {
			Log.w(TAG, "Disconnecting...");
		}
		// The state must be disconnecting before gatt.disconnect(): waitUntilDisconnected loops
		// only while it holds that value.
		mConnectionState = STATE_DISCONNECTING;
		if (VDBG) {
			Log.d(TAG, "Disconnecting from the device...");
		}
		refreshDeviceCache(mBtGatt, true);
		gatt.disconnect();
		waitUntilDisconnected();
		if (VDBG) {
			Log.d(TAG, "Disconnected");
		}
	}

	/**
	 * Blocks until onConnectionStateChange moves mConnectionState off disconnecting and notifies
	 * mStateLock, or until mError is nonzero; an interrupt ends the wait silently.
	 */
	protected void waitUntilDisconnected() {
		try {
			synchronized (mStateLock) {
				while (mConnectionState == STATE_DISCONNECTING && mError == 0)
					mStateLock.wait();
			}
		} catch (final InterruptedException e) {
			// do nothing
		}
	}

	/**
	 * Every method is called on the main thread through mCallbackHandler. onBeaconAGName110
	 * receives names from both the manufacturer-data branch and TYPE_AGT_NAME service data.
	 */
	public interface OnBeaconEventListener {
		void onBeaconTelemetry(String deviceAddress, float batt, float temp);
		void onBeaconRM100(String deviceAddress, byte[] data, int rssi);
		void onBeaconAGT501(String deviceAddress, byte[] data, int rssi);
		void onBeaconAGName110(String deviceAddress, int rssi, String beaconname);
		void onBeaconAGRM500(String deviceAddress, byte[] data, int rssi);
	}

	/**
	 * getService returns the running service itself, so a bound client calls the Send methods and
	 * setBeaconEventListener on it directly.
	 */
	public class LocalBinder extends Binder {
		public EddystoneScannerService getService() {
			return EddystoneScannerService.this;
		}
	}
}

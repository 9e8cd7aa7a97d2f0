/*
 * Keeps one shared SampleBeacon, the first timer whose advert arrives, and fills it from the
 * decoded adverts that EddystoneScannerService hands to the on-beacon callbacks. timerFor picks or
 * creates that beacon. The RM100, AGT501 and RM500 callbacks send their bytes to
 * processTimingPacket, or for RM500 also to processParameterPacket. onCreate starts and binds the
 * service, and the connection registers this activity as its listener. It also keeps the service
 * in a static field that SendNewPSW and SendTimeConfiguration use for the settings screen. A
 * handler loop redraws the status text and lap list every 250 ms from the shared beacon, and
 * toasts then clears any error message it holds.
 */
package net.altador.rangemastertimerv2;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: the current timer's status and laps, and the Settings button. It receives
 * the adverts that EddystoneScannerService decodes and passes the settings screen's commands to it.
 */
public class MainActivity extends AppCompatActivity implements EddystoneScannerService.OnBeaconEventListener {

    /**
     * Key under which openSettings passes the timer's name to DisplaySettingsActivity.
     */
    public static final String EXTRA_MESSAGE = "com.example.myfirstapp.MESSAGE";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    /**
     * Delay between redraws of the status and laps, four a second.
     */
    private static final int REFRESH_MS = 250;
    // A timing packet is 20 bytes.
    private static final int TIMING_PACKET_LENGTH = 20;

    /**
     * The first timer heard; adverts of other addresses are ignored.
     */
    public static SampleBeacon currentTimer;
    /**
     * Static so the static Send methods can reach it. Null until onServiceConnected and again
     * after onServiceDisconnected; while null those methods send nothing.
     */
    private static EddystoneScannerService mScannerService;

    TextView StatusText;
    ListView LapList;
    /**
     * Built by showLaps over the beacon's own lap list, so it stays null until a timer is known.
     */
    lapListAdapter LapAdapter;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's getService gives the running service. Registering this activity is what
            // routes decoded adverts into the on-beacon methods below.
            mScannerService = ((EddystoneScannerService.LocalBinder) binder).getService();
            mScannerService.setBeaconEventListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mScannerService = null;
        }
    };

    /**
     * Created with the activity on the main thread, so refreshScreen runs on the UI thread and may
     * touch views.
     */
    Handler refreshHandler = new Handler();
    Runnable refreshScreen = new Runnable() {
        @Override
        public void run() {
            // With no timer yet nothing is drawn, but the loop still reschedules itself so a timer
            // heard later is picked up.
            if (currentTimer != null) {
                StatusText.setText(currentTimer.toString());
                // The adapter wraps the beacon's lap list itself, so notifying it shows laps added
                // since the last redraw.
                LapAdapter.notifyDataSetChanged();
                if (currentTimer.ErrorMessage != null) {
                    Toast.makeText(MainActivity.this, currentTimer.ErrorMessage, Toast.LENGTH_LONG).show();
                    // Cleared once shown, so each message is toasted once rather than every 250
                    // ms.
                    currentTimer.ErrorMessage = null;
                }
            }
            refreshHandler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusText = findViewById(R.id.textViewStatus);
        LapList = findViewById(R.id.listViewLaps);
        // A timer heard by an earlier instance is still in the static field, so its laps are shown
        // at once.
        if (currentTimer != null) {
            showLaps();
        }

        // Asked only on a fresh start, not when the activity is recreated with saved state, so the
        // prompt is not repeated on recreation.
        if (savedInstanceState == null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        }
        Intent intent = new Intent(this, EddystoneScannerService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        refreshHandler.post(refreshScreen);
    }

    @Override
    protected void onDestroy() {
        // Ends the redraw loop so it stops posting work for a destroyed activity.
        refreshHandler.removeCallbacks(refreshScreen);
        unbindService(mConnection);
        super.onDestroy();
    }

    public void openSettings(View view) {
        Intent intent = new Intent(this, DisplaySettingsActivity.class);
        intent.putExtra(EXTRA_MESSAGE, (currentTimer != null) ? currentTimer.name : getString(R.string.no_timer));
        startActivity(intent);
    }

    private void showLaps() {
        LapAdapter = new lapListAdapter(this, currentTimer.mlapItems);
        LapList.setAdapter(LapAdapter);
    }

    /**
     * Returns false when the service is not bound, so the caller can tell the new code was not
     * sent.
     */
    public static boolean SendNewPSW(String address, int psw) {
        if (mScannerService == null) {
            return false;
        }
        mScannerService.SendSetUserPSW(address, psw);
        return true;
    }

    /**
     * Sends mode, split count, seconds per penalty and countdown start, in that order, each with
     * the access code held by currentTimer. currentTimer must be set before this is called.
     */
    public static void SendTimeConfiguration(String address, int timerType, int timerTypeGUI, int stopAfterNsplits, double secsPerPenalty, int countdownStartMs) {
        if (mScannerService == null) {
            return;
        }
        int psw = currentTimer.userPassword;
        mScannerService.SendTimerTypeCMD(address, psw, timerType, timerTypeGUI);
        mScannerService.SendConfigNlapsCMD(address, psw, stopAfterNsplits);
        mScannerService.SendConfigSecondsPerPenaltyCMD(address, psw, secsPerPenalty);
        mScannerService.SendConfigCountdownStartCMD(address, psw, countdownStartMs);
    }

    /**
     * Gives the current timer for an advert with a signal strength, making the first timer heard
     * the current one with the access code and mode saved for it. Null for any other timer.
     */
    private SampleBeacon timerFor(String deviceAddress, int rssi, String name) {
        // The first advert ever creates the beacon. It loads the access code saved under the
        // address, keeping the beacon's default if none was saved, and the GUI mode saved under
        // address + "_GUID", 0 if none.
        if (currentTimer == null) {
            currentTimer = new SampleBeacon(deviceAddress, rssi, name, System.currentTimeMillis());
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            currentTimer.userPassword = sp.getInt(deviceAddress, currentTimer.userPassword);
            currentTimer.TimerTypeGUI = (char) sp.getInt(deviceAddress + "_GUID", 0);
            showLaps();
        } else if (!currentTimer.deviceAddress.equals(deviceAddress)) {
            return null;
        }
        // Each accepted advert updates the signal strength shown on screen.
        currentTimer.setLatestRssi(rssi);
        return currentTimer;
    }

    @Override
    public void onBeaconTelemetry(String deviceAddress, float batt, float temp) {
        // Telemetry never creates the timer; it is dropped until another advert has made one.
        if ((currentTimer != null) && currentTimer.deviceAddress.equals(deviceAddress)) {
            currentTimer.battery = batt;
            currentTimer.temperature = temp;
        }
    }

    @Override
    public void onBeaconRM100(String deviceAddress, byte[] data, int rssi) {
        // The address is passed as the name here, so it stands as the name until a name advert
        // arrives.
        SampleBeacon timer = timerFor(deviceAddress, rssi, deviceAddress);
        if (timer != null) {
            // Byte 0 picks the model: 0x82 gives 101, every other value gives 110.
            timer.TimerModel = (data[0] == (byte) 0x82) ? 101 : 110;
            processTimingPacket(timer, data);
        }
    }

    @Override
    public void onBeaconAGT501(String deviceAddress, byte[] data, int rssi) {
        SampleBeacon timer = timerFor(deviceAddress, rssi, deviceAddress);
        if (timer != null) {
            // 0x90 or 0xB0 give model 60; any other first byte gives 61.
            timer.TimerModel = ((data[0] == (byte) 0x90) || (data[0] == (byte) 0xB0)) ? 60 : 61;
            processTimingPacket(timer, data);
        }
    }

    @Override
    public void onBeaconAGName110(String deviceAddress, int rssi, String beaconname) {
        SampleBeacon timer = timerFor(deviceAddress, rssi, beaconname);
        if (timer != null) {
            timer.name = beaconname;
        }
    }

    @Override
    public void onBeaconAGRM500(String deviceAddress, byte[] data, int rssi) {
        SampleBeacon timer = timerFor(deviceAddress, rssi, deviceAddress);
        if (timer == null) {
            return;
        }
        // Only RM500 adverts mark the timer as settable over BLE.
        timer.isBLEsettable = true;
        // The top three bits of byte 0 give the service type. A low nibble of 15 marks a parameter
        // packet whatever the type.
        int serviceType = (data[0] >> 5) & 0x07;
        if ((data[0] & 0x0F) == 15) {
            // Parameter packet: number in byte 1, 24-bit little-endian value in bytes 2 to 4.
            int value = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8) | ((data[4] & 0xFF) << 16);
            // Bytes 0x05, 0x00, 0x00 give value 5.
            processParameterPacket(timer, data[1] & 0xFF, value);
        } else if ((serviceType == 0) || (serviceType == 3)) {
            // Types 0 and 3 carry the model in byte 1, so a packet 0x00, 0x3D gives model 61.
            timer.TimerModel = data[1] & 0xFF;
        } else {
            // Any other type is a timing packet: 0x40 shifted right by 5 is type 2.
            processTimingPacket(timer, data);
        }
    }

    /**
     * Values are in the units that the service's commands write: the mode as command 0x30 packs
     * it, penalties in quarter seconds, the countdown in tenths.
     */
    private void processParameterPacket(SampleBeacon timer, int number, int value) {
        // Each parameter number sets its own bit, so paramMask records which parameters have
        // arrived. Numbers 0, 1, 5, 6, 8, 11, 12 and 16 give 0x11963.
        timer.paramMask |= 1L << number;
        switch (number) {
            case 0:
                // The low six bits are the mode and the next six the GUI mode: 14 | (9 << 6) = 590
                // gives 14 and 9.
                timer.TimerType = (char) (value & 0x3F);
                timer.TimerTypeGUI = (char) ((value >> 6) & 0x3F);
                break;
            case 1:
                timer.SWVersion = value;
                break;
            case 5:
                timer.stopAfterNsplits = value;
                // A split count of zero turns laps off.
                timer.UseLaps = (value > 0);
                break;
            case 6:
                // A value of 10 quarters gives 2.5 s.
                timer.secondsPerPenalty = value / 4.0;
                timer.UsePenalties = (value > 0);
                break;
            case 8:
                // A value of 55 tenths gives 5500 ms and 5.5 s. Zero means no countdown.
                timer.CountDownOffsetMs = value * 100L;
                timer.CountDownOffsetSec = value / 10.0;
                timer.isCountDown = (value > 0);
                break;
            case 11:
                timer.currentKeyScram = value;
                break;
            case 12:
                // The char cast keeps only the low 16 bits of the 24-bit value.
                timer.PswCRC1 = (char) value;
                break;
            case 16:
                timer.PswCRC2 = (char) value;
                break;
            // Other numbers still set their mask bit but store nothing.
            default:
                break;
        }
    }

    /**
     * A timing packet: [1] flags (bit 0 running, bit 1 stopped), [2] battery nibbles, [3..6]
     * timer clock, [7..10] start, [11..14] latest split or finish (ms, little-endian), [15] run,
     * [16] split number, [17..18] penalty in tenths of a second, [19] beam quality.
     */
    private void processTimingPacket(SampleBeacon timer, byte[] data) {
        // Shorter packets are dropped before any field is read, so a truncated advert changes
        // nothing at all.
        if (data.length < TIMING_PACKET_LENGTH) {
            return;
        }
        long now = System.currentTimeMillis();
        int flags = SampleBeacon.getAGT1flags(data) & 0xFF;
        boolean running = (flags & 0x01) != 0;
        boolean stopped = (flags & 0x02) != 0;
        long clock = SampleBeacon.getAGT1currentTime(data);
        long start = SampleBeacon.getAGT1event0Time(data);
        long split = SampleBeacon.getAGT1event1Time(data);
        int splitNumber = data[16] & 0xFF;
        // Two little-endian bytes in tenths of a second: 25 gives 2.5 s.
        double penalty = ((data[17] & 0xFF) | ((data[18] & 0xFF) << 8)) / 10.0;

        timer.rxBat = SampleBeacon.getAGT1RxBat(data);
        timer.txBat = SampleBeacon.getAGT1TxBat(data);
        // The old status is kept before it is overwritten, so a change between two packets can be
        // seen.
        timer.previousTimerStatus = timer.timerStatus;
        timer.timerStatus = (char) flags;
        timer.runID = data[15] & 0xFF;
        if (running) {
            // Elapsed time on the timer (clock minus start) is taken from the phone's clock. With
            // clock 3000 and start 1000, the start is put 2 s before now. Running is checked
            // first, so it wins when both flag bits are set.
            timer.setStartTime(now - (clock - start));
            timer.running = true;
            timer.reseted = false;
        } else if (!stopped) {
            timer.setReseted(true);
        }
        // A split is recorded only with a split number and a non-zero split time. Its time is
        // split minus start: 4500 − 1000 gives 3.5 s.
        if ((splitNumber > 0) && (split != 0)) {
            double t = (split - start) / 1000.0;
            timer.addLap(timer.runID, 0, splitNumber, t, t, stopped, 0, "", timer.isTwoBeam);
        }
        if (stopped) {
            // The finish time is mapped onto the phone's clock the same way the start time is.
            timer.setFinishTime(now - (clock - split));
            // Only a change in the penalty is applied to the newest lap, so repeats of one packet
            // do not add it again.
            if (penalty != timer.currentPenalty) {
                timer.addPenaltyToLastLap(penalty);
            }
        }
        timer.currentPenalty = penalty;
        timer.beamQuality = data[19];
        // The first gate entry is created on first use.
        if (timer.gates[0] == null) {
            timer.gates[0] = new gates_t();
        }
        timer.gates[0].beamQuality = data[19];
    }
}

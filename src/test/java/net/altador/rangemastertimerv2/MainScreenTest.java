/*
 * Sends adverts from a TimerStandIn at a fixed address through the service's scan and checks what
 * MainActivity decodes into the shared SampleBeacon and what the main screen shows. Each test gets
 * a fresh activity and timer from AppWithTimer. timing() builds timing packets from these
 * arguments: first byte, flags, timer clock, start, split, run, split number, penalty and beam
 * quality. A few tests drive SampleBeacon directly to check the lap list's rules.
 */
package net.altador.rangemastertimerv2;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;
import standin.TimerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TimerStandIn.timing;

/**
 * Adverts from the timer stand-in through the service's scan, MainActivity's decoding,
 * SampleBeacon and the main screen's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppWithTimer {

    @Test
    public void startScansAndShowsTheFirstTimerHeardWithWhatWasSavedForIt() {
        // Starting the app registers exactly one BLE scan callback.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals("No Timer Found", StartApp.mainScreen(activity));
        // Saved before the first advert, because timerFor reads the preferences only when it
        // creates the timer.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(ADDRESS, 777).putInt(ADDRESS + "_GUID", 16).commit();

        // Stopped (flags 2), start 1000 and split 5000, so run 3's split 1 is 4.0 s.
        timer.advertiseEddystone(timing(0x90, 2, 9000, 1000, 5000, 3, 1, 0, 0));

        // The address stands in as the name, and -40 dBm is the advert's signal strength.
        assertEquals(ADDRESS + "\n-40dBm  \nrun: 4.000   \nlast Time: 4.000\n|    3 t=4.000 | Final=4.000", StartApp.mainScreen(activity));
        assertEquals(777, MainActivity.currentTimer.userPassword);
        assertEquals(16, MainActivity.currentTimer.TimerTypeGUI);
    }

    @Test
    public void eddystoneTimingFramesShowARunWithSplitFinalAndPenalty() {
        // Flags 0 mean reset. The packet's battery byte gives rx 4 and tx 3, and its last argument
        // gives beam quality 2.
        timer.advertiseEddystone(timing(0x90, 0, 500, 0, 0, 1, 0, 0, 2));
        SampleBeacon beacon = MainActivity.currentTimer;
        assertTrue(beacon.reseted);
        assertEquals(4, beacon.rxBat);
        assertEquals(3, beacon.txBat);
        assertEquals(2, beacon.gates[0].beamQuality);

        timer.advertiseEddystone(timing(0x90, 1, 3000, 1000, 0, 1, 0, 0, 0));
        assertTrue(beacon.running);
        // Clock 3000 and start 1000 put the start 2 s before now, so the run reads about 2 s.
        assertEquals(2.0, beacon.currentTime(), 0.5);

        // Split 1 comes at 4500, 3.5 s. The timer then stops with split 2 at 9250, 8.25 s.
        timer.advertiseEddystone(timing(0x90, 1, 5000, 1000, 4500, 1, 1, 0, 0));
        timer.advertiseEddystone(timing(0x90, 2, 9500, 1000, 9250, 1, 2, 0, 0));
        // The penalty changes from 0 to 50, 5.0 s, which goes onto the newest lap. The final is
        // 8.25 + 5.0 = 13.25, and the interval is 8.25 − 3.5 = 4.75.
        timer.advertiseEddystone(timing(0x90, 2, 9700, 1000, 9250, 1, 2, 50, 0));

        assertFalse(beacon.running);
        assertEquals(0, beacon.beamQuality);
        assertEquals(ADDRESS + "\n-40dBm  \nrun: 13.250   \nlast Time: 8.250\n|    1 (4.750) t=8.250 | Final=13.250\n|    1 | 3.500", StartApp.mainScreen(activity));
    }

    @Test
    public void manufacturerAdvertsNameTheTimerSetItsParametersAndTime() {
        // Parameters for the timer to send: 3 splits, 10 quarter seconds, 55 tenths, mode 14 with
        // GUI mode 9.
        timer.laps = 3;
        timer.penaltyQuarters = 10;
        timer.countdownTenths = 55;
        timer.mode = 14 | (9 << 6);
        // A type-0 packet whose byte 1, 0x3D, gives model 61.
        timer.advertise((byte) 0x00, (byte) 0x3D);
        // Parameter 1 carries the firmware version, 4.
        timer.advertiseParameter(1, 4);
        timer.advertiseParameters();
        // Type 2 timing, running, with split 1 at 2500 from start 1000, so 1.5 s.
        timer.advertise(timing(0x40, 1, 3000, 1000, 2500, 2, 1, 0, 0));

        SampleBeacon beacon = MainActivity.currentTimer;
        assertEquals("RM-510Start", beacon.name);
        assertEquals(61, beacon.TimerModel);
        assertTrue(beacon.isBLEsettable);
        // Bits 0, 1, 5, 6, 8, 11, 12 and 16 show which parameters arrived.
        assertEquals(0x11963L, beacon.paramMask);
        assertEquals(14, beacon.TimerType);
        assertEquals(9, beacon.TimerTypeGUI);
        assertEquals(4, beacon.SWVersion);
        assertEquals(3, beacon.stopAfterNsplits);
        assertTrue(beacon.UseLaps);
        assertEquals(2.5, beacon.secondsPerPenalty, 0);
        assertTrue(beacon.UsePenalties);
        assertEquals(5500, beacon.CountDownOffsetMs);
        assertEquals(5.5, beacon.CountDownOffsetSec, 0);
        assertTrue(beacon.isCountDown);
        assertEquals(0x5A, beacon.currentKeyScram);
        assertEquals(TimerStandIn.checkByte1(4321, 0x5A), beacon.PswCRC1);
        assertEquals(TimerStandIn.checkByte2(4321, 0x5A), beacon.PswCRC2);
        assertTrue(beacon.running);
        // The fifth screen line is the first lap row.
        assertEquals("|    2 (1.500) | Split 1=1.500", StartApp.mainScreen(activity).split("\n")[4]);
    }

    @Test
    public void nameAndTelemetryFramesSetNameBatteryAndTemperature() {
        byte[] name = new byte[18];
        // Frame type in byte 0, the name's text from byte 2.
        name[0] = (byte) 0x81;
        System.arraycopy("Arena 2".getBytes(), 0, name, 2, 7);
        timer.advertiseEddystone(name);
        // A telemetry frame whose two byte pairs, 0x0BB8 and 0x1780, come back as 3.0 and 23.5.
        timer.advertiseEddystone((byte) 0x20, (byte) 0, (byte) 0x0B, (byte) 0xB8, (byte) 0x17, (byte) 0x80, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);

        assertEquals("Arena 2", MainActivity.currentTimer.name);
        assertEquals(3.0f, MainActivity.currentTimer.battery, 0);
        assertEquals(23.5f, MainActivity.currentTimer.temperature, 0);
        assertTrue(StartApp.mainScreen(activity).startsWith("Arena 2\n"));
    }

    @Test
    public void lapRowsKeepTheNewestRunFirstWithIntervalsPenaltiesAndColours() {
        // 2 splits and 20 quarters, a 5 s penalty, sent as parameters before any timing.
        timer.laps = 2;
        timer.penaltyQuarters = 20;
        timer.advertiseParameters();
        timer.advertise(timing(0x40, 0, 500, 0, 0, 1, 0, 0, 0));
        // Run 1 gives split 1 at 2.0 s, then stops at split 2, 7.0 s. Run 2 starts at 11000 and
        // stops at split 1, 19000, so 8.0 s.
        timer.advertise(timing(0x40, 1, 5000, 1000, 3000, 1, 1, 0, 0));
        timer.advertise(timing(0x40, 2, 9000, 1000, 8000, 1, 2, 0, 0));
        timer.advertise(timing(0x40, 1, 12000, 11000, 0, 2, 0, 0, 0));
        timer.advertise(timing(0x40, 2, 20000, 11000, 19000, 2, 1, 0, 0));
        timer.advertise(timing(0x40, 2, 20500, 11000, 19000, 2, 1, 3020, 0));

        String screen = StartApp.mainScreen(activity);
        // The newest run comes first. The interval in brackets is the lap time less the lap before
        // it: 7.0 − 2.0 = 5.0.
        assertEquals("\n|    2 (8.000) t=8.000 Faults= 2 | Final=8.000"
                + "\n|    1 (5.000) | Final=7.000"
                + "\n|    1 (2.000) | Split 1=2.000", screen.substring(screen.indexOf("\n|")));
        ListView laps = activity.findViewById(R.id.listViewLaps);
        int[] colours = {0xffCCFF99, 0xffe0e0a4, 0xffffffdf};
        // Checks the background of each of the first three rows, in screen order.
        for (int i = 0; i < colours.length; i++) {
            View row = laps.getAdapter().getView(i, null, laps);
            assertEquals(colours[i], ((ColorDrawable) row.findViewById(R.id.lapListRowID).getBackground()).getColor());
        }
    }

    @Test
    public void theLapListKeepsTheNewest501Laps() {
        SampleBeacon beacon = new SampleBeacon(ADDRESS, -40, "T", 0);
        // 505 single-lap runs on a beacon built directly. Only the newest 501 stay, newest first,
        // so runs 1 to 4 are gone.
        for (int run = 1; run <= 505; run++) {
            beacon.addLap(run, 0, 1, 1.0, 1.0, true, 0, "", false);
        }
        assertEquals(501, beacon.mlapItems.size());
        assertEquals(505, beacon.mlapItems.get(0).RunID);
        assertEquals(5, beacon.mlapItems.get(500).RunID);
    }

    @Test
    public void timingFlagsRunStopAndReset() {
        timer.advertise(timing(0x40, 1, 2000, 1000, 0, 1, 0, 0, 0));
        SampleBeacon beacon = MainActivity.currentTimer;
        assertTrue(beacon.running);
        assertFalse(beacon.reseted);
        // The status holds the raw flags, 1 for running.
        assertEquals(1, beacon.timerStatus);

        // Flags 0 reset the timer. previousTimerStatus keeps the 1 from before, and the run reads
        // 0.
        timer.advertise(timing(0x40, 0, 2500, 0, 0, 1, 0, 0, 0));
        assertTrue(beacon.reseted);
        assertFalse(beacon.running);
        assertTrue(beacon.captureOddEvents);
        assertEquals(1, beacon.previousTimerStatus);
        assertEquals(0.0, beacon.currentTime(), 0);

        timer.advertise(timing(0x40, 1, 3000, 1000, 0, 2, 0, 0, 0));
        // Run 2 starts at 1000 and stops at split 4000, so it reads 3.0 s.
        timer.advertise(timing(0x40, 2, 6000, 1000, 4000, 2, 1, 0, 0));
        assertFalse(beacon.running);
        assertEquals(3.0, beacon.currentTime(), 0);
        assertEquals(2, beacon.runID);

        // start() on a fresh beacon gives running, not reset, with captureOddEvents off.
        SampleBeacon started = new SampleBeacon(ADDRESS, -40, "T", 0);
        started.start();
        assertTrue(started.running);
        assertFalse(started.reseted);
        assertFalse(started.captureOddEvents);
    }

    @Test
    public void repeatsOfOneLapAreMerged() {
        for (int i = 0; i < 3; i++) {
            // Only the clock differs between the three packets, so they describe one lap and leave
            // one row.
            timer.advertise(timing(0x40, 1, 5000 + i, 1000, 3000, 1, 1, 0, 0));
        }
        assertEquals(1, MainActivity.currentTimer.mlapItems.size());
    }

    @Test
    public void penaltiesGoToTheNewestRunAndFaultsAreNotAddedToTheTime() {
        // Run 1 stops at 3.0 s and run 2 at 2.0 s. A penalty of 25 then adds 2.5 s to run 2 alone,
        // the list's first row, so the time is 4.5.
        timer.advertise(timing(0x40, 2, 5000, 1000, 4000, 1, 1, 0, 0));
        timer.advertise(timing(0x40, 2, 9000, 6000, 8000, 2, 1, 0, 0));
        timer.advertise(timing(0x40, 2, 9100, 6000, 8000, 2, 1, 25, 0));
        SampleBeacon beacon = MainActivity.currentTimer;
        assertEquals(2, beacon.mlapItems.get(0).RunID);
        assertEquals(2.5, beacon.mlapItems.get(0).penaltySeconds, 0);
        assertEquals(0, beacon.mlapItems.get(1).penaltySeconds, 0);
        assertEquals(4.5, beacon.currentTime(), 0);

        // The value 3030 replaces the penalty: no penalty seconds, 3 faults, and the time falls
        // back to 2.0.
        timer.advertise(timing(0x40, 2, 9200, 6000, 8000, 2, 1, 3030, 0));
        assertEquals(0, beacon.mlapItems.get(0).penaltySeconds, 0);
        assertEquals(3, beacon.mlapItems.get(0).faults);
        assertEquals(2.0, beacon.currentTime(), 0);
    }

    @Test
    public void eachFrameTypeGivesItsModel() {
        // Pairs of a first byte and the model it must give.
        int[][] models = {{0x80, 110}, {0x82, 101}, {0x90, 60}, {0xB0, 60}, {0xB1, 61}, {0xB2, 61}};
        for (int[] model : models) {
            timer.advertiseEddystone(timing(model[0], 0, 100, 0, 0, 1, 0, 0, 0));
            assertEquals(model[1], MainActivity.currentTimer.TimerModel);
        }
    }

    @Test
    public void shortTimingPacketsAndOtherTimersAreIgnored() {
        timer.advertise(timing(0x40, 0, 100, 0, 0, 1, 0, 0, 0));
        // A copy of a running packet cut to 19 bytes changes neither the running state nor the run
        // number.
        byte[] tooShort = new byte[19];
        System.arraycopy(timing(0x40, 1, 5000, 1000, 3000, 4, 1, 0, 0), 0, tooShort, 0, 19);
        timer.advertise(tooShort);
        SampleBeacon beacon = MainActivity.currentTimer;
        assertFalse(beacon.running);
        assertEquals(1, beacon.runID);

        // Once a timer is current, another address's model and timing adverts change nothing and
        // add no laps.
        TimerStandIn other = new TimerStandIn("00:1A:7D:DA:71:14", 1, 1);
        other.advertise((byte) 0x00, (byte) 0x3C);
        other.advertise(timing(0x40, 1, 5000, 1000, 3000, 4, 1, 0, 0));
        assertEquals(ADDRESS, MainActivity.currentTimer.deviceAddress);
        assertFalse(beacon.running);
        assertEquals(0, beacon.mlapItems.size());
    }
}

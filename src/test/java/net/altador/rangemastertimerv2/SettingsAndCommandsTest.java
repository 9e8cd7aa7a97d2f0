/*
 * Opens the settings screen over a timer the main screen has heard and checks its fields and
 * access-code dialogs. It also checks the commands the service then writes to the TimerStandIn
 * over GATT. Commands queued from settings are written only when the timer next advertises, so
 * most tests end with an advert of RESET before checking the writes. The remaining tests cover the
 * service's queue, connection retries, Bluetooth-off waiting and shutdown. Each command is the
 * four bytes command() builds, and assertWritten demands exactly those writes in order.
 */
package net.altador.rangemastertimerv2;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import standin.StartApp;
import standin.TimerStandIn;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TimerStandIn.timing;

/**
 * The settings screen, the access code, commands written over GATT to the timer
 * stand-in, and the service's queue rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndCommandsTest extends AppWithTimer {

    /** A timing packet of a reset timer, as a timer advertises between runs. */
    static final byte[] RESET = timing(0x40, 0, 200, 0, 0, 1, 0, 0, 0);

    /** A model-60 timer that can be set over BLE, 5 s a penalty. */
    void timerAdvertises() {
        // 20 quarter seconds, which the settings screen shows as 5.0.
        timer.penaltyQuarters = 20;
        // A type-0 packet with byte 1 0x3C makes the timer model 60 and settable over BLE.
        timer.advertise((byte) 0x00, (byte) 0x3C);
        timer.advertiseParameters();
        // A reset timing packet comes last, so the timer is idle when settings open.
        timer.advertise(RESET);
    }

    void enterInDialog(String code) {
        // The newest dialog is the code-entry dialog opened by the preceding click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextNewCode)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.refresh();
    }

    void click(DisplaySettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        StartApp.refresh();
    }

    void second() {
        // Moves the main looper's clock on by one second and runs what falls due, such as the
        // settings screen's check of the saved code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The code goes in little-endian, so 4321 (0x10E1) gives 0xE1, 0x10. Data and opcode keep only
     * their low byte.
     */
    static byte[] command(int psw, int data, int opcode) {
        return new byte[]{(byte) psw, (byte) (psw >> 8), (byte) data, (byte) opcode};
    }

    /** The timer stand-in received these writes, in this order, and no others. */
    void assertWritten(byte[]... expected) {
        // The count is compared first, so an extra or missing write fails before any bytes are
        // compared.
        assertEquals(expected.length, timer.writes.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], timer.writes.get(i));
        }
    }

    @Test
    public void settingsShowTheTimersModesAndAModeFillsTheFields() {
        timer.laps = 2;
        timerAdvertises();
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        Spinner modes = settings.findViewById(R.id.TimerModeSelectorSpinner);
        assertEquals("RM-501", ((TextView) settings.findViewById(R.id.textViewTitle)).getText().toString());
        // Model 60 offers 22 modes; the model-61 test below expects 28.
        assertEquals(22, modes.getCount());
        assertEquals("1-Gate AutoStart", modes.getSelectedItem());
        assertEquals("2", ((EditText) settings.findViewById(R.id.editTextNLaps)).getText().toString());

        // Picking a mode refills the fields: position 7 sets 99 splits, and position 19 turns
        // penalties on at the timer's 5.0 s with 0 splits.
        modes.setSelection(7);
        StartApp.refresh();
        assertEquals("99", ((EditText) settings.findViewById(R.id.editTextNLaps)).getText().toString());
        modes.setSelection(19);
        StartApp.refresh();
        assertTrue(((Switch) settings.findViewById(R.id.switchUsePenalties)).isChecked());
        assertEquals("5.0", ((EditText) settings.findViewById(R.id.editTextSecperPen)).getText().toString());
        assertEquals("0", ((EditText) settings.findViewById(R.id.editTextNLaps)).getText().toString());
        modes.setSelection(11);
        StartApp.refresh();
        // Position 11 shows the countdown field.
        assertTrue(settings.findViewById(R.id.editTextCountdown).isShown());
    }

    @Test
    public void saveWithNoTimerClosesTheScreen() {
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        // With no timer heard, Save only closes the screen.
        click(settings, R.id.buttonSave);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aModel61TimerOnFirmware4InType1IsSetToType19WithItsOwnSettings() {
        // The saved code matches the timer's, so the check a second later grants access without a
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(ADDRESS, 4321).commit();
        timer.mode = 1;
        timer.laps = 3;
        timer.penaltyQuarters = 10;
        timer.countdownTenths = 55;
        timer.advertise((byte) 0x00, (byte) 0x3D);
        // Firmware version 4 sent as parameter 1.
        timer.advertiseParameter(1, 4);
        timer.advertiseParameters();
        StartApp.openSettings(activity);
        second();
        // Reopening settings after the check queues the type-19 settings.
        StartApp.openSettings(activity);

        timer.advertise(RESET);

        // Mode 19 goes out with opcode 0x30, then 3 splits, 10 quarters and 55 tenths, each with
        // the saved code.
        assertWritten(command(4321, 19, 0x30), command(4321, 3, 0x40), command(4321, 10, 0x41), command(4321, 55, 0x50));
    }

    @Test
    public void aModel61TimerHasItsOwnModes() {
        timer.advertise((byte) 0x00, (byte) 0x3D);
        Spinner modes = StartApp.openSettings(activity).findViewById(R.id.TimerModeSelectorSpinner);
        assertEquals(28, modes.getCount());
        assertEquals("Soccer R.A.S.T Test", modes.getItemAtPosition(26));
    }

    @Test
    public void timersAboveModel100KeepTheirSupportedModesPerTimer() {
        // An 0x80 frame gives model 110, whose screen hides Save.
        timer.advertiseEddystone(timing(0x80, 0, 100, 0, 0, 1, 0, 0, 0));
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        Spinner modes = settings.findViewById(R.id.TimerModeSelectorSpinner);
        assertFalse(settings.findViewById(R.id.buttonSave).isShown());
        modes.setSelection(16);
        StartApp.refresh();
        // A supported mode is saved under the address + "_GUID" key as soon as it is picked.
        assertEquals(16, PreferenceManager.getDefaultSharedPreferences(activity).getInt(ADDRESS + "_GUID", 0));

        modes.setSelection(3);
        StartApp.refresh();
        // An unsupported position is refused: the spinner goes back to 16 and the saved mode
        // stays.
        assertEquals("Your Timer Hardware Does Not Support This Mode", toast());
        assertEquals(16, modes.getSelectedItemPosition());
        assertEquals(16, PreferenceManager.getDefaultSharedPreferences(activity).getInt(ADDRESS + "_GUID", 0));

        // A newly opened screen selects the saved mode again.
        modes = StartApp.openSettings(activity).findViewById(R.id.TimerModeSelectorSpinner);
        assertEquals(16, modes.getSelectedItemPosition());
    }

    @Test
    public void enterCodeChecksTheCodeAgainstTheTimersCheckBytesAndSavesIt() {
        timerAdvertises();
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        assertTrue(settings.findViewById(R.id.EnterPSWButton).isEnabled());
        assertFalse(settings.findViewById(R.id.buttonSave).isEnabled());

        // Empty, too long, wrong, then the code whose check bytes match the timer's. Only the last
        // grants access, closes the screen and saves the code under the address.
        String[][] cases = {{"", "Invalid Access Code"}, {"10000", "Access Code Too Long"}, {"1234", "Wrong Access Code"}, {"4321", "Supervisor Access Granted"}};
        for (String[] codeAndAnswer : cases) {
            click(settings, R.id.EnterPSWButton);
            enterInDialog(codeAndAnswer[0]);
            assertEquals(codeAndAnswer[1], toast());
        }
        assertTrue(MainActivity.currentTimer.isPasswordGood);
        assertTrue(settings.isFinishing());
        assertEquals(4321, PreferenceManager.getDefaultSharedPreferences(activity).getInt(ADDRESS, 0));
    }

    @Test
    public void theSettingsControlsFollowTheSavedCodeEachSecond() {
        // The code is saved beforehand, so no dialog is needed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(ADDRESS, 4321).commit();
        timerAdvertises();
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        assertFalse(settings.findViewById(R.id.buttonSave).isEnabled());

        second();
        // After one second the check grants access and enables Save, the split field and the
        // change-code button.
        assertEquals("Supervisor Access Granted", toast());
        assertTrue(settings.findViewById(R.id.buttonSave).isEnabled());
        assertTrue(settings.findViewById(R.id.editTextNLaps).isEnabled());
        assertTrue(settings.findViewById(R.id.buttochangeaccesscode).isEnabled());

        // The timer's new code changes the check bytes it sends, so the next check no longer
        // matches the saved 4321 and Save is disabled.
        timer.accessCode = 1111;
        timer.advertiseParameters();
        second();
        assertFalse(settings.findViewById(R.id.buttonSave).isEnabled());
    }

    @Test
    public void theSettingsCheckEndsWithTheScreen() {
        timerAdvertises();
        activity.findViewById(R.id.buttonSettings).performClick();
        // The settings screen is built from the intent the main screen started, so its pending
        // check message can be watched.
        ActivityController<DisplaySettingsActivity> screen = Robolectric.buildActivity(DisplaySettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertTrue(screen.get().timeoutMsgHandler.hasMessages(1));
        screen.pause().stop().destroy();
        // Destroying the screen removes the pending check.
        assertFalse(screen.get().timeoutMsgHandler.hasMessages(1));
    }

    @Test
    public void saveWritesTheFourSettingsCommandsOverGattThenDisconnects() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(ADDRESS, 4321).commit();
        timerAdvertises();
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        ((Spinner) settings.findViewById(R.id.TimerModeSelectorSpinner)).setSelection(9);
        second();
        ((EditText) settings.findViewById(R.id.editTextCountdown)).setText("2.5");
        click(settings, R.id.buttonSave);
        assertTrue(settings.isFinishing());
        // All four commands wait in the queue until the timer advertises.
        assertEquals(4, EddystoneScannerService.queue.size());

        timer.advertise(RESET);

        // Then the mode at opcode 0x32, 99 splits, 20 quarters and 25 tenths go out. The queue
        // empties, the service is no longer busy, and the GATT is closed.
        assertWritten(command(4321, 0x4E, 0x32), command(4321, 99, 0x40), command(4321, 20, 0x41), command(4321, 25, 0x50));
        assertTrue(EddystoneScannerService.queue.isEmpty());
        assertFalse(EddystoneScannerService.mBtBusy);
        assertTrue(shadowOf(shadowOf(timer.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void changeAccessCodeWritesTheNewCodeAndSavesItOnceTheTimerAccepts() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(ADDRESS, 4321).commit();
        timerAdvertises();
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        second();
        click(settings, R.id.buttochangeaccesscode);
        // The new code goes out in the code bytes with data 0 and opcode 0xE0. Settings close at
        // once, and the saved code and toast follow the timer's acceptance.
        enterInDialog("2468");
        assertTrue(settings.isFinishing());

        timer.advertise(RESET);
        StartApp.refresh();

        assertArrayEquals(command(2468, 0, 0xE0), timer.writes.get(0));
        assertEquals(2468, timer.accessCode);
        assertEquals(2468, PreferenceManager.getDefaultSharedPreferences(activity).getInt(ADDRESS, 0));
        assertEquals("Access Code Changed", toast());
        assertTrue(EddystoneScannerService.queue.isEmpty());
    }

    @Test
    public void changeAccessCodeIsRefusedWhenTooFarOrWithTheBlackBoxOn() {
        // At -55 dBm the change of code is refused as too far.
        timer.rssi = -55;
        timerAdvertises();
        DisplaySettingsActivity settings = StartApp.openSettings(activity);
        second();
        click(settings, R.id.buttochangeaccesscode);
        assertEquals("Please Get Closer to Gray Box", toast());

        // A packet with beam quality 3 brings the black box refusal instead. Neither refusal
        // queues anything.
        timer.advertise(timing(0x40, 0, 200, 0, 0, 1, 0, 0, 3));
        click(settings, R.id.buttochangeaccesscode);
        assertEquals("Please Turn off Black Box first", toast());
        assertTrue(EddystoneScannerService.queue.isEmpty());
    }

    @Test
    public void theServicesOwnCommandsGoOutInQueueOrderWithOnePendingResetOrEnablePerTimer() {
        EddystoneScannerService service = StartApp.service;
        // Nine calls leave seven writes, in call order. The 2550 penalty goes out as 25, and
        // disconnect as the single byte 0xAA.
        service.SendResetCMD(ADDRESS, 0x1234);
        service.SendResetCMD(ADDRESS, 0x1234);
        service.SendEnableCMD(ADDRESS, 0x1234, true);
        service.SendEnableCMD(ADDRESS, 0x1234, false);
        service.SendResumeCMD(ADDRESS, 0x1234);
        service.SendMagicCode(ADDRESS, true);
        service.SendMagicCode(ADDRESS, false);
        service.SendpenaltySecondsCMD(ADDRESS, 0x1234, 2550);
        service.SendDisconnectCMD(ADDRESS);

        timer.advertise(RESET);

        assertWritten(command(0x1234, 0, 0x10), command(0x1234, 3, 0x11), command(0x1234, 1, 0x11),
                command(0xFAFE, 0xCA, 0xF0), command(0, 0, 0xF0), command(0x1234, 25, 0x70), new byte[]{(byte) 0xAA});
        assertTrue(EddystoneScannerService.queue.isEmpty());
    }

    @Test
    public void fiveFailedConnectsClearTheQueueWithAMessage() {
        // While connections are refused, each advert makes one connect attempt and the command
        // stays queued.
        timer.refuseConnections = true;
        StartApp.service.SendResetCMD(ADDRESS, 4321);
        for (int i = 0; i < 5; i++) {
            timer.advertise(RESET);
        }
        assertEquals(5, shadowOf(timer.device).getBluetoothGatts().size());
        assertEquals(1, EddystoneScannerService.queue.size());

        // The sixth advert clears the queue and shows the failure message.
        timer.advertise(RESET);
        assertTrue(EddystoneScannerService.queue.isEmpty());
        assertEquals("Connection Failure, Please Try Again", toast());
    }

    @Test
    public void aConnectionDroppedWithStatus8IsRetriedFiveTimesAtMost() {
        timer.refuseConnections = true;
        // With refusal status 8, one advert alone leads to five connect attempts.
        timer.refusalStatus = 8;
        StartApp.service.SendResetCMD(ADDRESS, 4321);
        timer.advertise(RESET);
        assertEquals(5, shadowOf(timer.device).getBluetoothGatts().size());
    }

    @Test
    public void aServiceDestroyedAfterASessionReturnsAndScansNoMore() throws InterruptedException {
        StartApp.service.SendResetCMD(ADDRESS, 4321);
        timer.advertise(RESET);
        assertEquals(1, timer.writes.size());

        // onDestroy runs on another thread and must return within 5 s.
        Thread destroy = new Thread(StartApp.service::onDestroy);
        destroy.setDaemon(true);
        destroy.start();
        destroy.join(5000);
        assertFalse(destroy.isAlive());
        // Even after 16 minutes of main-looper time, no scan callback is registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void withBluetoothOffTheServicesWaitAndScanOnceItIsOn() {
        // Bluetooth off and BLE scanning unavailable, for a second service created here.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildService(EddystoneScannerService.class).create();
        second();
        // each failed scan leaves one reset pending, not one more at every reset
        assertTrue(((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize() < 10);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        second();
        // Once Bluetooth is on, both services register a scan callback.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void aCommandOlderThan30sIsDroppedWhenAnotherTimerAdvertises() {
        TimerStandIn other = new TimerStandIn("00:1A:7D:DA:71:14", 1, 1);
        StartApp.service.SendResetCMD(ADDRESS, 4321);
        // Another timer's advert does not send a command queued for this address.
        other.advertise(RESET);
        assertEquals(1, EddystoneScannerService.queue.size());

        // Aging the queued command by 31 s gets it dropped on the other timer's next advert.
        EddystoneScannerService.queue.peek().time -= 31000;
        other.advertise(RESET);
        assertTrue(EddystoneScannerService.queue.isEmpty());
    }
}

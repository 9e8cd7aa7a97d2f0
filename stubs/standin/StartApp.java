package standin;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.altador.rangemastertimerv2.DisplaySettingsActivity;
import net.altador.rangemastertimerv2.EddystoneScannerService;
import net.altador.rangemastertimerv2.MainActivity;
import net.altador.rangemastertimerv2.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Android host: starts the app under Robolectric as a phone would (the README's
 * start command), with TimerStandIn playing a model-60 timer through one run, and prints what the
 * main screen shows after each step. It is not a test; the test command doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The service that launch() built for the app. */
    public static EddystoneScannerService service;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's part: the service that Android would create for the activity's start and bind
     * calls, its binder handed to the bind call, then the launcher activity.
     */
    public static MainActivity launch() {
        // A new process: the app's static state starts afresh.
        MainActivity.currentTimer = null;
        EddystoneScannerService.queue.clear();
        EddystoneScannerService.mBtBusy = false;
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(EddystoneScannerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EddystoneScannerService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The main screen's Settings button, and the screen that it starts. */
    public static DisplaySettingsActivity openSettings(MainActivity activity) {
        activity.findViewById(R.id.buttonSettings).performClick();
        DisplaySettingsActivity settings = Robolectric.buildActivity(DisplaySettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        refresh();
        return settings;
    }

    /** Lets the screens refresh. */
    public static void refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The main screen's status text and its lap rows, one a line, once it has refreshed. */
    public static String mainScreen(MainActivity activity) {
        refresh();
        StringBuilder screen = new StringBuilder(((TextView) activity.findViewById(R.id.textViewStatus)).getText());
        ListView laps = activity.findViewById(R.id.listViewLaps);
        ListAdapter adapter = laps.getAdapter();
        for (int i = 0; (adapter != null) && (i < adapter.getCount()); i++) {
            View row = adapter.getView(i, null, laps);
            screen.append("\n| ").append(((TextView) row.findViewById(R.id.lapDatetextView)).getText())
                    .append(" |").append(((TextView) row.findViewById(R.id.lapTimetextView)).getText());
        }
        return screen.toString();
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        TimerStandIn timer = new TimerStandIn("00:1A:7D:DA:71:13", 4321, 0x5A);
        show("Started, no timer heard yet", activity);

        timer.advertise((byte) 0x00, (byte) 0x3C);
        timer.laps = 2;
        timer.penaltyQuarters = 20;
        timer.advertiseParameters();
        timer.advertise(TimerStandIn.timing(0x40, 0, 1000, 0, 0, 1, 0, 0, 0));
        show("Timer heard (model 60: laps on, 5 s a penalty), reset", activity);

        timer.advertise(TimerStandIn.timing(0x40, 1, 3000, 1000, 0, 1, 0, 0, 0));
        show("Run 1 running, 2 s in", activity);

        timer.advertise(TimerStandIn.timing(0x40, 1, 5000, 1000, 4500, 1, 1, 0, 0));
        show("Split 1 at 3.5 s", activity);

        timer.advertise(TimerStandIn.timing(0x40, 2, 9500, 1000, 9250, 1, 2, 0, 0));
        show("Finished at 8.25 s", activity);

        timer.advertise(TimerStandIn.timing(0x40, 2, 11000, 1000, 9250, 1, 2, 50, 0));
        show("Penalty of 5 s given", activity);

        DisplaySettingsActivity settings = openSettings(activity);
        Spinner modes = settings.findViewById(R.id.TimerModeSelectorSpinner);
        System.out.println("== Settings opened: " + ((TextView) settings.findViewById(R.id.textViewTitle)).getText()
                + ", " + modes.getCount() + " modes, selected: " + modes.getSelectedItem());
    }

    private static void show(String step, MainActivity activity) {
        System.out.println("== " + step + "\n" + mainScreen(activity) + "\n");
    }
}

/*
 * Shows and edits the run-mode settings of the timer held in MainActivity.currentTimer, and sends
 * them back to that timer. onCreate copies the beacon's model, type and software version into
 * fields, locks the screen down for models above 100, fills the mode spinner through
 * addItemsOnModeSpinner and wires the listeners. The spinner listener turns the chosen mode name
 * into a numeric timer type and preset lap and penalty values. While the timer is BLE-settable, a
 * Handler re-runs every second to recheck the access code, enable or disable the edit controls and
 * reparse the lap and penalty fields. saveButton and the access-code dialogs end in goBackToMain,
 * which may resend the configuration and then closes the screen.
 */
package net.altador.rangemastertimerv2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Selections live in fields rather than locals because the anonymous listeners and the Handler
 * read and write them long after onCreate has returned. The beacon object is also changed in
 * place, so other screens reading MainActivity.currentTimer see these edits.
 */
public class DisplaySettingsActivity extends AppCompatActivity {

    /**
     * Spinner position of the chosen mode. It is sent to the timer as the GUI index, and for
     * models above 100 it is also stored in preferences under the device address plus "_GUID".
     */
    private int TimerTypeGUISelection = 0;
    /**
     * Numeric timer type sent with the configuration. The spinner listener sets it from the mode
     * name, and onCreate sets it from the beacon.
     */
    private int TimerTypeSelection = 0;
    /**
     * Text of the last selected spinner item, compared against the literal mode names in the
     * listener.
     */
    private String TimeTypeNameSelection = "";
    /**
     * Stays -1 until onCreate reads a beacon. addItemsOnModeSpinner returns early without a
     * beacon, so -1 never reaches its switch.
     */
    private int TimerModel = -1;
    private int stopAfterNsplits = 0;
    private double secsPerPenalty = 0;
    /**
     * Countdown start in seconds. It is sent multiplied by 1000 and truncated, so 2.5 becomes
     * 2500.
     */
    private double countdownStart = 0;
    /**
     * Set only for model 61 with type 1 and software version 4. It makes onCreate send type 19 at
     * once and makes goBackToMain send the configuration again on exit.
     */
    private boolean forcesave = false;
    /**
     * Starts true and becomes false at the first selection that differs from the loaded mode.
     * Nothing sets it back to true, so it stays false while the screen is open.
     */
    private boolean loadedModeShown = true;
    private int SWVersion = 0;
    /**
     * This initializer reads the static when the activity object is constructed; onCreate reads it
     * again before using it.
     */
    public SampleBeacon currentBeacon = MainActivity.currentTimer;
    /**
     * Replaced by the model switch in onCreate; this text remains only when onCreate never reaches
     * that switch.
     */
    private String ModelNameLabel = "No Timer Found";

    /**
     * These views are looked up in onCreate. The Handler and the listeners use them, so no message
     * may be handled before onCreate has assigned them.
     */
    Switch    UseLapsSw;
    Switch    UsePensSw;
    EditText  LapNtext;
    EditText  SecPerPentex;
    Button    SaveButton;
    EditText  Countdowntex;
    TextView  CountDownLabel;
    Button    EnterPSWButton;
    Button    ChangeAccessCodeButton;
    private Spinner timerModeSelectorSpinner;



    /**
     * Builds the whole screen. It copies the beacon's state, adjusts it for special models, fills
     * the spinner, loads the lap, penalty and countdown values into the fields, wires every
     * listener and starts the one-second access check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_settings);
        Intent intent = getIntent();
        // The title comes from the launching intent's extra; a missing extra gives null, which the
        // TextView shows as empty.
        String message = intent.getStringExtra(MainActivity.EXTRA_MESSAGE);
        TextView textView = findViewById(R.id.textViewTitle);
        textView.setText(message);

        EnterPSWButton = findViewById(R.id.EnterPSWButton);
        ChangeAccessCodeButton = findViewById(R.id.buttochangeaccesscode);
        // Starts disabled. Only the Handler enables it, and only for models below 101 with a
        // signal above -60.
        ChangeAccessCodeButton.setEnabled(false);
        UseLapsSw = findViewById(R.id.switchUseLaps);
        UsePensSw = findViewById(R.id.switchUsePenalties);
        LapNtext = findViewById(R.id.editTextNLaps);
        SecPerPentex = findViewById(R.id.editTextSecperPen);
        SaveButton = findViewById(R.id.buttonSave);

        Countdowntex = findViewById(R.id.editTextCountdown);
        CountDownLabel = findViewById(R.id.textViewCountdownFromLabel);

        currentBeacon = MainActivity.currentTimer;

        // Without a beacon, everything below is skipped: the spinner gets no items and no
        // listener, and no check is started. saveButton still works because it tests for null and
        // then only closes the screen.
        if (currentBeacon != null) {

            TimerModel = currentBeacon.TimerModel;
            TimerTypeSelection = currentBeacon.TimerType;
            SWVersion = currentBeacon.SWVersion;
            // A model 61 on software version 4 that reports type 1 is moved to type 19. The
            // configuration is then forced out, here and again on exit.
            if ((currentBeacon.TimerModel == 61) && (TimerTypeSelection == 1) && (SWVersion == 4))
            {
                TimerTypeSelection = 19;
                forcesave = true;
            }
            // Models above 100 keep their mode only in local preferences, default 0. Laps and
            // penalties are cleared and the controls are disabled. isBLEsettable is set to false,
            // so the one-second check never starts and saveButton sends nothing.
            if (currentBeacon.TimerModel > 100) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // The stored int is narrowed to a char, and that char is later used as a spinner
                // index; for example, a stored 16 selects position 16.
                currentBeacon.TimerTypeGUI = (char)sp.getInt(currentBeacon.deviceAddress+"_GUID",0);
                TimerTypeSelection = 0;
                currentBeacon.UseLaps = false;
                currentBeacon.stopAfterNsplits = 0;
                currentBeacon.secondsPerPenalty = 0;
                currentBeacon.isBLEsettable = false;
                EnterPSWButton.setEnabled(false);
                ChangeAccessCodeButton.setEnabled(false);
                UseLapsSw.setEnabled(false);
                UsePensSw.setEnabled(false);
                LapNtext.setFocusable(false);
                SecPerPentex.setFocusable(false);
                SaveButton.setVisibility(View.INVISIBLE);
                Countdowntex.setFocusable(false);

            }
            // The char widens back to an int. This is the position the spinner is set to further
            // down.
            TimerTypeGUISelection = currentBeacon.TimerTypeGUI;

            timerModeSelectorSpinner = findViewById(R.id.TimerModeSelectorSpinner);
            // This must come after the spinner lookup, because the method takes the spinner's
            // context and sets its adapter.
            addItemsOnModeSpinner();
            // The fields are not loaded yet, so the send uses the beacon's own laps and penalty
            // and only the type changes. A 3.0 s countdown offset goes out as 3000 ms.
            if (forcesave) {
                if ((currentBeacon != null) && currentBeacon.isPasswordGood) {
                    // the fields are not loaded yet: the timer's own settings go with the new type
                    MainActivity.SendTimeConfiguration(currentBeacon.deviceAddress, TimerTypeSelection, TimerTypeGUISelection, currentBeacon.stopAfterNsplits, currentBeacon.secondsPerPenalty, (int)(currentBeacon.CountDownOffsetSec*1000));
                }
            }
                // Runs for selections made by code, such as setSelection here and in the
                // unsupported-mode branch, as well as for selections made by the user.
                timerModeSelectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                                       @Override
                                                                       public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                                                                           // Models above 100 accept only positions 0, 16 and
                                                                           // 19, and position 7 with a single-lap warning. In
                                                                           // the 22-item list these are 1-Gate AutoStart,
                                                                           // Equestrian Barrel Racing, Equestrian Mounted
                                                                           // Shooting and 1-Gate Lap Counter AutoStart. Each of
                                                                           // these maps to type 0 below.
                                                                           if (currentBeacon.TimerModel > 100) {
                                                                               SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DisplaySettingsActivity.this);
                                                                               // The type and lap settings are reset before the
                                                                               // mode is checked, so the name mapping below starts
                                                                               // from type 0 for these models.
                                                                               TimerTypeSelection = 0;
                                                                               currentBeacon.UseLaps = false;
                                                                               currentBeacon.stopAfterNsplits = 0;
                                                                               boolean modeSupported = true;
                                                                               switch (pos) {
                                                                                   // modes supported by this hardware
                                                                                   case 0:
                                                                                   case 16:
                                                                                   case 19:
                                                                                       break;
                                                                                   case 7:
                                                                                       currentBeacon.stopAfterNsplits = 0;
                                                                                       Toast.makeText(DisplaySettingsActivity.this, "Your Timer Hardware Only Supports a Single Lap Mode", Toast.LENGTH_LONG).show();
                                                                                       break;
                                                                                   default:
                                                                                       // restore the stored mode, the rest of the selection handling still runs
                                                                                       currentBeacon.TimerTypeGUI = (char) sp.getInt(currentBeacon.deviceAddress + "_GUID", 0);
                                                                                       Toast.makeText(DisplaySettingsActivity.this, "Your Timer Hardware Does Not Support This Mode", Toast.LENGTH_LONG).show();
                                                                                       // Re-selecting the stored position triggers this
                                                                                       // listener again with that position, and that call
                                                                                       // saves and maps it normally.
                                                                                       timerModeSelectorSpinner.setSelection(currentBeacon.TimerTypeGUI);
                                                                                       modeSupported = false;
                                                                                       break;
                                                                               }

                                                                               // Only an accepted position is written back. For
                                                                               // example, picking position 16 stores 16 under the
                                                                               // device address plus "_GUID", and the next onCreate
                                                                               // reads it back.
                                                                               if (modeSupported) {
                                                                                   currentBeacon.TimerTypeGUI = (char) pos;
                                                                                   SharedPreferences.Editor editor = sp.edit();
                                                                                   editor.putInt(currentBeacon.deviceAddress + "_GUID", currentBeacon.TimerTypeGUI);
                                                                                   editor.apply();
                                                                               }
                                                                           }
                                                                           Object item = adapterView.getItemAtPosition(pos);
                                                                           if (item != null) {
                                                                               // the timer's own mode shows first: the laps and penalty loaded from it stay until another mode is chosen
                                                                               loadedModeShown = loadedModeShown && (pos == TimerTypeGUISelection);
                                                                               TimerTypeGUISelection = pos;
                                                                               TimeTypeNameSelection = item.toString();
                                                                               // These are separate if tests, not an else-if chain,
                                                                               // and nothing resets the type first except for
                                                                               // models above 100. Every name the spinner lists
                                                                               // matches one branch, except "No Timer Detected",
                                                                               // which leaves the previous type unchanged.
                                                                               if (TimeTypeNameSelection.equals("Equestrian Barrel Racing")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Equestrian 1-Gate Show Jumping")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("1-Gate AutoStart")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("1-Gate Start In-Beam")) {
                                                                                   TimerTypeSelection = 5; // Start In Beam
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate AutoStart")) {
                                                                                   // Applies the same rule onCreate uses: a model 61 on
                                                                                   // software version 4 runs its 2-Gate modes as type
                                                                                   // 19 instead of type 1.
                                                                                   if ((currentBeacon.TimerModel == 61) && (SWVersion == 4)) {
                                                                                       TimerTypeSelection = 19;
                                                                                   }
                                                                                   else {
                                                                                       TimerTypeSelection = 1; // Auto-Autogate Mode
                                                                                   }
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate Start In-Beam")) {
                                                                                   TimerTypeSelection = 9; // Start In Beam
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate Race Timer")) {
                                                                                   TimerTypeSelection = 2;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Manual Start, Finish Gate")) {
                                                                                   TimerTypeSelection = 3;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Start Gate, Manual Stop")) {
                                                                                   TimerTypeSelection = 2;
                                                                               }

                                                                               // True only for the two CountDown modes. It decides
                                                                               // whether the countdown field and its label are
                                                                               // shown.
                                                                               boolean ShowCountdownStart = false;

                                                                               if (TimeTypeNameSelection.equals("2-Gate CountDown AutoStart")) {
                                                                                   TimerTypeSelection = 16;
                                                                                   ShowCountdownStart = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate CountDown Start In-Beam")) {
                                                                                   TimerTypeSelection = 17;
                                                                                   ShowCountdownStart = true;
                                                                               }
                                                                               //lap counts
                                                                               boolean enablelapsplit = false;

                                                                               if (TimeTypeNameSelection.equals("1-Gate Lap Counter AutoStart")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                                   LapNtext.setText("99");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("1-Gate Lap Counter Start In-Beam")) {
                                                                                   TimerTypeSelection = 5; // Start In Beam
                                                                                   LapNtext.setText("99");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate Lap Counter AutoStart")) {
                                                                                   TimerTypeSelection = 14;
                                                                                   LapNtext.setText("99");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate Lap Counter Start In-Beam")) {
                                                                                   TimerTypeSelection = 15; // Start In Beam
                                                                                   LapNtext.setText("99");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Rodeo Team Roping")) {
                                                                                   TimerTypeSelection = 20; // Rodeo Team Roping
                                                                                   LapNtext.setText("1");
                                                                                   enablelapsplit = true;
                                                                               }

                                                                               if (TimeTypeNameSelection.equals("2-Gate Track Dash")) {
                                                                                   TimerTypeSelection = 9; // Start In Beam
                                                                               }

                                                                               if (TimeTypeNameSelection.equals("Football Drill 5-10-5")) {
                                                                                   TimerTypeSelection = 13;
                                                                                   LapNtext.setText("1");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Football Drill L-Drill")) {
                                                                                   TimerTypeSelection = 13;
                                                                                   LapNtext.setText("1");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Equestrian Barrel Racing")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Equestrian 2-Gate Show Jumping")) {
                                                                                   if ((currentBeacon.TimerModel == 61) && (SWVersion == 4)) {
                                                                                       TimerTypeSelection = 19;
                                                                                   }
                                                                                   else {
                                                                                        TimerTypeSelection = 1; // Auto-Autogate Mode
                                                                                   }
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Equestrian 2-Gate Show Jumping Power+Speed")) {
                                                                                   if ((currentBeacon.TimerModel == 61) && (SWVersion == 4)) {
                                                                                       TimerTypeSelection = 19;
                                                                                   }
                                                                                   else {
                                                                                       TimerTypeSelection = 1;
                                                                                   }
                                                                                   LapNtext.setText("1");
                                                                                   enablelapsplit = true;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Equestrian Mounted Shooting")) {
                                                                                   TimerTypeSelection = 0; // 1Gate, time penalties
                                                                                   // Mounted Shooting is the only mode that presets the
                                                                                   // penalty switch and the 5.0 s value. Other modes
                                                                                   // leave the penalty field as it was.
                                                                                   UsePensSw.setChecked(true);

                                                                                     SecPerPentex.setText("5.0");
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Equestrian 2-Gate Speed")) {
                                                                                   if ((currentBeacon.TimerModel == 61) && (SWVersion == 4)) {
                                                                                       TimerTypeSelection = 19;
                                                                                   }
                                                                                   else {
                                                                                       TimerTypeSelection = 1; // Auto-Autogate Mode
                                                                                   }
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Illinois Agility Test")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("505 Agility Test")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("T-Test Agility")) {
                                                                                   TimerTypeSelection = 0; // Auto-Autogate Mode
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate Staggered")) {
                                                                                   TimerTypeSelection = 18; // Two gates
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("Soccer R.A.S.T Test")) {
                                                                                   TimerTypeSelection = 19;
                                                                               }
                                                                               if (TimeTypeNameSelection.equals("2-Gate Bidirectional")) {
                                                                                   TimerTypeSelection = 19;
                                                                               }
                                                                               // Clears any lap preset left by a previously chosen
                                                                               // mode. For example, switching from a lap counter
                                                                               // ("99") to 2-Gate Race Timer leaves "0".
                                                                               if ( !enablelapsplit) {
                                                                                   LapNtext.setText("0");
                                                                               }
                                                                               // While the loaded mode is still shown, the timer's
                                                                               // stored values replace the presets. A lap counter
                                                                               // the timer saved with 3 laps shows 3, not 99.
                                                                               if (loadedModeShown) {
                                                                                   LapNtext.setText(Integer.toString(currentBeacon.stopAfterNsplits));
                                                                                   SecPerPentex.setText(Double.toString(currentBeacon.secondsPerPenalty));
                                                                                   UsePensSw.setChecked((currentBeacon.secondsPerPenalty > 0));
                                                                               }

                                                                               if (TimerTypeSelection == -1) {
                                                                                   return;
                                                                               }
                                                                               // INVISIBLE hides the countdown controls but keeps
                                                                               // their space in the layout, so the other fields do
                                                                               // not move when modes change.
                                                                               if (ShowCountdownStart) {
                                                                                   Countdowntex.setVisibility(View.VISIBLE);
                                                                                   CountDownLabel.setVisibility(View.VISIBLE);
                                                                               } else {
                                                                                   Countdowntex.setVisibility(View.INVISIBLE);
                                                                                   CountDownLabel.setVisibility(View.INVISIBLE);
                                                                               }
                                                                           }

                                                                       }

                                                                       @Override
                                                                       public void onNothingSelected(AdapterView<?> adapterView) {

                                                                   }
                                                               }
                );

                // Selects the stored GUI position; the listener above then runs for it with the
                // loaded-mode flag still true.
                timerModeSelectorSpinner.setSelection(TimerTypeGUISelection);

                stopAfterNsplits = currentBeacon.stopAfterNsplits;

                // The fields and switches start from the timer's values. UseLaps and UsePenalties
                // are true only when the matching value is above zero.
                LapNtext.setText(Integer.toString(stopAfterNsplits));
                UseLapsSw.setChecked((currentBeacon.stopAfterNsplits > 0));
                currentBeacon.UseLaps = (currentBeacon.stopAfterNsplits > 0);

                secsPerPenalty = currentBeacon.secondsPerPenalty;

                SecPerPentex.setText(Double.toString(secsPerPenalty));
                UsePensSw.setChecked((currentBeacon.secondsPerPenalty > 0));
                currentBeacon.UsePenalties = (currentBeacon.secondsPerPenalty > 0);

                // Unchecking clears both the field and the value. Checking changes nothing until a
                // count is typed, and the one-second check then keeps the switch in line with the
                // parsed count.
                UseLapsSw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!UseLapsSw.isChecked()) {
                            stopAfterNsplits = 0;
                            LapNtext.setText("0");
                        }
                    }
                });

                // Unchecking clears the penalty value and field. As with laps, the periodic
                // reparse turns the switch back on as soon as the field holds a value above zero.
                UsePensSw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!UsePensSw.isChecked()) {
                            secsPerPenalty = 0;

                            SecPerPentex.setText("0");
                        }
                    }
                });
                // The countdown field shows seconds. It is read back only by saveButton, not by
                // the periodic check.
                countdownStart = currentBeacon.CountDownOffsetSec;

                Countdowntex.setText(Double.toString(countdownStart));

                // This is only the starting state; the Handler sets the same flag again every
                // second as the access result changes.
                SaveButton.setEnabled(currentBeacon.isPasswordGood);


                // Models 60, 61, 80 and 81 show the access-code button. Models 110 and 101 hide it
                // and reset the GUI selection to 0, and every other model hides it.
                switch (TimerModel) {

                    case 110:
                        EnterPSWButton.setVisibility(View.INVISIBLE);
                        ModelNameLabel = "RM-110";
                        TimerTypeGUISelection = 0;
                        break;

                    case 60:
                        EnterPSWButton.setVisibility(View.VISIBLE);
                        ModelNameLabel = "RM-501";
                        break;

                    case 61:
                        EnterPSWButton.setVisibility(View.VISIBLE);
                        ModelNameLabel = "RM-510";
                        break;

                    case 80:
                        EnterPSWButton.setVisibility(View.VISIBLE);
                        ModelNameLabel = "RM-502 Dog Agility";
                        break;

                    case 81:
                        EnterPSWButton.setVisibility(View.VISIBLE);
                        ModelNameLabel = "RM-512 Dog Agility";
                        break;

                    case 101:
                        EnterPSWButton.setVisibility(View.INVISIBLE);
                        ModelNameLabel = "RM-101";

                        TimerTypeGUISelection = 0;
                        break;

                    default:
                        EnterPSWButton.setVisibility(View.INVISIBLE);
                        ModelNameLabel = "ArenaGear";

                        break;
                }

                // Enabled only when paramMask has every bit of this constant set; the Handler
                // repeats the same test each second.
                EnterPSWButton.setEnabled(((currentBeacon.paramMask & 0x11961L) == 0x11961L));
                // Opens a dialog for entering the supervisor code. The code is checked against the
                // timer's two check bytes, stored, and the screen then closes.
                EnterPSWButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // 1. Instantiate an AlertDialog.Builder with its constructor
                        AlertDialog.Builder builder = new AlertDialog.Builder(DisplaySettingsActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        // The layout is inflated with a null parent because the dialog supplies
                        // the container when setView is called.
                        View content =  inflater.inflate(R.layout.dialog_change_accesscode, null);

                        final EditText code = content.findViewById(R.id.editTextNewCode);
                        // 2. Chain together various setter methods to set the dialog characteristics
                        builder.setPositiveButton("Enter Code", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Text that does not parse leaves 0 and is rejected like a typed
                                // 0. Values above 9999, such as 12345, are rejected as too long.
                                // Either rejection returns before any state changes.
                                int enteredCode = 0;
                                try {

                                    enteredCode = Integer.parseInt(code.getText().toString());

                                } catch (NumberFormatException nfe) {
                                    System.out.println("Could not parse " + nfe);
                                }
                                if (enteredCode == 0) {
                                    Toast.makeText(DisplaySettingsActivity.this, "Invalid Access Code", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (enteredCode  > 9999) {
                                    Toast.makeText(DisplaySettingsActivity.this, "Access Code Too Long", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The previous result decides which message appears: losing access
                                // that was granted shows "Revoked", while never having it shows
                                // "Wrong".
                                boolean isPasswordGoodOld = currentBeacon.isPasswordGood;

                                currentBeacon.userPassword = enteredCode;
                                // the code is accepted when both scrambled check bytes match the timer's
                                boolean pswgood = (((char)(((char)((currentBeacon.userPassword^currentBeacon.currentKeyScram)*0x1C4F)&0xff)^currentBeacon.currentKeyScram)&0xff) == currentBeacon.PswCRC1);
                                pswgood = pswgood && (((char)(((char)(((currentBeacon.userPassword^currentBeacon.currentKeyScram)>>8)*0x1A6B)&0xff)^(~currentBeacon.currentKeyScram))&0xff) == currentBeacon.PswCRC2);

                                currentBeacon.isPasswordGood = pswgood;

                                if (currentBeacon.isPasswordGood) {
                                    Toast.makeText(DisplaySettingsActivity.this, "Supervisor Access Granted", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    if (isPasswordGoodOld) {
                                        Toast.makeText(DisplaySettingsActivity.this, "Supervisor Access Revoked", Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        Toast.makeText(DisplaySettingsActivity.this, "Wrong Access Code", Toast.LENGTH_LONG).show();
                                    }
                                }
                                // The entered code is stored under the device address whether it
                                // was accepted or not, so the stored code is always the last one
                                // entered.
                                savePsw(enteredCode);

                                 // Closes the screen. With forcesave and an accepted code,
                                 // goBackToMain first sends the configuration.
                                 goBackToMain(); //resend settings
                            }
                        });
                        builder.setNegativeButton("Cancel", null);

                        builder.setView(content);
                        // 3. Get the AlertDialog from create()
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                // Changing the code requires the beam quality of gate 0 to be zero and the phone
                // to be very close to the timer. The new code is then sent through
                // MainActivity.SendNewPSW.
                ChangeAccessCodeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                            if (currentBeacon != null) {

                                try {
                                    // Any exception here, for example from a null gates array or
                                    // an empty one, ends the click with no message.
                                    if (currentBeacon.gates[0].beamQuality != 0) {
                                        Toast.makeText(DisplaySettingsActivity.this, "Please Turn off Black Box first", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } catch (Exception e) {
                                    return;
                                }

                                // Needs a signal stronger than -50. With -45 the dialog opens;
                                // with -55 only the hint shows, even though the button is enabled
                                // down to -60.
                                boolean isVeryClose = (currentBeacon.latestRssi > -50.0f);
                                if (!isVeryClose) {
                                    Toast.makeText(DisplaySettingsActivity.this, "Please Get Closer to Gray Box", Toast.LENGTH_SHORT).show();
                                }
                                else {

                                    // 1. Instantiate an AlertDialog.Builder with its constructor
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DisplaySettingsActivity.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View content = inflater.inflate(R.layout.dialog_change_accesscode, null);

                                    // The same dialog layout as the entry dialog is used; its
                                    // multiline text is filled with the reset steps.
                                    final TextView msg = content.findViewById(R.id.editTextMultiline);

                                    msg.setText("To Reset the Access Code follow these instructions:\n1- Turn OFF the Start Gate Gray and Black boxes\n2- Place this device within 2 feet of the gray unit\n3- Turn ON just the gray box (with the physical power switch)\n4- Wait 5 seconds, enter a new code and hit OK.\n You must do this within 30 seconds\n5- Turn ON the black unit.");

                                    final EditText code = content.findViewById(R.id.editTextNewCode);
                                    // 2. Chain together various setter methods to set the dialog characteristics
                                    builder.setPositiveButton("Enter New Code", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            int newCode = 0;
                                            try {

                                                newCode = Integer.parseInt(code.getText().toString());

                                            } catch (NumberFormatException nfe) {
                                                System.out.println("Could not parse " + nfe);
                                            }
                                            // Uses the same input rule as code entry: unparsable
                                            // text or 0 is invalid, and anything above 9999 is too
                                            // long.
                                            if (newCode == 0) {
                                                Toast.makeText(DisplaySettingsActivity.this, "Invalid Access Code", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            if (newCode > 9999) {
                                                Toast.makeText(DisplaySettingsActivity.this, "Access Code Too Long", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // The distance is checked again at the moment of
                                            // confirming. Here exactly -50 counts as close, while
                                            // the opening test needs a value above -50.
                                            boolean isStillClose = !(currentBeacon.latestRssi < -50.0f);
                                            if (!isStillClose) {
                                                Toast.makeText(DisplaySettingsActivity.this, "Failure, Please get Closer and try again", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            currentBeacon.userPassword = newCode ;
                                            // The screen closes only if the send was queued.
                                            // Otherwise the dialog still dismisses on its button
                                            // and this screen stays open.
                                            boolean queued = MainActivity.SendNewPSW(currentBeacon.deviceAddress, newCode);

                                            if (queued) {
                                                goBackToMain(); //resend settings
                                            }

                                        }
                                    });
                                    builder.setNegativeButton("Cancel", null);
                                    builder.setCancelable(true);
                                    builder.setView(content);
                                    // 3. Get the AlertDialog from create()
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                    }
                });
                // Starts the one-second loop only for settable timers. Models above 100 had this
                // flag cleared, so the loop never starts for them.
                if (currentBeacon.isBLEsettable) {
                    timeoutMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_ISPASSWORDGOOD, 1000);
                }
            }
        }

    /**
     * The single exit path for saving, code entry and code change. It resends only in the
     * forcesave case, using the field values last parsed by the Handler or by saveButton.
     */
    private void goBackToMain() {
        if (forcesave) {
            if ((currentBeacon != null) && currentBeacon.isPasswordGood) {
                MainActivity.SendTimeConfiguration(currentBeacon.deviceAddress, TimerTypeSelection, TimerTypeGUISelection, stopAfterNsplits, secsPerPenalty, (int)(countdownStart*1000));
            }
        }
        // finish ends the activity, and onDestroy then stops the periodic check.
        finish();
    }

    /**
     * Passing null removes every pending message and callback of this handler.
     */
    @Override
    protected void onDestroy() {
        // the check reposts itself each second: it ends with the screen
        timeoutMsgHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Message codes for timeoutMsgHandler. Only MSG_CHECK_ISPASSWORDGOOD does any work or posts
     * again.
     */
    final int MSG_CHECK_ISPASSWORDGOOD = 1;
    final int MSG_ABORT_BLE_CONNECTION = 2;
    /**
     * 15 * 60 * 1000 is 900000 milliseconds, that is 15 minutes.
     */
    final int RESET_RATE = 15 * 60 * 1000;

    /**
     * Created with no looper argument while the activity is constructed, so its messages run on
     * that thread and may touch the views directly.
     */
    Handler timeoutMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When the beacon is missing or no longer settable, the message is dropped without
            // posting again, which ends the loop.
            if ((currentBeacon != null) && currentBeacon.isBLEsettable) {
                switch (msg.what) {
                    case MSG_CHECK_ISPASSWORDGOOD:
                        // The button is enabled only while the mask test holds. The first check
                        // byte is tested first, and the second only if the first matches. The
                        // "Granted" toast appears only on a change from denied to granted.
                        if ((currentBeacon != null) && (currentBeacon.paramMask & 0x11961L) ==  0x11961L) {
                            EnterPSWButton.setEnabled(true);
                            boolean isPasswordGoodOld = currentBeacon.isPasswordGood ;
                            // the code is accepted when both scrambled check bytes match the timer's
                            boolean pswgood = ((char)(((char)((currentBeacon.userPassword^currentBeacon.currentKeyScram)*0x1C4F)&0xff)^currentBeacon.currentKeyScram)&0xff) == currentBeacon.PswCRC1;
                            if (!pswgood) {
                                currentBeacon.isPasswordGood = false;
                            }
                            else {
                                pswgood = (((char)(((char)(((currentBeacon.userPassword^currentBeacon.currentKeyScram)>>8)*0x1A6B)&0xff)^(~currentBeacon.currentKeyScram))&0xff) == currentBeacon.PswCRC2);
                                if (!pswgood) {
                                    currentBeacon.isPasswordGood = false;
                                }
                                else {
                                    currentBeacon.isPasswordGood = true;
                                    if (!isPasswordGoodOld) {
                                        Toast.makeText(DisplaySettingsActivity.this, "Supervisor Access Granted", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            // While access is denied, these calls disable editing; they re-enable
                            // it on the first tick after access is granted.
                            SaveButton.setEnabled(currentBeacon.isPasswordGood);
                        } else {
                            EnterPSWButton.setEnabled(false);
                        }
                        if (currentBeacon != null) {
                            SaveButton.setEnabled(currentBeacon.isPasswordGood);

                            // The code-change button depends on the model being below 101 and a
                            // signal above -60. For example, -58 enables it and -62 disables it.
                            ChangeAccessCodeButton.setEnabled((currentBeacon.TimerModel < 101) && (currentBeacon.latestRssi > -60.0f));
                            UseLapsSw.setEnabled(currentBeacon.isPasswordGood);
                            UsePensSw.setEnabled(currentBeacon.isPasswordGood);
                            LapNtext.setEnabled(currentBeacon.isPasswordGood);
                            SecPerPentex.setEnabled(currentBeacon.isPasswordGood);
                            SaveButton.setEnabled(currentBeacon.isPasswordGood);
                               Countdowntex.setEnabled(currentBeacon.isPasswordGood);
                               CountDownLabel.setEnabled(currentBeacon.isPasswordGood);
                        }
                        // The fields are reparsed each tick, so goBackToMain sends what was last
                        // typed. Text such as "3" turns the laps switch on, and an empty field
                        // fails to parse, becomes 0 and turns it off.
                        String StopAfterNStr = LapNtext.getText().toString();
                        secsPerPenalty = 0.0;
                        try {

                            stopAfterNsplits = Integer.parseInt(StopAfterNStr);
                        } catch(Exception e){
                            stopAfterNsplits = 0;
                        }

                        UseLapsSw.setChecked((stopAfterNsplits > 0));

                        String SecPerPenStr = SecPerPentex.getText().toString();
                        try {

                            secsPerPenalty = Double.parseDouble(SecPerPenStr);

                        } catch(Exception e){
                            secsPerPenalty = 0.0;
                        }
                        UsePensSw.setChecked((secsPerPenalty > 0.0));
                        // Posts the next tick one second later. Because only this case posts
                        // again, the loop runs as long as every tick takes this path.
                        timeoutMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_ISPASSWORDGOOD, 1000);
                        break;

                    case MSG_ABORT_BLE_CONNECTION:
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Builds the mode list for the beacon's model and selects its stored position. Models 60, 101
     * and 110 get 22 names and model 61 gets 28. Models 80 and 81 get an empty list, and every
     * other model gets a single placeholder.
     */
    public void addItemsOnModeSpinner() {

        if (currentBeacon == null)
            return;

        List<String> TimerModes = new ArrayList<String>();

        switch (TimerModel) {

            case 60:
            case 61:
            case 101:
            case 110:

                TimerModes.add("1-Gate AutoStart");
                TimerModes.add("1-Gate Start In-Beam");
                TimerModes.add("2-Gate AutoStart");
                TimerModes.add("2-Gate Start In-Beam");
                TimerModes.add("2-Gate Race Timer");
                TimerModes.add("Start Gate, Manual Stop");
                TimerModes.add("Manual Start, Finish Gate");
                    TimerModes.add("1-Gate Lap Counter AutoStart");
                    TimerModes.add("1-Gate Lap Counter Start In-Beam");
                    TimerModes.add("2-Gate Lap Counter AutoStart");
                    TimerModes.add("2-Gate Lap Counter Start In-Beam");

                    TimerModes.add("2-Gate CountDown AutoStart");
                    TimerModes.add("2-Gate CountDown Start In-Beam");

                    TimerModes.add("2-Gate Track Dash");
                TimerModes.add("Football Drill 5-10-5");
                TimerModes.add("Football Drill L-Drill");

                TimerModes.add("Equestrian Barrel Racing");
                TimerModes.add("Equestrian 2-Gate Show Jumping");
                TimerModes.add("Equestrian 2-Gate Show Jumping Power+Speed");
                TimerModes.add("Equestrian Mounted Shooting");
                TimerModes.add("Equestrian 2-Gate Speed");
                // The six extra modes come before Rodeo Team Roping, so Rodeo is position 21 on
                // models 60, 101 and 110 but 27 on model 61. Positions 0 to 20 name the same modes
                // on all four models.
                if (TimerModel == 61) {
                    TimerModes.add("Illinois Agility Test");
                    TimerModes.add("505 Agility Test");
                    TimerModes.add("T-Test Agility");
                    TimerModes.add("2-Gate Staggered");
                    TimerModes.add("2-Gate Bidirectional");
                        TimerModes.add("Soccer R.A.S.T Test");
                }
                TimerModes.add("Rodeo Team Roping");
                break;

            case 81:
            case 80:
                // no selectable modes
                break;

            default:
                TimerModes.add("No Timer Detected");
                break;
        }

        // The adapter takes the spinner's own context, so the spinner must be looked up before
        // this method runs.
        ArrayAdapter dataAdapter = new ArrayAdapter(
                timerModeSelectorSpinner.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                TimerModes
        );

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timerModeSelectorSpinner.setAdapter(dataAdapter);

        // An out-of-range stored position falls back to 0. For example, 25 on a 22-item list
        // selects 1-Gate AutoStart. A char is never negative, so only the upper bound needs
        // checking.
        if (currentBeacon.TimerTypeGUI < TimerModes.size()) {
            String myString = TimerModes.get(currentBeacon.TimerTypeGUI);

            //set the default according to value
            if (timerModeSelectorSpinner.getCount() > 1) {
                // Searches by name for the item at the stored position. The names are unique, so
                // the first match is that same position.
                for (int i = 0; i < timerModeSelectorSpinner.getCount(); i++) {

                    String s = String.valueOf(timerModeSelectorSpinner.getItemAtPosition(i));
                    if (s.equals(myString)) {
                        timerModeSelectorSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
        else {
            timerModeSelectorSpinner.setSelection(0);
        }
    }


    /**
     * Takes a View so it fits the form of a click handler. It parses the three fields and sends
     * them only when the timer is settable and access is granted, and the screen closes either
     * way.
     */
    public void saveButton(View view) {
        if ((currentBeacon != null) && currentBeacon.isBLEsettable) {
            String StopAfterNStr = LapNtext.getText().toString();
            // Both values are reset before parsing, so a failed parse leaves 0 instead of an older
            // value.
            secsPerPenalty = 0.0;
            countdownStart = 0.0;
            try {

                stopAfterNsplits = Integer.parseInt(StopAfterNStr);
            } catch (Exception e) {
                stopAfterNsplits = 0;
            }

            String SecPerPenStr = SecPerPentex.getText().toString();
            try {

                secsPerPenalty = Double.parseDouble(SecPerPenStr);

            } catch (Exception e) {
                secsPerPenalty = 0.0;
            }



            // Countdown text such as "2.5" becomes 2.5 seconds and is sent as 2500 ms. Text that
            // does not parse is sent as 0.
            String CountdownFrom = Countdowntex.getText().toString();
            try {

                countdownStart = Double.parseDouble(CountdownFrom);

            } catch (Exception e) {
                countdownStart = 0.0;
            }
            if ((currentBeacon != null) && currentBeacon.isPasswordGood) {
                MainActivity.SendTimeConfiguration(currentBeacon.deviceAddress, TimerTypeSelection, TimerTypeGUISelection, stopAfterNsplits, secsPerPenalty, (int)(countdownStart*1000));
            }
        }
        goBackToMain();
    }

    /**
     * Stores the code under the bare device address. This key is separate from the address plus
     * "_GUID" key that holds the mode position.
     */
    private void savePsw(int psw) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(currentBeacon.deviceAddress,psw);
        editor.apply();
    }

}

/*
 * Keeps the live state of one timer device seen over the radio: signal strength, battery levels,
 * run status, start and finish times and a list of recorded laps. Static helpers decode fields
 * from raw packet bytes, and callers pass the decoded values into setters such as setStartTime,
 * setFinishTime and setLatestRssi. currentTime and waitTime turn the stored millisecond timestamps
 * into displayed seconds against the system clock. addLap files laps into mlapItems with newer
 * runs near the front, and addPenaltyToLastLap and removeLap then edit that same list.
 */
package net.altador.rangemastertimerv2;

import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The model class for representing a Beacon.
 */
public class SampleBeacon {
    private static final String TAG = SampleBeacon.class.getSimpleName();
    /**
     * Every Log call in the class is gated on this flag.
     */
    public final static boolean VDBG = true;

    /**
     * Millisecond timestamp; while running, currentTime subtracts it from System.currentTimeMillis
     * to get elapsed seconds.
     */
    public long startTime;
    public long lastDetectedTimestamp;
    public long finishTime;
    public boolean running;
    public boolean reseted;
    public byte rssiIcon;
    /**
     * Newest entries sit near index 0; addLap trims the tail and addPenaltyToLastLap writes index
     * 0.
     */
    public ArrayList<lapItem> mlapItems;
    /**
     * Shown by currentTime, divided by 1000, only while the timer is reset and isCountDown is set.
     */
    public long CountDownOffsetMs;

    public long CountDownOffsetMsMSB;
    public double CountDownOffsetSec;
    public String ErrorMessage;

    public boolean UsePenalties = false;
    public double secondsPerPenalty = 1;
    public int nextID = 1;
    public boolean isTwoBeam = false;
    public boolean isBLEsettable = false;
    public boolean powered = true;
    public boolean isCountDown = false;
    public int stopAfterNsplits = 0;
    public boolean UseLaps = false;
    public int GateDistanceUnits;
    public int GateDistance;

    public int userPassword = 1234;
    public boolean isPasswordGood = false;
    public char PswCRC1;
    public char PswCRC2;
    public char TimerTypeGUI = 0xff;
    public int CurrentPartID = 0;
    public int SWVersion = 0;
    public int HWVersion = 0;
    long paramMask = 0;
    boolean UseClass = true;
    public boolean captureOddEvents;

    public int previousRunID;
    public boolean newLapAvailable = false;
    public int runID = 0;
    public int runID_offset = 0;
    public byte SplitCount = 0;
    public int GateCount = 0;
    public int runnersInTrack = 0;
    public int GateID = 0;

    public int currentKeyScram;
    public int RcvCurrentParticipantNumber;
    public int beamQuality;
    public String name;//name from packet
    public float battery;
    public float temperature;
    /**
     * Added to the stopped time in currentTime only when below 300.
     */
    public double currentPenalty;
    public byte txBat;
    public byte rxBat;
    public String deviceAddress;//mac address
    public char repeaterByte1;
    public char repeaterByte2;
    /**
     * The constructor allocates 16 gate and 100 split slots, all null; no elements are created
     * here.
     */
    public gates_t gates[];
    public splits_t splits[];
    public char TimerType = 0xff;
    public char previousTimerStatus = 0;
    public char timerStatus = 0;
    public int TimerModel = 0;
    public boolean NameChanged = false;
    public String status;
    public boolean txBatValid;


    /**
     * Exponential moving average in dBm driven by setLatestRssi; setRadioOK(false) drops it to
     * -120.
     */
    public double latestRssi = -100;//avg. signal strength
    public boolean radioOK = false;
    public boolean lastLap;
    /**
     * Accumulated time of the latest lap accepted by addLap; currentTime shows it while stopped.
     */
    public double lastLapInterval = 0;
    public boolean isRM_2d;

    public long lastRunNumber = -1;
    public long runNumber = -1;
    /**
     * Set by setReseted, copied into the next lap addLap stores, then cleared there.
     */
    public boolean firstAfterReset = true;

    /**
     * The raw rssi seeds latestRssi without averaging; battery and temperature start at -1, the
     * same value the telemetry decoders return for unknown.
     */
    public SampleBeacon(String deviceAddress, int rssi, String name, long timestamp) {
        this.deviceAddress = deviceAddress;


        this.latestRssi = rssi;
        this.name = name;
        lastDetectedTimestamp = timestamp;
        this.startTime = timestamp;
        this.UseLaps = false;
        this.UsePenalties = false;
        this.battery = -1;
        this.temperature = -1;
        mlapItems = new ArrayList<lapItem>();
        gates = new gates_t[16];
        splits = new splits_t[100];
    }

    public void setLatestRssi(double rssi) {
        // Each sample moves the average 5% toward the reading: an average of -90 and a reading of
        // -70 gives -85.5 - 3.5 = -89, which the bands below turn into icon 3.
        this.latestRssi = this.latestRssi * 0.95 + rssi * 0.05;

        if (this.latestRssi > -85) {
            this.rssiIcon = 4;//best possible
        } else if (this.latestRssi > -90) {
            this.rssiIcon = 3;
        } else if (this.latestRssi > -95) {
            this.rssiIcon = 2;
        } else if (this.latestRssi > -97) {
            this.rssiIcon = 1;//really bad
        } else {
            this.rssiIcon = 0;//really bad
        }
    }

    /**
     * Passing true only sets the flag; passing false also overwrites the display fields with the
     * values the inline comments mark as hidden.
     */
    public void setRadioOK(boolean ok) {
        this.radioOK = ok;
        if (!ok) {
            latestRssi = -120;
            rssiIcon = 0;// do not show any signal strength
            rxBat = 6; // dont show any battery
            txBat = 6; // dont show any battery
            beamQuality = 4; // dont show any beam status
        }
    }

    public void setStartTime(long startTime) {
        long delta = Math.abs(startTime - this.startTime);
        // A jump of more than 1000 ms replaces the start time; smaller differences are blended
        // 95/5, so stored 10000 and new 10400 give (950000 + 52000) / 100 = 10020.
        if (delta > 1000) {
            this.startTime = startTime;
        } else {
            this.startTime = (this.startTime * 95 + startTime * 5) / 100L;
        }
        // Any start-time update marks the radio as working.
        this.radioOK = true;
    }

    public void setFinishTime(long finishTime) {
        // Also clears running, so currentTime switches to lastLapInterval; waitTime counts from
        // this value.
        this.finishTime = finishTime;
        this.running = false;
        this.radioOK = true;
    }

    public void setRunNumber(long runNumber) {
        this.runNumber = runNumber;
    }

    /**
     * lastLap is cleared and firstAfterReset set on every call, even with false.
     */
    public void setReseted(boolean reseted) {
        this.reseted = reseted;
        this.lastLap = false;
        this.firstAfterReset = true;
        // Only a reset that arrives while running stops the timer and flips captureOddEvents.
        if (reseted && this.running) {
            this.running = false;
            this.captureOddEvents = !this.captureOddEvents;
        }
    }

    public void setlastLap(boolean lastLap) {
        this.lastLap = lastLap;
    }

    public void start() {
        this.running = true;
        this.startTime = System.currentTimeMillis();
        this.reseted = false;
        // Called with false, this still clears lastLap and sets firstAfterReset; captureOddEvents
        // is not touched.
        setReseted(false);
    }

    public void update(String deviceAddress, int rssi, long timestamp) {
        this.deviceAddress = deviceAddress;
        // Unlike setLatestRssi, this replaces the average with the raw reading.
        this.latestRssi = rssi;
        this.lastDetectedTimestamp = timestamp;
    }

    /**
     * Seconds since finishTime, capped at 3599.999; a finishTime later than the system clock gives
     * 0.
     */
    public double waitTime() {
        double c;
        c = (double) (System.currentTimeMillis() - this.finishTime) / 1000.0;
        if (c > 3599.999) {
            c = 3599.999;
        }
        if (c < 0) {
            return 0;
        }
        return c;
    }

    public double currentTime() {
        double c = 0;
        // Three cases: running gives elapsed time since startTime; stopped gives lastLapInterval
        // plus any penalty below 300; reset gives the countdown offset or 0.
        if (!this.reseted) {
            if (this.running) {
                c = (double) (System.currentTimeMillis() - this.startTime) / 1000.0;
            } else {
                c = this.lastLapInterval;
                if (this.currentPenalty < 300) {
                    c += this.currentPenalty;
                }
            }
        } else {
            if (this.isCountDown) {
                c = ((double) CountDownOffsetMs) / 1000.0;
            } else {
                c = 0;//timer not started
            }
        }

        // The displayed value is capped at 35999.99 s.
        if (c > 35999.99) {
            c = 35999.990;//hide the problem for now
        }

        if (c < 0) {
            return 35999.99;//hide the problem for now
        }

        return c;
    }

    /**
     * Removes only the first entry matching both run and lap number; with no match the list is
     * left unchanged.
     */
    public void removeLap(int runID, int id) {
        if (this.mlapItems.size() > 0) {
            int i = 0;
            while (i < this.mlapItems.size()) {
                lapItem t = this.mlapItems.get(i);
                if (t.RunID == runID && t.lapNumber == id) {
                    this.mlapItems.remove(i);
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Returns false on an empty list. Otherwise it writes to the newest lap, at the front of
     * mlapItems, since addLap keeps the newest run first. A value below 300 is seconds. A value
     * of 300 or more is faults, so 302 gives 2 faults and 0 s.
     */
    public boolean addPenaltyToLastLap(double penalty) {
        if (this.mlapItems.size() == 0) {
            return false;
        } else {
            double time = 0;
            int faults = 0;

            if (penalty < 300) {
                time = penalty;
                faults = 0;
            } else {
                time = 0;
                faults = (int) (penalty - 300);
            }

            // Both fields are overwritten, not added to, so a second call replaces the first
            // penalty.
            this.mlapItems.get(0).penaltySeconds = time;
            this.mlapItems.get(0).faults = faults;
        }
        return true;
    }

    /**
     * Builds a lapItem and places it in mlapItems by session, run and lap number; a lap already
     * stored for the same run and number only gets its lapInterval replaced.
     */
    public void addLap(int runID, int sessionID, int id, double time, double accuTime, boolean lastLap, int participantID, String inClass, boolean isTwoBeamTimer) {
        lapItem t = null;


        // RoundingMode.FLOOR truncates rather than rounds: 12.3459 becomes 12.345, or 12.34 for a
        // two-beam timer.
        DecimalFormat df = new DecimalFormat("#.###");
        if (isTwoBeamTimer) {
            df = new DecimalFormat("#.##");
        }

        df.setRoundingMode(RoundingMode.FLOOR);
        double trimmedTime;
        try {
            trimmedTime = Double.valueOf(df.format(time));
        } catch (Exception e) {
            trimmedTime = time;
        }

        // A lap whose trimmed time and accumulated time are both zero or less is dropped without
        // any change to state.
        if ((trimmedTime > 0) || (accuTime > 0)) {
            // lastLapInterval is set before placement, even when the lap later turns out to be a
            // duplicate.
            this.lastLapInterval = accuTime;
            // The stamp is the wall-clock time of arrival, hours and minutes only.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            Date d = Calendar.getInstance().getTime();
            t = new lapItem();
            t.Date = sdf.format(d);
            t.lapInterval = trimmedTime;
            t.AccTime = accuTime;
            t.lapNumber = id;
            t.Class = inClass;
            t.participantID = participantID;
            t.lastLap = lastLap;
            t.running = this.running;
            t.UseLaps = this.UseLaps;
            t.UsePenalties = this.UsePenalties;
            t.RunID = runID;
            t.SessionID = sessionID;
            t.firstAfterReset = this.firstAfterReset;
            t.isRM_2d = isTwoBeamTimer;

            if (id == 1) {
                t.lapInterval = t.AccTime;//for correctness of the first item. There might have been a late start, which caused wrong results if there was no correction
            }

            this.firstAfterReset = false;
            // The trim runs before insertion, so the list settles at 501 entries: 501 drops to
            // 500, then the add makes 501 again.
            if (mlapItems.size() > 500) mlapItems.remove(mlapItems.size() - 1);
            if (VDBG) Log.d(TAG, "mlapItems.size =" + mlapItems.size());

            if (mlapItems.size() == 0) {
                mlapItems.add(0, t);
            } else {
                boolean addingNow = false;
                boolean runIdFound = false;//we saw that at least some runID events have ben processed.
                int i = 0;
                // Default insert position is the end of the list, used when matching entries exist
                // but no slot is chosen.
                int bestFit = mlapItems.size();//position where to add if there is no exact match

                // Example: list [run 5 lap 2, run 5 lap 1], session 1; run 5 lap 3 matches at i=0
                // and 3 > 2 puts it first; run 6 lap 1 fails the run test at i=0 but 6 > 5 in the
                // same session also puts it first.
                while (i < mlapItems.size()) {
                    lapItem oldT = mlapItems.get(i);
                    // && binds tighter than ||: either the session matches, or the run matches in
                    // an entry whose session is 0.
                    if ((sessionID == oldT.SessionID) || (runID == oldT.RunID) && (oldT.SessionID == 0)) {
                        runIdFound = true;
                    }

                    if (runID == oldT.RunID) {
                        if (runIdFound) {
                            // Inserting before the first lower lap of the run keeps laps within a
                            // run in descending order.
                            if (id > oldT.lapNumber) {
                                addingNow = true;
                                mlapItems.add(i, t);//we have a match, so add this item right here!
                                break;
                            } else if (id == oldT.lapNumber) {//replace it, new data must be better!
                                // Only lapInterval changes, using the untrimmed time; AccTime and
                                // the other fields keep their old values.
                                oldT.lapInterval = time;
                                return;
                            }
                            // A higher stored lap number moves the fallback position to just after
                            // this entry.
                            bestFit = i + 1;
                        }
                    } else {//try a new one
                        // In the same session, a new lap goes ahead of the first entry with a
                        // smaller run number.
                        if ((runID > oldT.RunID) && (sessionID == oldT.SessionID)) {

                            addingNow = true;
                            mlapItems.add(i, t);
                            break;
                        }
                    }
                    i++;
                }

                // With no entry from the same session, the lap is treated as newest and goes to
                // the front.
                if (!runIdFound) {
                    mlapItems.add(0, t);
                } else {
                    if (!addingNow) {
                        mlapItems.add(bestFit, t);
                    }
                }
            }
        }
        return;
    }


    @Override
    public String toString() {
        // String.format uses the default locale, so the decimal separator can vary; rssi is
        // truncated to an int.
        return String.format("%s\n%ddBm  \nrun: %s   \nlast Time: %s",
                this.name,
                (int) this.latestRssi
                , (String.format("%.3f", this.currentTime())),
                (String.format("%.3f", (float) this.lastLapInterval))
        );
    }

    public static String getInstanceId(byte[] packet) {
        StringBuilder instanceIdBuilder = new StringBuilder();
        // Bytes 12 to 17 become hex without zero padding, so 0x0A appends "a", not "0a"; the
        // packet needs at least 18 bytes.
        for (int i = 12; i < 18; i++) {
            instanceIdBuilder.append(Integer.toHexString(packet[i] & 0xFF));
        }
        return instanceIdBuilder.toString();
    }

    public static float getTlmBattery(byte[] packet) {
        // Byte 1 is the version; for version 0, bytes 2 and 3 are big-endian millivolts, so 0x0B
        // 0xB8 gives 3000 / 1000 = 3.0 V.
        if (packet[1] == 0x00) {
            // Eddystone-TLM v0.0 - Battery Voltage
            return (((packet[2] & 0xff) << 8) + (packet[3] & 0xff)) / 1000.0f;
        } else {
            if (VDBG) Log.w(TAG, "Unknown telemetry version");
            return -1.0f;
        }
    }

    public static float getTlmTemperature(byte[] packet) {
        if (packet[1] == 0x00) {
            // The pair 0x80 0x00 marks no sensor and returns -1.
            if (packet[4] == (byte) 0x80 && packet[5] == (byte) 0x00) {
                if (VDBG) Log.w(TAG, "Temperature not supported");
                return -1.0f;
            }
            // Eddystone-TLM v0.0 - Temperature
            return ((packet[4] << 8) + (packet[5] & 0xff)) / 256.0f;
        } else {
            if (VDBG) Log.w(TAG, "Unknown telemetry version");
            return -1.0f;
        }
    }


    public static byte getAGT1flags(byte[] packet) {
        return packet[1];
    }

    public static byte getAGT1RxBat(byte[] packet) {
        // Low nibble of byte 2; for 0x45 this gives 5.
        return (byte) (packet[2] & 0xF);
    }

    public static byte getAGT1TxBat(byte[] packet) {
        // The mask drops the sign bits >> brings in, so 0x45 gives 4 and 0xF5 gives 15.
        return (byte) ((packet[2] >> 4) & 0xF);
    }

    public static long getAGT1currentTime(byte[] packet) {
        // Bytes 3 to 6 read as an unsigned 32-bit little-endian number; 0xFFL stops sign
        // extension, so 01 00 00 00 gives 1.
        long temp = 0;
        for (int i = 0; i < 4; i++)
            temp += (packet[i + 3] & 0xFFL) << (8 * i);
        return temp;
    }

    public static long getAGT1event0Time(byte[] packet) {
        // Same layout as getAGT1currentTime, taken from bytes 7 to 10.
        long temp = 0;
        for (int i = 0; i < 4; i++)
            temp += (packet[i + 7] & 0xFFL) << (8 * i);
        return temp;
    }

    public static long getAGT1event1Time(byte[] packet) {
        // Same layout again, from bytes 11 to 14.
        long temp = 0;
        for (int i = 0; i < 4; i++)
            temp += (packet[i + 11] & 0xFFL) << (8 * i);
        return temp;
    }

    public static String getAGT1Name(byte[] packet) {
        // Reads bytes 2 to 17 up to the first zero; each byte is cast to char alone, so bytes of
        // 0x80 and above become chars 0xFF80 to 0xFFFF.
        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            if ((char) packet[i] == 0) break;
            nameBuilder.append((char) packet[i]);
        }
        return nameBuilder.toString();
    }
}

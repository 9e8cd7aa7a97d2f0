/*
 * Mutable record of one lap, filled in and placed by SampleBeacon.addLap; addPenaltyToLastLap
 * later sets penaltySeconds and faults, and removeLap matches on RunID and lapNumber.
 */
package net.altador.rangemastertimerv2;

public class lapItem {

	public String Date;

	public double lapInterval;
	public long lapNumber;
	public String Class;
	public int participantID;
	public boolean lastLap;
	public boolean running;
	public boolean UseLaps;
	public boolean UsePenalties = false;
	public double AccTime;
	public double penaltySeconds = 0;
	public int faults;
	public boolean firstAfterReset;
	public int SessionID;
	public int RunID;
	public boolean isRM_2d;
}

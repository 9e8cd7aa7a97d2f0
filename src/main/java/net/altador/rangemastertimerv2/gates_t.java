package net.altador.rangemastertimerv2;

/**
 * Per-gate status record. Battery fields use the level codes listed beside rxBat and txBat.
 */
final class gates_t 
{
	byte status;		//raw status info
	byte rxBat; 		//(1=quarter battery, 2= half, 3=three quarters, 4 = full, 5 = fully charged)
	byte txBat;  		//(1=quarter battery, 2= half, 3=three quarters, 4 = full, 5 = fully charged, 0 = no battery)
	byte state;
	byte ID;
	byte beamQuality;	//best possible beamquality of a couple of gates
	int MAC;
	int LastBeamTime;
	boolean rxBatValid;
	boolean txBatValid;
}

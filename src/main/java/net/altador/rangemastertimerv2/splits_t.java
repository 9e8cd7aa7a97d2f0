package net.altador.rangemastertimerv2;

/**
 * Holds one split of a run.
 */
final class splits_t {
    int  runID;
    int  splitNumber;       // splits in the run
    double lapTime;         // timing from start to 'n-1' split
    double splitTime;       // timing from the n-1 split
    boolean valid;
    /**
     * An entry is not valid until this is called and valid is set later.
     */
    protected void onCreate() {
        valid=false;
    }
}

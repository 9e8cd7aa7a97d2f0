package net.altador.rangemastertimerv2;

/**
 * A GATT request that the device or the stack refused.
 */
public class GattException extends Exception {

    public GattException(String message) {
        super(message);
    }
}

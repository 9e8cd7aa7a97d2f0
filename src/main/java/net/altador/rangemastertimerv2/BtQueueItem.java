/*
 * Mutable holder with public fields and no behavior; callers set each field directly.
 */
package net.altador.rangemastertimerv2;

public class BtQueueItem {
    public String deviceAddress;
    public byte opcode;
    public int data;
    public double time;
    public boolean readback;
    public int userPSW;
}

/*
 * Computes an int load direction for a BroadcastDataNG: bit 31 flags expansion, the low 31 bits
 * hold a position, and 0 is invalid.
 */
package de.evlator.klack.model.broadcast;

public interface IBroadcastLoadDirectionAdapter {
    public static final int LOAD_DIRECTION_FLAG_MASK = 0x80000000;
    public static final int LOAD_DIRECTION_FLAG_EXPAND = 0x80000000;
    public static final int LOAD_DIRECTION_POSITION_MASK = 0x7fffffff;
    public static final int LOAD_DIRECTION_INVALID = 0x0;

    int calulateLoadDirection(BroadcastDataNG data);
}

package com.obvalin.metering.datastructure;

/**
 * How long the meter has gone without a good GPS fix: up to 2 minutes, 2 to 3.5, over 3.5, and
 * 6 minutes or more. Kept in Prefs under "gps_state" by its ordinal.
 */
public enum GpsState {
    ZERO_TWO(0), TWO_LESS_FOUR(1), GREATER_FOUR(2), GREATER_SIX(3);

    private final int ordinal;

    GpsState(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}

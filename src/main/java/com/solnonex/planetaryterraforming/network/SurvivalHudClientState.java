/*
 * accept stores a payload together with the time it arrived, current filters that pair, and clear
 * resets both so reads stay inactive until the next accept.
 */
package com.solnonex.planetaryterraforming.network;

/** Client-side buffer of the latest survival HUD payload; stale data reads as inactive. */
public final class SurvivalHudClientState {
    /**
     * Example: a payload accepted at t=10000 ms is returned through t=13000 and reads as inactive
     * from t=13001, because the age must exceed 3000.
     */
    private static final long STALE_AFTER_MS = 3_000L;
    private static volatile SurvivalHudPayload latest = SurvivalHudPayload.inactive();
    private static volatile long lastUpdateMillis = 0L;

    private SurvivalHudClientState() {}

    public static void accept(SurvivalHudPayload payload) {
        // A null payload is stored as the inactive placeholder, so current never has to handle
        // null.
        latest = payload != null ? payload : SurvivalHudPayload.inactive();
        lastUpdateMillis = System.currentTimeMillis();
    }

    public static SurvivalHudPayload current() {
        if (!latest.active() || System.currentTimeMillis() - lastUpdateMillis > STALE_AFTER_MS) return SurvivalHudPayload.inactive();
        return latest;
    }

    public static void clear() {
        latest = SurvivalHudPayload.inactive();
        lastUpdateMillis = 0L;
    }
}

package com.solnonex.planetaryterraforming.client;

/**
 * Hand-off from FieldManualItem, used on the client, to FieldManualClientEvents, which opens
 * FieldManualScreen on the next client tick.
 */
public final class FieldManualClientState {
    private static boolean openRequested;

    private FieldManualClientState() {
    }

    public static void requestOpen() {
        openRequested = true;
    }

    /** Returns whether an open was requested, and forgets the request. */
    public static boolean consumeOpenRequest() {
        boolean requested = openRequested;
        openRequested = false;
        return requested;
    }

    public static void clear() {
        openRequested = false;
    }
}

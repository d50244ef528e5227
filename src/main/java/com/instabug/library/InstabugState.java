package com.instabug.library;

/**
 * Whether the SDK is running; the floating button is only placed again on reset while ENABLED.
 */
public enum InstabugState {
    /**
     * DISABLED holds until the app calls setState with ENABLED.
     */
    ENABLED, DISABLED
}

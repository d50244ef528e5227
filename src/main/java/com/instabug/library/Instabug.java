package com.instabug.library;

import androidx.annotation.ColorInt;

/**
 * The SDK's state and primary colour, set by the app and read by the invokers.
 */
public class Instabug {

    /**
     * Starts DISABLED. Volatile so that a write on one thread is seen by invokers reading on
     * another.
     */
    private static volatile InstabugState state = InstabugState.DISABLED;
    @ColorInt
    private static volatile int primaryColor = 0xFF1D82DC;

    public static InstabugState getState() {
        return state;
    }

    public static void setState(InstabugState state) {
        Instabug.state = state;
    }

    @ColorInt
    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static void setPrimaryColor(@ColorInt int primaryColor) {
        Instabug.primaryColor = primaryColor;
    }
}

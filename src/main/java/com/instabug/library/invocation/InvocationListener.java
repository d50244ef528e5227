package com.instabug.library.invocation;

/**
 * Handed in by the app; an invoker calls it when the user asks to start the invocation flow.
 */
public interface InvocationListener {
    /**
     * A tap on the floating button calls this and deactivates the button.
     */
    void onInvocationRequested();
}

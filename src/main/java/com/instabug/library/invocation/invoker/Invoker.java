package com.instabug.library.invocation.invoker;

/**
 * A way for the user to start the invocation flow, such as the floating button.
 */
public interface Invoker<T> {
    void activate();

    void deactivate();

    /**
     * Activating with no resumed activity leaves this false.
     */
    boolean isActive();
}

/*
 * Holds one process-wide InvocationSettings and the invoker last reported as used. getInstance
 * always returns the same instance, so floating button params changed through
 * getCurrentInvocationSettings are seen by every later read. lastUsedInvoker is null until
 * setLastUsedInvoker is called, and it is volatile so a write on one thread is seen by the others.
 */
package com.instabug.library.invocation;

import androidx.annotation.Nullable;

import com.instabug.library.invocation.invoker.Invoker;

/**
 * Keeps the current invocation settings and the invoker the user last used.
 */
public class InvocationManager {

    private static final InvocationManager INSTANCE = new InvocationManager();

    private final InvocationSettings currentInvocationSettings = new InvocationSettings();
    @Nullable
    private volatile Invoker<?> lastUsedInvoker;

    public static InvocationManager getInstance() {
        return INSTANCE;
    }

    public InvocationSettings getCurrentInvocationSettings() {
        return currentInvocationSettings;
    }

    @Nullable
    public Invoker<?> getLastUsedInvoker() {
        return lastUsedInvoker;
    }

    public void setLastUsedInvoker(Invoker<?> lastUsedInvoker) {
        this.lastUsedInvoker = lastUsedInvoker;
    }
}

package com.instabug.library.invocation;

import com.instabug.library.invocation.invoker.FloatingButtonInvoker;

/**
 * The current invocation settings; the app changes the floating button's edge and offset through
 * the fields of its params.
 */
public class InvocationSettings {

    /**
     * Final and shared, so callers change its fields in place and the button reads them when
     * placed.
     */
    private final FloatingButtonInvoker.FloatingButtonParams floatingButtonParams =
            new FloatingButtonInvoker.FloatingButtonParams();

    public FloatingButtonInvoker.FloatingButtonParams getFloatingButtonParams() {
        return floatingButtonParams;
    }
}

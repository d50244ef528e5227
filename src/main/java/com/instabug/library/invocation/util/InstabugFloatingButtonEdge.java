package com.instabug.library.invocation.util;

/**
 * The side of the screen the floating button starts at and snaps to.
 */
public enum InstabugFloatingButtonEdge {
    /**
     * At the chosen edge, the button's margin on that side is -10.
     */
    LEFT, RIGHT
}

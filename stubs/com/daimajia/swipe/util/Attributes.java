/*
 * Stand-in for the swipe-layout library's attributes (AndroidSwipeLayout, not served here).
 */
package com.daimajia.swipe.util;

public final class Attributes {

    private Attributes() {
    }

    /** How many rows of an adapter may stay swiped open at once. */
    public enum Mode {
        Single, Multiple
    }
}

/*
 * Classifies the server's auction state string with case-insensitive comparisons, and
 * isAuctionState joins the two running states into one test.
 */
package ru.calbeto.maximaclient.app;

/**
 * Tests on the auction state the server sends: "none", "active" (drivers make offers) or
 * "waiting" (the client's choice is awaited). Letter case does not matter.
 */
public final class AuctionStateHelper {
    public static boolean isAuctionActive(String state) {
        // Calling equalsIgnoreCase on the literal makes a null state return false instead of
        // throwing.
        return "active".equalsIgnoreCase(state);
    }

    public static boolean isAuctionWaiting(String state) {
        return "waiting".equalsIgnoreCase(state);
    }

    /**
     * True while an auction runs, active or waiting.
     */
    public static boolean isAuctionState(String state) {
        return isAuctionActive(state) || isAuctionWaiting(state);
    }
}

/*
 * Gives the free-text reason id 0, which sets it apart from the server's reasons.
 */
package ru.calbeto.maximaclient.app.order;

/**
 * The "other reason" entry: it has no server id (0), and its text is replaced by what the client
 * writes.
 */
public class CustomCancelReason extends CancelReason {
    public CustomCancelReason(String text) {
        super(0, text);
    }
}

/*
 * A checked exception, so callers must handle or declare the failed charge.
 */
package core.client.util;

/**
 * A saved card that can no longer be charged (its binding holds no rebill id); the message tells
 * the user what to do.
 */
public class CardBindingException extends Exception {

    public CardBindingException(String message) {
        super(message);
    }
}

/*
 * Funnels reports from across the app into one path: every report overload ends in
 * reportWithMessage, which builds a single text with textOf, logs it with the throwable, and
 * passes the same text to the static listener when one is set. showErrorMessage adds a long toast
 * posted to the main thread when it has a context. reportSilently and both logError methods go to
 * the log only.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import common.log.Logger;

/**
 * Reports errors: every report is logged and its text handed to the listener (the main screen,
 * which shows it in verbose mode); showError also tells the user in a toast. A null context is
 * allowed.
 */
public final class ErrorReporter {

    public interface Listener {
        void onLog(String message);
    }

    public static Listener listener;

    public static void reportWithMessage(Context context, String message, Throwable error) {
        String text = textOf(message, error);
        Logger.logError(text, error);
        // Read once into a local, so a reset of the field between the check and the call can't
        // lead to a call on null.
        Listener current = listener;
        if (current != null) {
            current.onLog(text);
        }
    }

    public static void report(Context context, Throwable error) { reportWithMessage(context, null, error); }

    public static void report(Context context, String message) { reportWithMessage(context, message, null); }

    public static void report(Context context, String message, Throwable error) { reportWithMessage(context, message, error); }

    public static void report(Throwable error) { reportWithMessage(null, null, error); }

    public static void report(String message, Throwable error) { reportWithMessage(null, message, error); }

    public static void reportException(Context context, String message, Throwable error) { reportWithMessage(context, message, error); }

    public static void reportError(Context context, Throwable error) { reportWithMessage(context, null, error); }

    /**
     * code names the place of the error, e.g. "ERR38".
     */
    public static void e(String code, Throwable error) { reportWithMessage(null, code, error); }

    public static void i(String message, Throwable error) { reportWithMessage(null, message, error); }

    public static void showErrorMessage(final Context context, String message, Throwable error) {
        reportWithMessage(context, message, error);
        // Without a context there is no toast, but the report above has already been logged and
        // passed to the listener.
        if (context == null) {
            return;
        }
        final String text = textOf(message, error);
        // Posted to the main looper so the toast is made on the UI thread even when the error is
        // reported from a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showError(Context context, Throwable error) { showErrorMessage(context, null, error); }

    /**
     * Logged only; the listener and the user are not told.
     */
    public static void reportSilently(Throwable error) {
        Logger.logException(error);
    }

    public static void logError(Throwable error) { reportSilently(error); }

    /**
     * Unlike report, the message is logged as given, not joined with the error's message, and the
     * listener is not told.
     */
    public static void logError(String message, Throwable error) { Logger.logError(message, error); }

    /**
     * With no error the text is the message, or "null" if that is null too; with an error, its
     * message alone when message is null or empty, else both joined, so ("Load",
     * IOException("timeout")) gives "Load: timeout".
     */
    static String textOf(String message, Throwable error) {
        if (error == null) {
            return String.valueOf(message);
        }
        return StringUtils.isEmpty(message) ? String.valueOf(error.getMessage()) : message + ": " + error.getMessage();
    }
}

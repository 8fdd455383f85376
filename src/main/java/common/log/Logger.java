/*
 * Thin wrapper over android.util.Log that fixes one tag for the whole app and maps many alias
 * methods onto a few calls: verbose for trace, debug for log and debug, then info, warn and error,
 * with the throwable variants passing the stack trace on to Log.
 */
package common.log;

import android.content.Context;
import android.util.Log;

/**
 * The app's log, written through android.util.Log under one tag.
 */
public final class Logger {

    static final String TAG = "MaximaClient";

    public static void logDebug(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String message) { logDebug(message); }

    public static void log(String message) { logDebug(message); }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void warn(String message, Throwable error) {
        Log.w(TAG, String.valueOf(message), error);
    }

    /**
     * The context is the caller's; the line goes to the same log as the others.
     */
    public static void trace(Context context, String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logError(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    public static void error(String message, Throwable error) { logError(message, error); }

    public static void logException(Throwable error) {
        // A null error, or one without a message, is logged as "null"; the throwable is still
        // passed so its stack trace is printed.
        Log.e(TAG, error == null ? "null" : String.valueOf(error.getMessage()), error);
    }

    public static void exception(Throwable error) { logException(error); }

    public static void logError(Throwable error) { logException(error); }

    public static void error(Throwable error) { logException(error); }

    public static void logThrowable(Throwable error) { logException(error); }

    public static void log(Throwable error) { logException(error); }

    public static void d(Throwable error) { logException(error); }
}

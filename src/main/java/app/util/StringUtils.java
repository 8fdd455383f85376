/*
 * Stateless text helpers: null-tolerant emptiness checks, decimal and date formatting under fixed
 * US locale rules, escaping of line breaks for one-line values and its reverse, and a trimming
 * split.
 */
package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

/**
 * Text helpers. Values sent as key=value lines carry their line breaks escaped as #\# (the JSON
 * parser of ServerResponse sees them as #-#).
 */
public final class StringUtils {

    public static final String NEWLINE_MARK = "#\\#";

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(CharSequence text) { return isNullOrEmpty(text); }

    public static boolean isEmptyText(CharSequence text) { return isNullOrEmpty(text); }

    public static boolean isBlank(CharSequence text) {
        // Unlike isNullOrEmpty, whitespace-only text counts as blank.
        return text == null || text.toString().trim().length() == 0;
    }

    public static String truncate(String text, int maxLength) {
        // maxLength must not be negative when text is longer than it, or substring throws.
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * Rounded half up to at most digits decimals, trailing zeros dropped: 150.0 gives "150",
     * 2.456 with 2 digits gives "2.46".
     */
    public static String formatDecimal(double value, char separator, int digits) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 with 2
        // digits rounds to "2.68"; negative digits round left of the point (1234 with -2 gives
        // "1200"), and NaN or infinity throws NumberFormatException.
        String text = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        // Only the decimal point is swapped; no grouping separators are ever added.
        return text.replace('.', separator);
    }

    public static String formatNumber(double value, char separator, int digits) { return formatDecimal(value, separator, digits); }

    public static String formatNumber(double value, int digits) { return formatDecimal(value, '.', digits); }

    public static String formatDouble(double value, char separator, int digits) { return formatDecimal(value, separator, digits); }

    public static String formatTwoDigits(long value) {
        // Pads to at least two digits: 5 gives "05", 123 stays "123".
        return String.format(Locale.US, "%02d", value);
    }

    public static String formatDateTime(Calendar date) {
        // A new format per call, since SimpleDateFormat instances must not be shared between
        // threads; the time is shown in the device's default time zone, not the Calendar's.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(date.getTime());
    }

    /**
     * Line breaks become mark, so the value fits on one key=value line.
     */
    public static String escapeWith(String text, String mark) {
        // "\r\n" is replaced first so a Windows line break becomes one mark rather than two.
        return text == null ? null : text.replace("\r\n", mark).replace("\n", mark).replace("\r", mark);
    }

    public static String escape(String text) { return escapeWith(text, NEWLINE_MARK); }

    public static String unescape(String text) {
        // Both marks become "\n", so a value first escaped from "\r\n" comes back with "\n" only.
        return text == null ? null : text.replace(NEWLINE_MARK, "\n").replace("#-#", "\n");
    }

    /**
     * Appends separator before text when needed is true; returns true, so the next call adds one.
     */
    public static boolean appendSeparated(StringBuilder builder, String text, String separator, boolean needed) {
        // Start a chain with needed false: the first call adds no separator and, fed the returned
        // true, every later one does.
        if (needed) {
            builder.append(separator);
        }
        builder.append(text);
        return true;
    }

    public static Vector<String> split(String text, String separator, boolean skipEmpty) {
        Vector<String> parts = new Vector<String>();
        // The quoted separator is taken literally, and limit -1 keeps trailing empty parts:
        // split("a, ,b,", ",", false) gives a, "", b, "" while skipEmpty true gives a, b; text
        // must not be null.
        for (String part : text.split(java.util.regex.Pattern.quote(separator), -1)) {
            if (!skipEmpty || part.trim().length() > 0) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}

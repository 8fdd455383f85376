/*
 * Compares doubles with absolute tolerances of 0.00001 and 0.000001, so 0.1 + 0.2 counts as equal
 * to 0.3; isInvalid flags NaN and infinite values.
 */
package app.util;

public final class DoubleUtils {

    public static boolean isAlmostEqual(double d1, double d2) {
        return Math.abs(d1 - d2) < 0.00001;
    }

    public static boolean isAlmostEqualPrecise(double d1, double d2) {
        return Math.abs(d1 - d2) < 0.000001;
    }

    public static boolean isZero(double d) {
        return isAlmostEqual(d, 0.0);
    }

    public static boolean isInvalid(double d) {
        return Double.isNaN(d) || Double.isInfinite(d);
    }

}

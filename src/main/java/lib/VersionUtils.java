/*
 * Compares dotted version strings numerically part by part and stops at the first difference, so
 * "2.9" is below "2.10".
 */
package lib;

public final class VersionUtils {

    /**
     * Compares the first parts numbers of two dotted versions; a missing or non-numeric part
     * counts as 0. compare("2.12.3", "2.12.17", 3) is Less, compare("4.0.1", "4.0", 2) is Equal.
     */
    public static VersionCompareResult compare(String first, String second, int parts) {
        String[] a = first == null ? new String[0] : first.split("\\.");
        String[] b = second == null ? new String[0] : second.split("\\.");
        // A parts of 0 or less gives Equal, and a null version reads as all zeros.
        for (int i = 0; i < parts; i++) {
            int diff = Integer.compare(part(a, i), part(b, i));
            if (diff != 0) {
                return diff < 0 ? VersionCompareResult.Less : VersionCompareResult.Greater;
            }
        }
        return VersionCompareResult.Equal;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Keeps only the leading digits: "12rc1" counts as 12, "beta" as 0.
        String digits = parts[index].trim().replaceAll("^(\\d*).*$", "$1");
        try {
            return digits.length() == 0 ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            // A part too large for an int, such as "99999999999", also counts as 0.
            return 0;
        }
    }
}

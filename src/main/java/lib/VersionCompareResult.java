/*
 * Three-way result of comparing two dotted version strings.
 */
package lib;

/**
 * How the first version compares with the second in VersionUtils.compare.
 */
public enum VersionCompareResult {
    Less,
    Equal,
    Greater
}

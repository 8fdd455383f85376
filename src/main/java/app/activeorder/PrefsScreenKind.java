/*
 * Kinds of preferences screen: main, contact selector and bonuses history.
 */
package app.activeorder;

public enum PrefsScreenKind {
    Prefs,
    Prefs_ContactSelector,
    Prefs_BonusesHistory
}

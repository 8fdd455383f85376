/*
 * Pages of SettingsScreen; its onBack returns every other page to Settings.
 */
package app.activeorder;

public enum SettingsPage {
    Settings,
    PermissionsInfo,
    EditFIO,
    EditEmail,
}

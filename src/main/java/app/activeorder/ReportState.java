/*
 * ReportScreen states: Loading until the balance arrives, then Main or a report view.
 */
package app.activeorder;

enum ReportState {
    Loading,
    Main,
    Report_Trips,
    Report_LastBalanceOperations
}

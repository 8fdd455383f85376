/*
 * Status values an order can carry, including CancelInProgress and Complited.
 */
package app.activeorder;

public enum OrderStatus {
    Unknown,
    CancelInProgress,
    Finished,
    Created,
    WithDriver,
    Complited,
}

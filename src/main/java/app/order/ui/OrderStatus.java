/*
 * Declares eight order states, from Unknown to Canceled, in fixed order.
 */
package app.order.ui;

public enum OrderStatus {
    Unknown,
    Created,
    Leave,
    Wait,
    Running,
    Stop,
    Complited,
    Canceled
}

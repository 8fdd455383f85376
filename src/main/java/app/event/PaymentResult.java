/*
 * The four outcomes a card payment can end with.
 */
package app.event;

/**
 * How a card payment ended.
 */
public enum PaymentResult {
    Success,
    Success_IsPaymentYet,
    Cancelled,
    Failed
}

/*
 * Carries the payment's PaymentResult both in data and in a field read through getResult.
 */
package app.event;

/**
 * A card payment has ended.
 */
public class PaymentFinishedEvent extends AppEvent {
    private final PaymentResult result;

    public PaymentFinishedEvent(PaymentResult result) {
        super(EventTypes.PAYMENT_FINISHED, result);
        this.result = result;
    }

    public PaymentResult getResult() {
        return result;
    }
}

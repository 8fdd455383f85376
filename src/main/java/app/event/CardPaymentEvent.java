/*
 * Holds a card payment's amount, order key, e-mail and card id as final fields; data stays null.
 */
package app.event;

/**
 * Asks for the order with key orderKey to be paid with the card cardId.
 */
public class CardPaymentEvent extends AppEvent {
    public final double cost;
    public final String orderKey;
    public final String email;
    public final String cardId;

    public CardPaymentEvent(double cost, String orderKey, String email, String cardId) {
        super(EventTypes.CARD_PAYMENT);
        this.cost = cost;
        this.orderKey = orderKey;
        this.email = email;
        this.cardId = cardId;
    }
}

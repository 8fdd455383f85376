package app.event;

/**
 * Asks for the order with key orderKey to be paid with the card cardId.
 */
public class CardPaymentEvent extends AppEvent {
    public final double cost;
    public final String orderKey;
    public final String description;
    public final String cardId;

    public CardPaymentEvent(double cost, String orderKey, String description, String cardId) {
        super(EventTypes.CARD_PAYMENT);
        this.cost = cost;
        this.orderKey = orderKey;
        this.description = description;
        this.cardId = cardId;
    }
}

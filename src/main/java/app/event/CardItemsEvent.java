/*
 * Wraps the card array as event data under the card-items code, adding no fields.
 */
package app.event;

import app.payment.card.CardItem;

/**
 * The cards stored on the server (data holds the CardItem[]).
 */
public class CardItemsEvent extends AppEvent {
    public CardItemsEvent(CardItem[] items) {
        super(EventTypes.CARD_ITEMS, items);
    }
}

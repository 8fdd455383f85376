/*
 * Passes the payment SDK's Card array as event data under the cards-loaded code.
 */
package app.event;

import ru.tinkoff.acquiring.sdk.models.Card;

/**
 * The bank cards bound to the user (data holds the Card[]).
 */
public class CardsLoadedEvent extends AppEvent {
    public CardsLoadedEvent(Card[] cards) {
        super(EventTypes.CARDS_LOADED, cards);
    }
}

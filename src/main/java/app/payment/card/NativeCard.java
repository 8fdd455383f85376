/*
 * Adapts a local CardRecord to CardItem. The id comes from the record's id, the pan shows the
 * record's title, and the status is always active.
 */
package app.payment.card;

import ru.calbeto.maximaclient.app.cards.CardRecord;

/**
 * Экземпляр класса {@link CardRecord}
 */
public final class NativeCard extends CardItem {

    private CardRecord card;

    /**
     * The record is not checked for null, so a null record fails on the first accessor call.
     */
    public NativeCard(CardRecord card) {
        this.card = card;
    }

    @Override
    public String getCardId() {
        return card.getId().toString();
    }

    @Override
    public String getRequestBody() {
        return "{\"card_id\": \"" + card.getId().toString()+ "\"}";
    }

    @Override
    public String getPan() {
        return card.getTitle();
    }

    @Override
    public BankCardStatus getStatus() {
        return BankCardStatus.ACTIVE;
    }

    public CardRecord getCard() {
        return card;
    }

}

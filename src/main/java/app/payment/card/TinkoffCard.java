/*
 * Adapts an acquiring SDK Card to CardItem, converting its status through the status's text form.
 */
package app.payment.card;

import ru.tinkoff.acquiring.sdk.models.Card;

public class TinkoffCard extends CardItem {

    Card card;

    public TinkoffCard(Card card) {
        this.card = card;
    }

    @Override
    public String getCardId() {
        return card.getCardId();
    }

    @Override
    public String getRequestBody() {
        // Unlike the other cards, this body is plain text with the id and the rebill id on two
        // lines: "7" and "9" give "7\n9".
        return card.getCardId() + "\n" + card.getRebillId();
    }

    @Override
    public String getPan() {
        return card.getPan();
    }

    @Override
    public BankCardStatus getStatus() {
        return BankCardStatus.fromString(card.getStatus().toString());
    }
}

/*
 * Common shape for payable cards: an id, a display pan, a status, and a request body that stays
 * empty unless a subclass overrides it.
 */
package app.payment.card;

import java.io.Serializable;

/**
 * Абстракция для работы с картами
 */
public abstract class CardItem implements Serializable {

    public abstract String getCardId();

    public String getRequestBody(){
        return "";
    }

    public abstract String getPan();

    public abstract BankCardStatus getStatus();
}

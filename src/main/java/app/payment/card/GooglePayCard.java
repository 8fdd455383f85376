/*
 * Pseudo-card for Google Pay. Its id and pan are both the fixed text "Google Pay", its status is
 * always active, and its request body is {"card_id": "Google Pay"}.
 */
package app.payment.card;

public class GooglePayCard extends CardItem {

    @Override
    public String getCardId() {
        return "Google Pay";
    }

    @Override
    public String getRequestBody(){
        return "{\"card_id\": \"" + getCardId() + "\"}";
    }

    @Override
    public String getPan() {
        return getCardId();
    }

    @Override
    public BankCardStatus getStatus() {
        return BankCardStatus.ACTIVE;
    }

}

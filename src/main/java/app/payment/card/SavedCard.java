/*
 * Card stored on the server, read either by Gson through the capitalised field names or by
 * fromJson from lower-case keys. Its request body wraps the id as card_id JSON.
 */
package app.payment.card;

import util.JsonUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сохраненная на сервере карта
 */
public class SavedCard extends CardItem {

    /**
     * The Gson names CardId, Pan and Status differ from the id, pan and status keys that fromJson
     * reads, so JSON for one path does not fit the other.
     */
    @SerializedName("CardId")
    private String cardId;

    @SerializedName("Pan")
    private String pan;

    @SerializedName("Status")
    private BankCardStatus status;

    public SavedCard(String cardId, String pan, BankCardStatus status) {
        this.pan = pan;
        this.cardId = cardId;
        this.status = status;
    }

    /**
     * A missing id or pan becomes "". A missing status becomes "", and BankCardStatus.fromString
     * rejects it with IllegalArgumentException, not JSONException.
     */
    public static CardItem fromJson(JSONObject json) throws JSONException {
        return new SavedCard(JsonUtils.getString(json, "id", ""),
                JsonUtils.getString(json, "pan", ""),
                BankCardStatus.fromString(JsonUtils.getString(json, "status", "")));
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @Override
    public String getRequestBody(){
        // With id "42" the body is {"card_id": "42"}.
        return "{\"card_id\": \"" + cardId + "\"}";
    }

    @Override
    public String getPan() {
        return pan;
    }

    @Override
    public BankCardStatus getStatus() {
        return status;
    }

}

/*
 * One rating reason with id, score, display order and text, built directly or from JSON; getLabel
 * and describe return the text unless a subclass overrides them.
 */
package ru.calbeto.maximaclient.app.rating;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating
{
    private final int id;
    private final String text;
    private final int order;
    private final int score;
    
    /**
     * Parameter order is id, score, order, text, which differs from the order the fields are
     * declared in.
     */
    public Rating(final int id, final int score, final int order, final String text) {
        this.id = id;
        this.score = score;
        this.text = text;
        this.order = order;
    }
    
    /**
     * Tolerant parse: each missing key falls back to 0 or an empty string, and only a present key
     * of the wrong type throws JSONException.
     */
    public Rating(final JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id")) {
            this.id = jsonObject.getInt("id");
        }
        else {
            this.id = 0;
        }
        if (jsonObject.has("score")) {
            this.score = jsonObject.getInt("score");
        }
        else {
            this.score = 0;
        }
        if (jsonObject.has("order")) {
            this.order = jsonObject.getInt("order");
        }
        else {
            this.order = 0;
        }
        if (jsonObject.has("text")) {
            this.text = jsonObject.getString("text");
        }
        else {
            this.text = "";
        }
    }
    
    /**
     * Strict parse, unlike the JSON constructor: all four keys must exist, otherwise JSONException
     * is thrown.
     */
    public static Rating fromJson(final JSONObject jsonObject) throws JSONException {
        return new Rating(jsonObject.getInt("id"), jsonObject.getInt("score"), jsonObject.getInt("order"), jsonObject.getString("text"));
    }
    
    public String getLabel() {
        return this.getText();
    }
    
    public int getId() {
        return this.id;
    }
    
    public String getText() {
        return this.text;
    }
    
    public String describe(final Resources resources) {
        return this.getText();
    }
    
    public int getOrder() {
        return this.order;
    }
    
    public int getScore() {
        return this.score;
    }
}

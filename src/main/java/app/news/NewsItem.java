/*
 * Holds one news entry and builds it from server JSON. fromJson reads the ident, date, title,
 * content, push flag and expiry. The id starts as -1 and is assigned later through setId, the only
 * mutator.
 */
package app.news;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.order.OrderKey;

public class NewsItem {

    long id;
    OrderKey ident;
    String date;
    String title;
    String content;
    boolean allowPush;
    /**
     * pinned and validUntil are fixed at construction, and fromJson always passes false for
     * pinned.
     */
    private final boolean pinned;
    private final long validUntil;

    public NewsItem(long id, OrderKey ident, String date, String title, String content, boolean allowPush, boolean pinned, long validUntil) {
        this.id = id;
        this.ident = ident;
        this.date = date;
        this.title = title;
        this.content = content;
        this.allowPush = allowPush;
        this.pinned = pinned;
        this.validUntil = validUntil;
    }

    /**
     * Any missing key or wrong value type throws JSONException. allow_push maps to true only when
     * it equals 1, so 0 or 2 both give false.
     */
    public static NewsItem fromJson(JSONObject json) throws JSONException {
        return new NewsItem(
                -1
                , OrderKey.fromJson(json.getJSONObject("ident"))
                , json.getString("date")
                , json.getString("title")
                , json.getString("content")
                , json.getInt("allow_push") == 1
                , false,
                json.getLong("valid_until"));
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public OrderKey getIdent() {
        return ident;
    }

    public String getTitle() {
        return title;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isAllowPush() {
        return allowPush;
    }

    public void setId(long id) {
        this.id = id;
    }
}

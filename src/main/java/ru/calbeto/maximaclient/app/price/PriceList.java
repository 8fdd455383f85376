/*
 * Holds price options plus a bonus balance and a coefficient that converts bonuses to money, read
 * from JSON and written back by toJson. After construction, findDefault, findSelected and
 * findIndex locate options, selectOnly changes the selection, and bonusToSpend caps bonuses to an
 * amount. getItems hands out the same Vector the list keeps, so changes made through it show up in
 * toJson.
 */
package ru.calbeto.maximaclient.app.price;

import java.util.Vector;

import app.util.DoubleUtils;
import app.util.StringUtils;
import common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceList
{
    Vector<PriceItem> items;
    int bonusUsed;
    double bonusKoeff;
    
    public PriceList(final String json) throws JSONException {
        this(new JSONObject(json));
    }
    
    /**
     * Bonus fields keep their Java defaults here: bonusUsed 0 and bonusKoeff 0.0.
     */
    public PriceList(final Vector<PriceItem> vector) {
        this.items = ((vector == null) ? new Vector<PriceItem>() : vector);
    }
    
    public PriceList(final JSONObject jsonObject) throws JSONException {
        this.items = new Vector<PriceItem>();
        if (jsonObject.has("prices")) {
            final JSONArray jsonArray = jsonObject.getJSONArray("prices");
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject priceJson = jsonArray.getJSONObject(i);
                final PriceItem priceItem = new PriceItem();
                if (priceJson.has("value")) {
                    priceItem.value = priceJson.getDouble("value");
                }
                if (priceJson.has("wait")) {
                    priceItem.waitMinutes = priceJson.getInt("wait");
                }
                if (priceJson.has("default")) {
                    priceItem.isDefault = priceJson.getBoolean("default");
                }
                if (priceJson.has("selected")) {
                    priceItem.isSelected = priceJson.getBoolean("selected");
                }
                this.items.add(priceItem);
            }
        }
        // When bonuses is absent both fields stay at 0 and 0.0; when it is present but lacks
        // koeff, the coefficient becomes 1.0. A present key of the wrong type throws
        // JSONException.
        if (jsonObject.has("bonuses")) {
            final JSONObject bonusesJson = jsonObject.getJSONObject("bonuses");
            if (bonusesJson.has("used")) {
                this.bonusUsed = bonusesJson.getInt("used");
            }
            else {
                this.bonusUsed = 0;
            }
            if (bonusesJson.has("koeff")) {
                this.bonusKoeff = bonusesJson.getDouble("koeff");
            }
            else {
                this.bonusKoeff = 1.0;
            }
        }
    }
    
    public Vector<PriceItem> getItems() {
        return (this.items == null) ? new Vector<PriceItem>() : this.items;
    }
    
    public PriceItem findDefault() {
        for (final PriceItem priceItem : this.items) {
            if (priceItem.isDefault) {
                return priceItem;
            }
        }
        return null;
    }
    
    public int indexOfDefault() {
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.items.elementAt(i).isDefault) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Money worth of n bonuses, e.g. 100 bonuses at koeff 0.5 is 50.
     */
    public double bonusFor(final int n) {
        return n * this.bonusKoeff;
    }
    
    public PriceItem findSelected() {
        for (final PriceItem priceItem : this.items) {
            if (priceItem.isSelected) {
                return priceItem;
            }
        }
        return null;
    }
    
    // matches by formatted value first, then falls back to the selected and finally the default item
    public int findIndex(final String value) {
        // A value equal, ignoring case, to the text formatValue gives for an item matches that
        // item. A blank value skips straight to the fallbacks, and -1 means no match, no selection
        // and no default.
        if (!StringUtils.isBlank(value)) {
            for (int i = 0; i < this.items.size(); ++i) {
                if (value.equalsIgnoreCase(this.items.elementAt(i).formatValue())) {
                    return i;
                }
            }
        }
        for (int j = 0; j < this.items.size(); ++j) {
            if (this.items.elementAt(j).isSelected) {
                return j;
            }
        }
        return this.indexOfDefault();
    }
    
    /**
     * Returns every used bonus when their worth fits in n; otherwise as many as n covers,
     * truncated. With bonusUsed 100, koeff 0.5 and n 30, the worth of 50 exceeds 30, so 30 / 0.5 =
     * 60. A zero koeff is treated as 1 so the division stays defined.
     */
    public int bonusToSpend(final double n) {
        if (this.bonusFor(this.bonusUsed) <= n) {
            return this.bonusUsed;
        }
        double bonusKoeff = this.bonusKoeff;
        if (DoubleUtils.isZero(bonusKoeff)) {
            bonusKoeff = 1.0;
        }
        return (int)(n / bonusKoeff);
    }
    
    /**
     * Only the first selected item is checked: the result is true when it is not also the default,
     * and false when it is or when nothing is selected.
     */
    public boolean hasExtraSelection() {
        for (final PriceItem priceItem : this.items) {
            if (priceItem.isSelected) {
                return !priceItem.isDefault;
            }
        }
        return false;
    }
    
    public boolean hasBonuses() {
        return this.bonusUsed > 0;
    }
    
    public void clearSelection() {
        this.selectOnly(-1);
    }
    
    /**
     * Marks index n as the only selected item; an index outside the list, such as -1 from
     * clearSelection, deselects every item.
     */
    public void selectOnly(final int n) {
        for (int i = 0; i < this.items.size(); ++i) {
            this.items.elementAt(i).isSelected = (i == n);
        }
    }
    
    public void setBonuses(final int bonusUsed, final double bonusKoeff) {
        this.bonusUsed = bonusUsed;
        this.bonusKoeff = bonusKoeff;
    }
    
    /**
     * value is written as the formatted text from formatValue, and default and selected only when
     * true. Bonuses are written only when bonusUsed is positive, so a zero balance reads back with
     * koeff 0.0. A JSONException is logged and yields an empty string.
     */
    public String toJson() {
        try {
            final JSONObject jsonObject = new JSONObject();
            final JSONArray jsonArray = new JSONArray();
            for (final PriceItem priceItem : this.items) {
                final JSONObject priceJson = new JSONObject();
                priceJson.put("value", priceItem.formatValue());
                priceJson.put("wait", priceItem.waitMinutes);
                if (priceItem.isDefault) {
                    priceJson.put("default", true);
                }
                if (priceItem.isSelected) {
                    priceJson.put("selected", true);
                }
                jsonArray.put(priceJson);
            }
            jsonObject.put("prices", jsonArray);
            if (this.bonusUsed > 0) {
                final JSONObject bonusesJson = new JSONObject();
                bonusesJson.put("used", this.bonusUsed);
                bonusesJson.put("koeff", this.bonusKoeff);
                jsonObject.put("bonuses", bonusesJson);
            }
            return jsonObject.toString();
        }
        catch (JSONException ex) {
            Logger.logError(ex);
            return "";
        }
    }
}

/*
 * Reads a corporate account from the config once, and everything except the tariff list is fixed
 * after construction. setPriceList attaches the tariff options when they are fetched. Until then
 * getOptions returns null, so callers can test for null to decide whether to fetch.
 */
package ru.calbeto.maximaclient.app.cards;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.service.ServiceOption;

/**
 * A corporate account (contract) of the client ("corporate" items of the config: "id", "name",
 * "enabled", "id_tariff_plan", "id_legal"). It serves as a payment source (NativeCard) and is the
 * subject of the corporate report. Its tariffs are fetched when first needed (null until then).
 */
public class CardRecord {
    public final int id;
    private final String title;
    private final boolean enabled;
    private final int tariffPlanId;
    private final int legalId;
    private Vector<ServiceOption> options;

    CardRecord(int id, String title, boolean enabled, int tariffPlanId, int legalId) {
        this.id = id;
        this.title = title;
        this.enabled = enabled;
        this.tariffPlanId = tariffPlanId;
        this.legalId = legalId;
    }

    public static CardRecord fromJson(JSONObject json) throws JSONException {
        // Only "id" is required. An absent "enabled" counts as true, so an account is usable
        // unless the config disables it. Absent plan or legal ids become 0.
        return new CardRecord(json.getInt("id"), json.optString("name"), json.optBoolean("enabled", true),
                json.optInt("id_tariff_plan"), json.optInt("id_legal"));
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTariffPlanId() {
        return tariffPlanId;
    }

    public int getLegalId() {
        return legalId;
    }

    /**
     * Returns the stored Vector itself, so a caller's changes to it show in this record.
     */
    public Vector<ServiceOption> getOptions() {
        return options;
    }

    public void setPriceList(Vector<ServiceOption> options) {
        this.options = options;
    }
}

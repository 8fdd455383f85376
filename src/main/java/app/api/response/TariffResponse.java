/*
 * Parses tariff pricing: the plan name, an extra_pricing block that either enables a taxometer
 * (when not fixed price) or lists selectable fixed prices with a default, and autochange info.
 * Fields outside the branch taken keep Java defaults.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.price.PriceItem;
import util.JsonUtils;

public class TariffResponse extends ServerResponse {

	public TariffResponse(String data) {
		super(data);
	}

	public static TariffResponse wrap(Object data) {

		if (data instanceof HttpRequest) {
			return new TariffResponse(((HttpRequest) data).getResponse());
		}

		throw new IllegalArgumentException();
	}

	public String plan;
	public boolean hasExtraPricing;

	public boolean isFixPrice;
	public String defaultPrice;
	public boolean allowPricesEnabled;
	public Vector<PriceItem> allowPrices;
	public int defaultPriceIdx;
	public double bonusKoeff;

	public boolean taxometerEnabled;
	public String taxometerFeed;
	public String taxometerDescription;

	public boolean autochangeExists;
	public String autochangeInfo;

	@Override
	protected void parseResult(JSONObject jo) throws Exception {
		super.parseResult(jo);

		String algId;

		if (jo.has("plan")) {
			plan = jo.getString("plan");
		}

		if (jo.has("alg")) {
			algId = jo.getString("alg");
		}

		// Without extra_pricing only hasExtraPricing is set; is_fix_price is required when the
		// block exists.
		if (!jo.has("extra_pricing")) {
			hasExtraPricing = false;
		} else {
			final JSONObject j = jo.getJSONObject("extra_pricing");

			hasExtraPricing = true;
			isFixPrice = j.getBoolean("is_fix_price");
			defaultPrice = "0";

			if (!isFixPrice) {
				taxometerEnabled = true;
				taxometerDescription = "";
				// Feed starts as 0, but once taxometer_info is present, a missing feed key gives
				// an empty string instead.
				taxometerFeed = "0";

				if (j.has("taxometer_info")) {
					JSONObject jo2 = j.getJSONObject("taxometer_info");
					taxometerDescription = JsonUtils.getString(jo2, "description", "");
					taxometerFeed = JsonUtils.getString(jo2, "feed", "");
				}
			}
			else {
				// The price list is used only when the server sends it and AppSettings allows
				// price selection; otherwise only default_price, if present, replaces 0.
				if (j.has("allow_prices") && AppSettings.isPriceSelectionAllowed()) {
					allowPricesEnabled = true;
					allowPrices = new Vector<>();

					JSONArray ja = j.getJSONArray("allow_prices");

					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo2 = ja.getJSONObject(i);
						allowPrices.add(new PriceItem(jo2.getDouble("cost"), jo2.getInt("wait_time_sec"), false, false));
					}

					defaultPrice = j.getString("default_price");
					// Example: three prices with default_price_idx 1 mark the second item as
					// default and selected. An index outside the list throws and fails the whole
					// response.
					defaultPriceIdx = j.getInt("default_price_idx");
					allowPrices.elementAt(defaultPriceIdx).isDefault = true;
					allowPrices.elementAt(defaultPriceIdx).isSelected = true;
				}
				else if (j.has("default_price")) {
					defaultPrice = j.getString("default_price");
				}

				// bonusKoeff is 1 when absent, but only in the fixed-price branch; otherwise it
				// stays 0.0.
				bonusKoeff = j.has("bonus_koeff") ? j.getDouble("bonus_koeff") : 1;
			}
		}

		if (!jo.has("autochange_info")) {
			autochangeExists = false;
			autochangeInfo = "";
		} else {
			JSONObject jo2 = jo.getJSONObject("autochange_info");

			// A present autochange_info without exists counts as existing through the fallback 1.
			autochangeExists = JsonUtils.getInt(jo2, "exists", 1) == 1;
			autochangeInfo = JsonUtils.getString(jo2, "info", "");
		}
	}
}

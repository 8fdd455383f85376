/*
 * Builds ServiceOption tariffs from the required tariffs array, each with an id, name, comment and
 * five optional feature flags.
 */
package app.api.response;

import java.util.Vector;

import ru.calbeto.maximaclient.app.service.ServiceOption;
import util.JsonUtils;
import app.net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class TariffListResponse extends ServerResponse
{
	public Vector<ServiceOption> tariffs;

	public TariffListResponse(String json)
	{
		super(json);
	}
	
	public static TariffListResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new TariffListResponse(((HttpRequest)result).getBody());
	}

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		tariffs = new Vector<ServiceOption>();
		// The tariffs key and each entry's id, name and comment are required; if any is missing,
		// the parse throws and stops.
		JSONArray array = root.getJSONArray("tariffs");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject item = array.getJSONObject(i);
			// The five flags default to false when absent and are passed by position in the order
			// prefs, user_price, is_default, allow_auction, allow_bonuses.
			ServiceOption tariff = new ServiceOption(
				item.getInt("id"),
				item.getString("name"),
				item.getString("comment"),
				JsonUtils.optBoolean(item, "prefs", false),
				JsonUtils.optBoolean(item, "user_price", false),
				JsonUtils.optBoolean(item, "is_default", false),
				JsonUtils.optBoolean(item, "allow_auction", false),
				JsonUtils.optBoolean(item, "allow_bonuses", false));
			tariffs.add(tariff);
		}
	}
}

/*
 * Parses the optional items array into HistoryItem objects for the public items vector.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.HistoryItem;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ItemListResponse extends ServerResponse
{
	public Vector<HistoryItem> items;
	
	public ItemListResponse(String json)
	{
		super(json);
	}
	
	public static ItemListResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new ItemListResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Created before the key check, so an absent items key yields an empty list; each entry is
		// added as HistoryItem.fromJson returns it, without a null check.
		items = new Vector<HistoryItem>();
		if (root.has("items"))
		{
			JSONArray array = root.getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				items.add(HistoryItem.fromJson(item));
			}
		}
	}
}

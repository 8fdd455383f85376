/*
 * Parses the required options array, passing each entry to OrderOptionParser and keeping only the
 * records it returns as non-null.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.options.ItemRecord;
import ru.calbeto.maximaclient.app.option.OrderOptionParser;
import org.json.JSONArray;
import org.json.JSONObject;

public class OptionListResponse extends ServerResponse
{
	public Vector<ItemRecord> options;
	
	public OptionListResponse(String json)
	{
		super(json);
	}
	
	public static OptionListResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new OptionListResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		options = new Vector<ItemRecord>();
		// getJSONArray throws if options is missing, so a body without it fails the parse instead
		// of giving an empty list.
		JSONArray items = root.getJSONArray("options");
		for (int i = 0; i < items.length(); i++)
		{
			ItemRecord o = OrderOptionParser.parse(items.getJSONObject(i));
			if (o != null)
				options.add(o);
		}
	}
}

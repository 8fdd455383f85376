/*
 * Parses a list of order cancel reasons from an HttpRequest body into the reasons vector, dropping
 * entries for which CancelReason.fromJson returns null.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.order.CancelReason;
import org.json.JSONArray;
import org.json.JSONObject;

public class CancelReasonsResponse extends ServerResponse
{
	public Vector<CancelReason> reasons;

	public CancelReasonsResponse(String json)
	{
		super(json);
	}

	public static CancelReasonsResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new CancelReasonsResponse(((HttpRequest)result).getBody());
	}

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		reasons = new Vector<CancelReason>();
		// Unlike several sibling responses, the reasons key is required: getJSONArray throws when
		// it is missing.
		JSONArray array = root.getJSONArray("reasons");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject item = array.getJSONObject(i);
			CancelReason reason = CancelReason.fromJson(item);
			if (reason != null)
				reasons.add(reason);
		}
	}
}

/*
 * Parses a status reply and keeps its message text in the inherited message field.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;

public class StatusResponse extends ServerResponse
{
	public StatusResponse(String json)
	{
		super(json);
	}
	
	public static StatusResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new StatusResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		if (root.has("result"))
			root.getString("result").equalsIgnoreCase("success");
		// Assigned after super.parseResult, so this key overrides any message set there.
		if (root.has("message"))
			message = root.getString("message");
	}
}

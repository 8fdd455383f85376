/*
 * Reads a single msg string from an HttpRequest body.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;

public class MessageResponse extends ServerResponse
{
	public String msg;
	
	public MessageResponse(String json)
	{
		super(json);
	}
	
	public static MessageResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new MessageResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Defaults to an empty string, never null, when msg is absent.
		msg = root.has("msg") ? root.getString("msg") : "";
	}
}

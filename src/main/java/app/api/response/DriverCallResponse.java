/*
 * Parses a driver call permission and message from an HttpRequest body.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;

/**
 * Extends app.net.ServerResponse rather than this package's ServerResponse. The call permission defaults to false when
 * absent.
 */
public class DriverCallResponse extends app.net.ServerResponse
{
	public boolean allowDirectCall;

	public DriverCallResponse(String json)
	{
		super(json);
	}
	
	/**
	 * Only HttpRequest results are accepted; anything else, null included, throws
	 * IllegalArgumentException.
	 */
	public static DriverCallResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new DriverCallResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		if (root.has("allow_direct_call"))
			allowDirectCall = root.getBoolean("allow_direct_call");
		// Assigned after super.parseResult, so this key's text overrides the inherited message.
		if (root.has("message"))
			message = root.getString("message");
		if (root.has("driver_phone"))
			root.getString("driver_phone");
	}
}

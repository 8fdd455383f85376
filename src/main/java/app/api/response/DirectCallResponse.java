/*
 * Reads whether a direct call is allowed and the phone number to dial from an HttpRequest body.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;

public class DirectCallResponse extends ServerResponse
{
	public String directPhone;
	public boolean allowDirectCall;

	public DirectCallResponse(String json)
	{
		super(json);
	}
	
	public static DirectCallResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new DirectCallResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		if (root.has("allow_direct_call"))
			allowDirectCall = root.getBoolean("allow_direct_call");
		// Runs after super.parseResult, so a message key here replaces whatever the inherited
		// message field already held.
		if (root.has("message"))
			message = root.getString("message");
		if (root.has("direct_phone"))
			directPhone = root.getString("direct_phone");
	}
}

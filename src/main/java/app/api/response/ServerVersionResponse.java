/*
 * Extracts the server version string from the nested srv.ver key, defaulting to empty.
 */
package app.api.response;

import org.json.JSONObject;

public class ServerVersionResponse extends ServerResponse
{
	public String version;
	
	public ServerVersionResponse(String json)
	{
		super(json);
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Set before the checks, so a missing srv or ver leaves an empty string, never null.
		version = "";
		if (root.has("srv"))
		{
			JSONObject srv = root.getJSONObject("srv");
			if (srv.has("ver"))
				version = srv.getString("ver");
		}
	}
}

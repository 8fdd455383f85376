/*
 * Reads the payment method name and, for the web method, the URL and HTTP method to use.
 */
package app.api.response;

import app.net.HttpRequest;
import util.JsonUtils;
import org.json.JSONObject;

public final class PaymentMethodResponse extends ServerResponse
{
	String method;
	String webMethod;
	String url;
	
	public PaymentMethodResponse(String json)
	{
		super(json);
	}
	
	public static PaymentMethodResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new PaymentMethodResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Defaults to empty, so the toLowerCase call below never runs on null.
		method = JsonUtils.optString(root, "method", "");

		// Matching ignores case, so "WEB" selects the web branch; any other value leaves url and
		// webMethod null. The web branch requires a web object with url and method keys.
		switch (method.toLowerCase()) 
		{
			case "web":
				JSONObject webParams = root.getJSONObject("web");
				url = webParams.getString("url");
				webMethod = webParams.getString("method");
				break;
		}
	}

	public String getMethod()
	{
		return method;
	}

	public String getWebMethod()
	{
		return webMethod;
	}

	public String getUrl()
	{
		return url;
	}
}

/*
 * Wraps a single Order built by Order.fromJson from the response's order object.
 */
package app.api.response;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.order.Order;
import org.json.JSONObject;

public class OrderResponse extends ServerResponse
{
	public Order order;

	public OrderResponse(String json)
	{
		super(json);
	}
	
	public static OrderResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new OrderResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// The id key must be present and an integer, and order must be an object, or getInt or
		// getJSONObject throws and the parse stops.
		root.getInt("id");
		if (root.has("plan"))
			root.getString("plan");
		if (root.has("fact"))
			root.getString("fact");
		JSONObject jsOrder = root.getJSONObject("order");
		order = Order.fromJson(jsOrder);
	}
}

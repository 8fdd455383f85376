/*
 * Parses the server's orders answer into Order objects on top of ServerResponse's common parsing,
 * and lets callers take that list minus orders whose keys they already hold. wrap turns the forms
 * a reply arrives in into one response object; parseResult fills orders, which getOrders and
 * excludeOrders then read.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderKey;

public class OrdersInfoResponse extends ServerResponse {

	public OrdersInfoResponse(String data) {

		super(data);
	}

	/**
	 * Also accepts a raw response string.
	 */
	public static OrdersInfoResponse wrap(Object data) {

		if (data instanceof HttpRequest) {
			return new OrdersInfoResponse(((HttpRequest) data).getResponse());
		} else if (data instanceof OrdersInfoResponse) {
			return (OrdersInfoResponse) data;
		} else if (data instanceof String) {
			return new OrdersInfoResponse((String) data);
		}

		// Any other type, null included, is rejected here instead of yielding null.
		throw new IllegalArgumentException();
	}

	/**
	 * Null until parseResult has run; excludeOrders treats that as having no orders.
	 */
	Vector<Order> orders;

	public Vector<Order> getOrders() {
		return orders;
	}

	/**
	 * Returns a new list of the orders whose key is not in orderKeys, matched through equals. The
	 * result is never null, and the stored list is not changed.
	 */
	public Vector<Order> excludeOrders(final Vector<OrderKey> orderKeys) {

		Vector<Order> result = new Vector<>();

		if (orders != null) {

			for (Order o : orders) {
				// orderKeys must not be null when there are orders, and each contains is a linear
				// scan, so the cost grows with orders times keys.
				if (!orderKeys.contains(o.getKey())) {
					result.add(o);
				}
			}
		}

		return result;
	}

	@Override
	protected void parseResult(JSONObject j) throws Exception {
		super.parseResult(j);

		orders = new Vector<>();

		// "orders" is mandatory. Without it the answer is marked failed, although orders is
		// already an empty list.
		JSONArray ja = j.getJSONArray("orders");

		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				orders.add(Order.fromJson(jo));
			}
		}
	}
}

/*
 * Builds the order history list: each order becomes an OrderHistoryItem whose payload is the
 * pickup address and whose history vector holds the destination addresses in array order, each
 * titled with its display name.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import app.ui.adapter.Address;
import app.activeorder.OrdersHistoryScreen.OrderHistoryItem;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.calbeto.maximaclient.app.NameMode;

public final class OrderHistoryResponse extends ServerResponse {

	public OrderHistoryResponse(String data) {
		super(data);
	}

	/**
	 * Accepts only an HttpRequest; any other argument, including an existing OrderHistoryResponse,
	 * throws IllegalArgumentException.
	 */
	public static OrderHistoryResponse wrap(Object data) {

		if (data instanceof HttpRequest) {
			return new OrderHistoryResponse(((HttpRequest) data).getResponse());
		}

		throw new IllegalArgumentException();
	}

	public Vector<OrderHistoryItem> orders;

	@Override
	protected void parseResult(JSONObject j)
			throws Exception {
		super.parseResult(j);

		orders = new Vector<>();

		if (j.has("orders")) {
			JSONArray ja = j.getJSONArray("orders");

			for (int i = 0; i < ja.length(); i++) {
				OrderHistoryItem item = new OrderHistoryItem();

				JSONObject jo = ja.getJSONObject(i);

				// id, date, from and to are required; one missing throws and marks the whole
				// response failed.
				item.id = jo.getInt("id");
				item.title = jo.getString("date");

				item.history = new Vector<>();

				JSONObject j2 = jo.getJSONObject("from");

				Address a = Address.fromJson(jo.getJSONObject("from"));
				// nameMode is set before getDisplayName is called, so the title is taken with
				// full-name mode in place; the subtitle is then cleared.
				a.nameMode = NameMode.Name_FullName;

				item.payload = a;
				item.payload.setTitle(item.payload.getDisplayName());
				item.payload.setSubtitle("");


				// The pickup entrance and comment go to subtitle and status. Without them, those
				// fields keep what OrderHistoryItem gives them.
				if (j2.has("ent"))
					item.subtitle = j2.getString("ent");
				if (j2.has("comment")) {
					item.status = j2.getString("comment");
				}

				JSONArray ja2 = jo.getJSONArray("to");

				for (int i2 = 0; i2 < ja2.length(); i2++) {
					a = Address.fromJson(ja2.getJSONObject(i2));
					a.nameMode = NameMode.Name_FullName;

					if (a != null)
						item.history.add(a);

					a.setTitle(a.getDisplayName());
					a.setSubtitle("");
				}

				orders.add(item);
			}
		}
	}
}

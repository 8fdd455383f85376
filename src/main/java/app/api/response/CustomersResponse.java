/*
 * Parses two lists, customers and passengers, each from an optional array of NamedRef entries;
 * entries for which NamedRef.fromJson returns null are skipped.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.model.NamedRef;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomersResponse extends ServerResponse
{
	Vector<NamedRef> customers;
	Vector<NamedRef> passengers;

	public CustomersResponse(String json)
	{
		super(json);
	}

	public static CustomersResponse fromObject(Object result)
	{
		// An already parsed response is returned as is, so callers can pass either the raw request
		// or a previously built result.
		if (result instanceof CustomersResponse)
			return (CustomersResponse)result;
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new CustomersResponse(((HttpRequest)result).getBody());
	}

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);

		// Both lists are created before either key is checked, so after this point the getters
		// return empty vectors rather than null for absent keys.
		customers = new Vector<NamedRef>();
		passengers = new Vector<NamedRef>();

		if (root.has("customers"))
		{
			JSONArray array = root.getJSONArray("customers");
			for (int i = 0; i < array.length(); i++) {
				NamedRef o = NamedRef.fromJson(array.getJSONObject(i));
				if (o != null)
					customers.add(o);
			}
		}

		if (root.has("passengers"))
		{
			JSONArray array = root.getJSONArray("passengers");
			for (int i = 0; i < array.length(); i++) {
				NamedRef o = NamedRef.fromJson(array.getJSONObject(i));
				if (o != null)
					passengers.add(o);
			}
		}
	}

	public Vector<NamedRef> getCustomers() {
		return customers;
	}

	public Vector<NamedRef> getPassengers() {
		return passengers;
	}
}

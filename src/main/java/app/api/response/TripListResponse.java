/*
 * Parses trips into TripInfo objects and skips entries for which TripInfo.fromJson returns null.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.corporate.TripInfo;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TripListResponse extends ServerResponse
{
	Vector<TripInfo> trips;

	public TripListResponse(String json)
	{
		super(json);
	}

	public static TripListResponse fromObject(Object result)
	{
		// An already built TripListResponse passes through unchanged; any other input that is not
		// an HttpRequest throws IllegalArgumentException.
		if (result instanceof TripListResponse)
			return (TripListResponse)result;
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new TripListResponse(((HttpRequest)result).getBody());
	}

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Empty rather than null when the trips key is absent.
		trips = new Vector<TripInfo>();
		if (root.has("trips"))
		{
			JSONArray array = root.getJSONArray("trips");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				TripInfo trip = TripInfo.fromJson(item);
				if (trip != null)
					trips.add(trip);
			}
		}
	}

	public Vector<TripInfo> getTrips()
	{
		return trips;
	}

}

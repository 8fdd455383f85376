package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.trip.Trip;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TripListResponse extends ServerResponse
{
	Vector<Trip> trips;

	public TripListResponse(String json)
	{
		super(json);
	}

	/**
	 * An already parsed response is returned as is. Only a finished request is parsed anew.
	 */
	public static TripListResponse fromObject(Object result)
	{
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
		trips = new Vector<Trip>();
		if (root.has("trips"))
		{
			JSONArray array = root.getJSONArray("trips");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				// Trips the parser rejects with null are skipped.
				Trip trip = Trip.fromJson(item);
				if (trip != null)
					trips.add(trip);
			}
		}
	}

	public Vector<Trip> getTrips()
	{
		return trips;
	}

}

/*
 * Converts the crews_online array into MapObject markers built from each entry's state, latitude
 * and longitude.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.MapObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class CrewsOnlineResponse extends ServerResponse
{
	public Vector<MapObject> crewsOnline;

	public CrewsOnlineResponse(String json)
	{
		super(json);
	}

	public static CrewsOnlineResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new CrewsOnlineResponse(((HttpRequest)result).getBody());
	}

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Empty, not null, when the key is absent; each entry must carry state, lat and lon, or
		// getInt/getDouble throws and aborts the whole parse.
		crewsOnline = new Vector<MapObject>();
		if (root.has("crews_online"))
		{
			JSONArray array = root.getJSONArray("crews_online");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				MapObject es = new MapObject(
						item.getInt("state"),
						item.getDouble("lat"),
						item.getDouble("lon"));
				crewsOnline.add(es);
			}
		}
	}
}

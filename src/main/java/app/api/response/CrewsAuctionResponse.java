/*
 * Parses an order update together with the crews online on the map and the state of an auction
 * with its driver entries. OrderUpdate.fromJson reads the summary from the whole payload; the crew
 * and auction lists are filled only when their keys are present, so crewsOnline and auctionItems
 * can stay null.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import ru.calbeto.maximaclient.app.MapObject;
import ru.calbeto.maximaclient.app.map.MapMarker;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.model.NamedRef;
import ru.calbeto.maximaclient.app.order.OrderUpdate;
import util.JsonUtils;

public class CrewsAuctionResponse extends ServerResponse {

	public CrewsAuctionResponse(String data) {

		super(data);
	}

	/**
	 * Checks HttpRequest first; an existing response passes through, anything else throws
	 * IllegalArgumentException.
	 */
	public static CrewsAuctionResponse wrap(Object data) {

		if (data instanceof HttpRequest) {
			return new CrewsAuctionResponse(((HttpRequest) data).getResponse());
		} else if (data instanceof CrewsAuctionResponse) {
			return (CrewsAuctionResponse) data;
		}

		throw new IllegalArgumentException();
	}

	public OrderUpdate summary;

	public Vector<MapObject> crewsOnline;

	public String auctionState;
	public Vector<MapMarker> auctionItems;
	public String auctionMsg;

	@Override
	protected void parseResult(JSONObject j) throws Exception {
		super.parseResult(j);

		summary = OrderUpdate.fromJson(j);

		// Every crew entry must hold state, lat and lon, or the whole response fails.
		if (j.has("crews_online")) {
			crewsOnline = new Vector<>();

			JSONArray ja = j.getJSONArray("crews_online");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				crewsOnline.add(new MapObject(jo.getInt("state"), jo.getDouble("lat"), jo.getDouble("lon")));
			}
		}

		if (j.has("auction")) {
			JSONObject j2 = j.getJSONObject("auction");

			// state is mandatory inside auction; items are collected only when it equals active,
			// ignoring case, so for any other state auctionItems stays null.
			auctionState = j2.getString("state");
			auctionMsg = JsonUtils.getString(j2, "msg", "");

			if (auctionState.equalsIgnoreCase("active")) {
				auctionItems = new Vector<>();

				if (j2.has("items")) {
					JSONArray ja = j2.getJSONArray("items");

					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);

						// Absent score and score_count fall back to -1.0 and 0. Example of the
						// ordering below: server items A, B, C end up as C, B, A.
						MapMarker r = new MapMarker(
								JsonUtils.getInt(jo, "id_driver", 0),
								JsonUtils.getString(jo, "name", ""),
								JsonUtils.getInt(jo, "id_crew", 0),
								JsonUtils.getString(jo, "car", ""),
								NamedRef.fromNestedJson(jo, "time"),
								NamedRef.fromNestedJson(jo, "price"),
								JsonUtils.getDouble(jo, "score", -1.0),
								JsonUtils.getInt(jo, "score_count", 0),
								LatLon.fromJson(jo, "pos"),
								JsonUtils.getLong(jo, "photo_crc", 0L), null);

						// items are stored in reverse order
						auctionItems.insertElementAt(r, 0);
					}
				}
			}
		} else {
			// Without an auction object, auctionItems and auctionMsg stay null.
			auctionState = "none";
		}
	}
}

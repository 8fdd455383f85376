/*
 * Turns a city configuration reply into public fields: origin and destination ids, display and
 * call settings, a map key, coordinates and trip-rating scores. parse accepts an HttpRequest or an
 * already built instance. parseResult reads the required ids, then the optional keys, and groups
 * the ratings by score into a table.
 */
package app.api.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.rating.Rating;

public class CityConfigResponse extends ServerResponse
{

    public int originId;
    public int destinationId;
    public LatLon cityCoords;
    public String dispName;
    public String callback;
    public boolean allowCallToDriver;
    public int callToDriverMode;
    public String mainAddress;
    public String yandexKey;
    public boolean useTripRating;
    public long scoresCrc;
    public Dictionary<Integer,Vector<Rating>> scores;

    public CityConfigResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    /**
     * An existing CityConfigResponse is returned as is, not re-parsed; any argument other than
     * that or an HttpRequest throws IllegalArgumentException.
     */
    public static CityConfigResponse parse( Object param )
    {
        if( param instanceof CityConfigResponse ) {
            return (CityConfigResponse)param;
        }
        else if( param instanceof HttpRequest ) {
            return new CityConfigResponse( ((HttpRequest)param).getResponse() );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseResult(JSONObject body) throws Exception
    {
        super.parseResult(body);

        // id_o and id_d are required: getInt throws JSONException when either is absent, which
        // stops the rest of the parse.
        originId = body.getInt("id_o");
        destinationId = body.getInt("id_d");
        // Every key below is optional; when one is absent its field keeps its prior value, which
        // is null, false or 0 on a fresh object.
        if( body.has("callback") ) {
            callback = body.getString("callback");
        }
        if( body.has("disp_name") ) {
            dispName = body.getString("disp_name");
        }
        if( body.has("allow_call_to_driver") ) {
            allowCallToDriver = body.getBoolean("allow_call_to_driver");
        }
        if( body.has("call_to_driver_mode") ) {
            callToDriverMode = body.getInt("call_to_driver_mode");
        }
        if( body.has("addr_main") ) {
            mainAddress = body.getString("addr_main");
        }
        if( body.has("ykey") ) {
            yandexKey = body.getString("ykey");
        }
        if( body.has("use_trip_rating") ) {
            useTripRating = body.getBoolean("use_trip_rating");
        }
        if( body.has("city_coords") ) {
            JSONObject jCoord = body.getJSONObject("city_coords");
            // Once city_coords is present, it must carry both lat and lon.
            cityCoords = new LatLon(jCoord.getDouble("lat"),jCoord.getDouble("lon"));
        }
        if( body.has("scores_crc") ) {
            scoresCrc = body.getLong("scores_crc");
        }
        // scores stays null when the key is missing, and becomes an empty table when the array is
        // empty.
        if( body.has("scores") ) {
            // Ratings grouped by score value
            scores = new Hashtable<>();
            JSONArray jarr = body.getJSONArray("scores");
            if( jarr!=null && jarr.length()>0 ) {
                for (int i = 0; i < jarr.length(); i++) {
                    Rating rate = Rating.fromJson(jarr.getJSONObject(i));
                    // Groups in array order: scores 5, 3, 5 give {5: [first, third], 3: [second]},
                    // with a new Vector created for the first rating of each score.
                    Vector<Rating> rates = scores.get(rate.getScore());
                    if( rates==null ) {
                        rates = new Vector<>();
                        scores.put(rate.getScore(), rates);
                    }
                    rates.add(rate);
                }
            }
        }
    }

}

/*
 * Reads an organization's settings from the org object of a server reply: ids, map location and
 * radius, address search mode, bonus factor and two URLs. parse accepts an HttpRequest or raw
 * text.
 */
package app.api.response;

import org.json.JSONObject;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.model.LatLon;

public class OrganizationResponse extends ServerResponse
{

    public int originId;
    public int destinationId;
    public LatLon location;
    public int radius;
    public double bonusFactor;
    public String address;
    public int searchMode;
    public String driverUrl;
    public String aboutUrl;

    public OrganizationResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    public static OrganizationResponse parse( Object param )
    {
        if( param instanceof HttpRequest ) {
            return new OrganizationResponse( ((HttpRequest)param).getResponse() );
        }
        else if( param instanceof String ) {
            return new OrganizationResponse( (String)param );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseResult(JSONObject body) throws Exception
    {
        super.parseResult(body);

        // Without an org object no field is touched, so all keep their defaults, including a null
        // location.
        if( body.has("org") ) {
            JSONObject org = body.getJSONObject("org");
            if(org.has("id_o")) {
                originId = org.getInt("id_o");
            }
            if(org.has("id_d")) {
                destinationId = org.getInt("id_d");
            }
            // geo needs both lat and lon; when geo is missing, the location falls back to
            // LatLon.ORIGIN.
            if(org.has("geo")) {
                JSONObject jgeo = org.getJSONObject("geo");
                location = new LatLon(jgeo.getDouble("lat"), jgeo.getDouble("lon"));
            }
            else {
                location = LatLon.ORIGIN;
            }
            if(org.has("radius")) {
                radius = org.getInt("radius");
            }
            if(org.has("address_search_mode")) {
                searchMode = org.getInt("address_search_mode");
            }
            else {
                searchMode = 0;
            }
            // bonus_factor defaults to 1.0, not 0; e.g. org {"address":"A"} on a fresh object
            // yields bonusFactor 1.0, searchMode 0, empty URLs and radius 0.
            if(org.has("bonus_factor")) {
                bonusFactor = org.getDouble("bonus_factor");
            }
            else {
                bonusFactor = 1.0;
            }
            if(org.has("url_about")) {
                aboutUrl = org.getString("url_about");
            }
            else {
                aboutUrl = "";
            }
            if(org.has("url_become_driver")) {
                driverUrl = org.getString("url_become_driver");
            }
            else {
                driverUrl = "";
            }

            // address is required once org exists; if it is missing, getString throws after the
            // fields above are already set.
            address = org.getString("address");
        }
    }

}

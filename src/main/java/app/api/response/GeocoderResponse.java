/*
 * Filters geocoder results into a list of Address objects for address search. parseResult walks
 * GeoObjectCollection.featureMember and keeps only locality, street, area and house kinds. It
 * picks a point for each result and drops any that lie farther than AppSettings.searchRadius from
 * AppSettings.location. getLocations returns the resulting list.
 */
package app.api.response;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.adapter.Address;
import util.JsonUtils;
import lib.core.util.geo.AddressUtils;
import common.log.Logger;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;

public class GeocoderResponse extends app.net.ServerResponse
{

    /**
     * Null until parseResult runs; getLocations hands out this same Vector.
     */
    Vector<Address> locations;

    public GeocoderResponse( String bodyRaw )
    {
        super( bodyRaw );
    }

    @Override
    protected void parseResult( JSONObject body ) throws Exception
    {
        super.parseResult( body );

        locations = new Vector<>();

        // A missing key anywhere along this path, or in the required per-item fields, throws and
        // ends the whole parse.
        JSONArray jlist = body.getJSONObject("GeoObjectCollection").getJSONArray("featureMember");

        for( int i=0; i<jlist.length(); i++ ){

            JSONObject jobj = jlist.getJSONObject(i);

            JSONObject jGeo = jobj.getJSONObject("GeoObject");

            JSONObject jPoint = jGeo.getJSONObject("Point");
            String pos = jPoint.getString("pos");

            String name = jGeo.getString("name");

            JSONObject mp = jGeo.getJSONObject("metaDataProperty");
            JSONObject gmp = mp.getJSONObject("GeocoderMetaData");
            String kind = gmp.getString("kind");

            // Kind matching ignores case; any other kind is skipped.
            if( kind.equalsIgnoreCase("locality") ||
                kind.equalsIgnoreCase("street") ||
                kind.equalsIgnoreCase("area") ||
                kind.equalsIgnoreCase("house") ) {

                String textadr = JsonUtils.getStringOrDefault(jGeo,"description","");

                String[] gp;

                if( kind.equalsIgnoreCase("house") ) {
                    gp = pos.split(" ");
                }
                else {
                    // Non-house results use the point of the whole response, falling back to the object's own point
                    try {
                        JSONObject objColl = body.getJSONObject("GeoObjectCollection");
                        JSONObject mprp = objColl.getJSONObject("metaDataProperty");
                        gp = mprp.getJSONObject(("GeocoderResponseMetaData")).getJSONObject("Point").getString("pos").split(" ");
                    }
                    catch( Exception ex ) {
                        // A failure in this lookup is logged and does not abort the item.
                        Logger.logException(ex);
                        gp = pos.split(" ");
                    }
                }

                // pos holds two space-separated numbers with longitude first: "37.6 55.7" gives
                // lat 55.7 and lon 37.6.
                double lat = Double.parseDouble( gp[1] );
                double lon = Double.parseDouble( gp[0] );
                // An item is kept when no location is set, when the radius is 0, or when its
                // distance from the location is within the radius.
                if( AddressUtils.isEmptyPoint(AppSettings.location) || AppSettings.searchRadius==0 || AddressUtils.distance(lat,lon,AppSettings.location.latitude, AppSettings.location.longitude) <= AppSettings.searchRadius ) {
                    Address adr = new Address(0,textadr,name,kind, lat, lon);
                    adr.nameMode = NameMode.Name_FullName;
                    locations.add(adr);
                }
            }
        }

    }

    public List<Address> getLocations()
    {
        return locations;
    }

}

/*
 * Wraps a single place from a server reply in a one-element Address list, with kind "place" and
 * full-name display mode.
 */
package app.api.response;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import app.ui.adapter.Address;
import ru.calbeto.maximaclient.app.NameMode;

public class PlaceSearchResponse extends ServerResponse
{

    Vector<Address> places;

    public PlaceSearchResponse( String bodyRaw )
    {
        super( bodyRaw );
    }

    @Override
    protected void parseResult( JSONObject body ) throws Exception
    {
        super.parseResult( body );

        places = new Vector<>();

        // name, full_name, lat and lon are all required; a missing one throws before places gets
        // an entry, which leaves the list empty.
        String name = body.getString( "name" );
        String full_name = body.getString( "full_name" );
        double lat = body.getDouble( "lat" );
        double lon = body.getDouble( "lon" );
        Address address = new Address(0,full_name,name,"place",lat,lon);
        address.nameMode = NameMode.Name_FullName;
        places.add(address);

    }

    public List<Address> getPlaces()
    {
        return places;
    }

}

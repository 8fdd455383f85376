/*
 * Builds a list of OrderInfo objects from the orders array of a server reply; parse accepts either
 * an HttpRequest or the raw response text.
 */
package app.api.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.order.OrderInfo;

public class OrdersResponse extends ServerResponse
{

    public OrdersResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    public static OrdersResponse parse( Object param )
    {
        if( param instanceof HttpRequest ) {
            return new OrdersResponse( ((HttpRequest)param).getResponse() );
        }
        else if( param instanceof String ) {
            return new OrdersResponse( (String)param );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseResult(JSONObject body) throws Exception
    {
        super.parseResult(body);

        // The list is reset on each parse, so a body without orders gives an empty list rather
        // than null.
        orders = new Vector<>();

        if( body.has("orders") ) {

            JSONArray jarr = body.getJSONArray("orders");
            for( int i=0; i<jarr.length(); i++ ) {
                JSONObject jorder = jarr.getJSONObject(i);
                // getJSONObject throws when an element is not an object, which ends the parse.
                orders.add(new OrderInfo(jorder));
            }
        }

    }

    public Vector<OrderInfo> getOrders()
    {
        return orders;
    }

    /**
     * Null if parseResult never ran.
     */
    Vector<OrderInfo> orders;

}

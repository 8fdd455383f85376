/*
 * Reads a plain-text list of numbered service desk themes, one per key=value line, into params.
 * BaseResponse calls parseBody only when no ERROR line is present.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import app.util.StringUtils;
import ru.calbeto.maximaclient.app.servicedesk.ServiceDeskTheme;

public class ParamListResponse extends BaseResponse
{

    public ParamListResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    public static ParamListResponse parse( Object param )
    {
        if( param instanceof HttpRequest ) {
            return new ParamListResponse( ((HttpRequest)param).getResponse() );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseBody(String bodyRaw)
    {
        super.parseBody(bodyRaw);

        // params stays null on a failed response, since parseBody is then never called.
        params = new Vector<>();

        if( StringUtils.isEmpty(bodyRaw) ) return;

        // Each line has the form <numeric key>=<value>
        String[] params_str = bodyRaw.split("\n");
        for( String ps:params_str) {
            int ind=ps.indexOf('=');
            if( ind>0 ) {
                String key=ps.substring(0,ind);
                String value = StringUtils.unescape(ps.substring(ind+1, ps.length()));
                // Integer.parseInt throws NumberFormatException on a non-numeric key, and the
                // exception escapes the constructor. For example, "3=Billing" becomes theme 3, and
                // repeated keys are all added.
                params.add( new ServiceDeskTheme(Integer.parseInt(key),value) );
            }
        }
    }

    public Vector<ServiceDeskTheme> params;

}

/*
 * Parses a plain-text response made of key=value lines. If any line has the key ERROR, the
 * response is flagged as failed; otherwise the whole text goes to parseBody, which subclasses
 * override.
 */
package app.api.response;

import app.net.HttpRequest;
import app.util.StringUtils;

public class BaseResponse
{

    public BaseResponse(String bodyRaw)
    {
        if( !StringUtils.isEmpty(bodyRaw) ) {
            // A key=value line with the key ERROR marks a failed response
            String[] params_str = bodyRaw.split("\n");
            for( String ps:params_str) {
                int ind=ps.indexOf('=');
                // ind>0 skips lines without '=' and lines whose key is empty; e.g. "error=Bad"
                // sets failed and sets errorMessage to the unescaped "Bad", since the key is
                // matched regardless of case.
                if( ind>0 ) {
                    String key=ps.substring(0,ind);
                    String value = StringUtils.unescape(ps.substring(ind+1, ps.length()));
                    if( key.equalsIgnoreCase("ERROR") ) {
                        failed = true;
                        errorMessage = value;
                        // Returning here means parseBody never runs for a failed response, so the
                        // subclass fields it would set stay at their defaults.
                        return;
                    }
                }
            }
            // Runs during construction, before any subclass field initializer, so a subclass must
            // not give initial values to fields its parseBody sets.
            parseBody(bodyRaw);
        }
    }

    public static BaseResponse fromResponse( Object param )
    {
        if( param instanceof HttpRequest ) {
            return new BaseResponse( ((HttpRequest)param).getResponse() );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void parseBody( String bodyRaw ) {}

    public boolean isFailed() {
        return failed;
    }

    boolean failed;
    private String errorMessage;

}

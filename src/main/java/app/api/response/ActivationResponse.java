/*
 * Reads an activation reply into public fields. parse builds one from an HttpRequest's response
 * text, and parseResult copies the JSON body's keys into the fields. Most missing keys get a
 * default value.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpRequest;

public class ActivationResponse extends ServerResponse
{

    public ActivationResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    /**
     * Accepts only an HttpRequest; any other argument, null included, throws
     * IllegalArgumentException.
     */
    public static ActivationResponse parse( Object param )
    {
        if ( param instanceof HttpRequest) {
            return new ActivationResponse( ((HttpRequest)param).getResponse() );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseResult( JSONObject body ) throws JSONException
    {
        if( body.has("msg_activation") ) {
            activationMessage = body.getString("msg_activation");
        }
        else {
            activationMessage="";
        }
        if( body.has("callback") ) {
            // read, but the value is not kept
            body.getString("callback");
        }
        if(body.has("activation_phones")) {
            phones = body.getString("activation_phones");
        }
        else {
            phones = "";
        }
        if(body.has("client_phone")) {
            clientPhone = body.getString("client_phone");
        }
        else {
            clientPhone = "";
        }
        if(body.has("activation_mode")) {
            mode = body.getInt("activation_mode");
        }
        else {
            mode = 0;
        }
        // guid is the one field with no default here: when the key is absent it keeps whatever
        // value it already had, which is null on a fresh object.
        if(body.has("guid")) {
            guid = body.getString("guid");
        }
        // The three promo fields are reset first so each is defined even when its key is missing;
        // e.g. a body with only invited:true yields usePromoCode false, invited true and invitedBy
        // empty.
        usePromoCode = false;
        invited = false;
        invitedBy = "";
        if (body.has("use_promo_code"))
            usePromoCode = body.getBoolean("use_promo_code");
        if (body.has("invited"))
            invited = body.getBoolean("invited");
        if (body.has("invited_by"))
            invitedBy = body.getString("invited_by");
    }

    public String activationMessage;
    public int mode;
    public String phones;
    public String clientPhone;
    public String guid;
    public boolean usePromoCode;
    public boolean invited;
    public String invitedBy;

}

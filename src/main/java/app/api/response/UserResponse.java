/*
 * Copies a user profile from a server reply into public fields; parse accepts only an HttpRequest.
 */
package app.api.response;

import org.json.JSONObject;

import app.net.HttpRequest;

public class UserResponse extends ServerResponse
{

    public String uid;
    public int id;
    public String name;
    public String surname;
    public String patronymic;
    public String phone;
    public String referralCode;
    public long hash;

    public UserResponse(String bodyRaw)
    {
        super(bodyRaw);
    }

    public static UserResponse parse( Object param )
    {
        if( param instanceof HttpRequest ) {
            return new UserResponse( ((HttpRequest)param).getResponse() );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected void parseResult(JSONObject body) throws Exception
    {
        super.parseResult(body);

        // Every key is optional: an absent key leaves its field at its prior value, which on a
        // fresh object is null for strings and 0 for id and hash.
        if( body.has("uid") ) {
            uid = body.getString("uid");
        }
        if( body.has("id") ) {
            id = body.getInt("id");
        }
        if( body.has("name") ) {
            name = body.getString("name");
        }
        if( body.has("surname") ) {
            surname = body.getString("surname");
        }
        if( body.has("patronymic") ) {
            patronymic = body.getString("patronymic");
        }
        if( body.has("phone") ) {
            phone = body.getString("phone");
        }
        // The payload key is referal_code, while the field is named referralCode.
        if( body.has("referal_code") ) {
            referralCode = body.getString("referal_code");
        }
        if( body.has("hash") ) {
            // hash is read as a long, so values beyond the int range are kept.
            hash = body.getLong("hash");
        }
    }

}

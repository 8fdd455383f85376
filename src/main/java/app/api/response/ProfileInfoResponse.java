/*
 * Reads email, name and surname from a profile body and records whether an email key was present.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;

public class ProfileInfoResponse extends ServerResponse
{
	public String email;
	public boolean hasEmail;
    public String name;
    public String surname;

	public ProfileInfoResponse(String json)
	{
		super(json);
	}
	
	public static ProfileInfoResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new ProfileInfoResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);

		// The assignment inside the condition sets hasEmail from the key check, so hasEmail is
		// false and email stays unset when the key is absent.
		if (hasEmail = root.has("email") )
			email = root.getString("email");

        // Name and surname fall back to empty strings, unlike email.
        if ( root.has("name") )
            name = root.getString("name");
        else
            name = "";
        if ( root.has("surname") )
            surname = root.getString("surname");
        else
            surname = "";
	}
}

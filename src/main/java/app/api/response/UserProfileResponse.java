/*
 * Reads a user profile in which uid and phone are required, while name, surname, patronymic, extra
 * message and hash are copied only when present and otherwise keep their defaults.
 */
package app.api.response;

import app.net.HttpRequest;
import app.util.StringUtils;
import org.json.JSONObject;

public class UserProfileResponse extends ServerResponse
{
	String uid;
	String phone;
	public String name;
	public String surname;
	public String patronymic;
	public String extraMessage2;
	public long hash;
	
	public UserProfileResponse(String json)
	{
		super(json);
	}
	
	public static UserProfileResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new UserProfileResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// getString throws when uid or phone is absent, which fails the parse; both fields are
		// package-private and exposed to callers through getPhone and getUid.
		uid = root.getString("uid");
		phone = root.getString("phone");
		if (root.has("name"))
			name = root.getString("name");
		if (root.has("surname"))
			surname = root.getString("surname");
		if (root.has("patronymic"))
			patronymic = root.getString("patronymic");
		// The extra_message text is stored after StringUtils.unescape, not as received.
		if (root.has("extra_message"))
			extraMessage2 = StringUtils.unescape(root.getString("extra_message"));
		// hash stays 0 when the key is absent.
		if (root.has("hash"))
			hash = root.getLong("hash");
	}

	public String getPhone()
	{
		return phone;
	}

	public String getUid()
	{
		return uid;
	}
}

/*
 * Reads the referral fields from a server reply after ServerResponse's own parsing. fromObject
 * accepts only an HttpRequest and parses its response text.
 */
package app.api.response;

import app.net.HttpRequest;
import org.json.JSONObject;

/**
 * Referral programme parameters: the client's own code (nickname), the bonus type and limit, and
 * the text and link of an invitation.
 */
public class ReferralResponse extends ServerResponse
{
	public String nickname;
	public int type;
	public int limit;
	public String inviteText;
	public String inviteLink;

	public ReferralResponse(String json)
	{
		super(json);
	}

	public static ReferralResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new ReferralResponse(((HttpRequest)result).getResponse());
	}

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Missing keys fall back to an empty string or zero, so a partial answer still parses and
		// the string fields are never left null.
		nickname = root.optString("nickname", "");
		type = root.optInt("type", 0);
		limit = root.optInt("limit", 0);
		inviteText = root.optString("invite_text", "");
		inviteLink = root.optString("invite_link", "");
	}
}

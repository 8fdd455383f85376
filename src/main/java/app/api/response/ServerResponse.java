/*
 * Base for the app's JSON answers: the constructor reads result, answer_code and the message, and,
 * unless the answer failed, passes the data object, or the whole answer when there is none, to
 * parseResult, which subclasses override.
 */
package app.api.response;

import app.api.response.BaseResponse;
import app.net.HttpRequest;
import org.json.JSONObject;
import app.util.StringUtils;
import common.log.Logger;

public class ServerResponse extends app.net.ServerResponse {

	public String result;

	public ServerResponse(final String data) {

		try {
			if (StringUtils.isEmpty(data))
				throw new NullPointerException("No server answer");

			// Each literal #\# sequence in the text becomes #-# before parsing.
			JSONObject j = new JSONObject(data.replace("#\\#", "#-#"));

			result = j.has("result") ? j.getString("result") : "";

			if (j.has("answer_code"))
				errorCode = j.getInt("answer_code");

			if (result.equalsIgnoreCase("ERROR"))
				failed = true;

			if (j.has("answer_code"))
				errorCode = j.getInt("answer_code");

			if (result.equalsIgnoreCase("ERROR_CODE"))
				failed = true;

			if (j.has("msg"))
				message = j.getString("msg");

			// message wins over msg when both are present.
			if (j.has("message"))
				message = j.getString("message");

			// payload is either the "data" object or the whole answer
			if (!isFailed()) {
				if (j.has("data")) {
					j = j.getJSONObject("data");
				}

				if (j == null)
					throw new NullPointerException("No server answer");

				parseResult(j);
			}
		}
		catch (Exception e) {
			// Empty input, bad JSON or any exception from parseResult ends here: the response is
			// marked failed and message takes the exception text, for example No server answer for
			// empty data.
			Logger.error(e);
			failed = true;
			message = e.getMessage();
		}
	}

	public static ServerResponse fromConnection(Object data) {

		if (data instanceof HttpRequest) {
			return new ServerResponse(((HttpRequest) data).getResponse());
		}

		throw new IllegalArgumentException();
	}
}

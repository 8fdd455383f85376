/*
 * Turns the messages array into NewsItem objects, taking the JSON from either an HttpRequest or a
 * raw string.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import app.news.NewsItem;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListResponse extends ServerResponse {
	Vector<NewsItem> messages;
	
	public MessageListResponse(String json)
	{
		super(json);
	}
	
	public static MessageListResponse fromObject(Object result)
	{
		if(result instanceof HttpRequest) 
			return new MessageListResponse(((HttpRequest)result).getBody());
		if (result instanceof String)
			return new MessageListResponse((String) result);

        throw new IllegalArgumentException();
    }

	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		// The messages key is required: getJSONArray throws when it is absent, and this happens
		// before super.parseResult runs.
		JSONArray array = root.getJSONArray("messages");
		messages = new Vector<NewsItem>();

		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
				messages.add(NewsItem.fromJson(array.getJSONObject(i)));
		}
		super.parseResult(root);
	}
	
	public Vector<NewsItem> getMessages()
	{
		return messages;
	}
}

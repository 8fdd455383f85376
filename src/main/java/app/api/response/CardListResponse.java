/*
 * Builds a vector of saved cards from the cards array of a response body, accepting either an
 * HttpRequest or a raw JSON string.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import app.payment.card.CardItem;
import app.payment.card.SavedCard;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CardListResponse extends ServerResponse
{
	Vector<CardItem> cards;
	
	public CardListResponse(String json)
	{
		super(json);
	}
	
	public static CardListResponse fromObject(Object result)
	{
		if (result instanceof HttpRequest)
			return new CardListResponse(((HttpRequest)result).getBody());
		if (result instanceof String)
			return new CardListResponse((String)result);

		throw new IllegalArgumentException();
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		// Reset before the key check, so a body without cards yields an empty list; each entry
		// goes through SavedCard.fromJson and is added with no null filtering.
		cards = new Vector<CardItem>();
		if (root.has("cards")) {
			JSONArray cardArray = root.getJSONArray("cards");
			for (int i = 0; i < cardArray.length(); i++)
			{
				JSONObject object = cardArray.getJSONObject(i);
				cards.add(SavedCard.fromJson(object));
			}
		}
	}

	public Vector<CardItem> getCards()
	{
		return cards;
	}
}

/*
 * Turns an account JSON body into public fields: identity and contact strings, flags, bonus
 * counters, a list of alerts to confirm and a card id decrypted from payment parameters.
 * fromObject accepts only an HttpRequest and passes its body to the constructor. parseResult
 * copies most keys only when present, so those fields keep their Java defaults (null, 0, false)
 * when the server omits them. needAuthorization and allowInputPromo are instead reset to false
 * when absent, and allowInputPromo also depends on an AppSettings switch.
 */
package app.api.response;

import java.util.Vector;

import app.net.HttpRequest;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.alert.PendingAlert;
import common.CryptoHelper;
import util.JsonUtils;
import app.util.StringUtils;
import common.log.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountResponse extends ServerResponse
{
	public int id;
	public String uid;
	public String name;
	public String surname;
	public String patronymic;
	public String phone;
	public String referralCode;
	public boolean needAuthorization;
	public long hash;
	public String email;
	boolean idChanged;
	boolean idLoading;
	public boolean allowInputPromo;
	public int bonusesAvailable;
	public int bonusesActivated;
	public int bonusesReserved;
	public int bonusesForActivation;
	public boolean serviceDeskAnswers;
	public int serviceDeskMessagesCounter;
	Vector<PendingAlert> messagesConfirm;
	public String cardId;
	
	public AccountResponse(String json)
	{
		super(json);
	}
	
	/**
	 * Any other argument type, null included, fails with IllegalArgumentException rather than
	 * returning null.
	 */
	public static AccountResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new AccountResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception
	{
		super.parseResult(root);
		if (root.has("uid"))
			uid = root.getString("uid");
		if (root.has("id"))
			id = root.getInt("id");
		if (root.has("name"))
			name = root.getString("name");
		if (root.has("surname"))
			surname = root.getString("surname");
		if (root.has("patronymic"))
			patronymic = root.getString("patronymic");
		if (root.has("phone"))
			phone = root.getString("phone");
		if (root.has("referal_code"))
			referralCode = root.getString("referal_code");
		if (root.has("need_autorization"))
			needAuthorization = root.getBoolean("need_autorization");
		else
			needAuthorization = false;
		if (root.has("hash"))
			hash = root.getLong("hash");
		if (root.has("email"))
			email = root.getString("email");
		if (root.has("id_changed"))
			idChanged = root.getBoolean("id_changed");
		// The server value is read only when AppSettings allows promo input; otherwise the flag is
		// forced to false even if the key says true.
		if (AppSettings.isPromoInputAllowed() && root.has("allow_input_promo"))
			allowInputPromo = root.getBoolean("allow_input_promo");
		else
		    allowInputPromo = false;
		if (root.has("id_loading"))
			idLoading = root.getBoolean("id_loading");
		// The counter is read only inside this branch, and getInt throws if service_desk_answers
		// is present without service_desk_messages_counter.
		if (root.has("service_desk_answers")) {
			serviceDeskAnswers = root.getBoolean("service_desk_answers");
			serviceDeskMessagesCounter = root.getInt("service_desk_messages_counter");
		}
		if (root.has("bonuses"))
		{
			JSONObject bonuses = root.getJSONObject("bonuses");
			if (bonuses.has("availible"))
				bonusesAvailable = bonuses.getInt("availible");
			if (bonuses.has("reserved"))
				bonusesReserved = bonuses.getInt("reserved");
			if (bonuses.has("activated"))
				bonusesActivated = bonuses.getInt("activated");
			if (bonuses.has("for_activation"))
				bonusesForActivation = bonuses.getInt("for_activation");
		}
		// Recreated on every parse, so the list is empty rather than null when messages_confirm is
		// absent.
		messagesConfirm = new Vector<PendingAlert>();
		if (root.has("messages_confirm"))
		{
			JSONArray alarmArray = root.getJSONArray("messages_confirm");
			for (int i = 0; i < alarmArray.length(); i++)
			{
				JSONObject object = alarmArray.getJSONObject(i);
				messagesConfirm.add(new PendingAlert(object));
			}
		}
		// cardId is left untouched when payment_params is absent, set to empty for an empty value,
		// and otherwise taken from the decrypted text.
		if (root.has("payment_params"))
		{
			String encryptedData = root.getString("payment_params");

			if (StringUtils.isEmpty(encryptedData))
				cardId = "";
			else {

				String data = "";
				// A decryption failure is logged and leaves data empty, so cardId is left
				// unchanged instead of the whole parse failing.
				try {
					data = CryptoHelper.getInstance()
							.decrypt(StringUtils.unescape(encryptedData), AppSettings.cipherKey, AppSettings.cipherIv);
				} catch (Exception e) {
					Logger.error(e);
				}
				String rebillId = "";

				if (!StringUtils.isEmpty(data)) {

					// plain text: cardId\nrebillId
					if (data.charAt(0) != '{') {
						// Only the first character picks the format; for example "1234\nabc"
						// splits into two lines, while text without a newline gives one line and
						// sets only cardId.
						String[] dataLines = data.split("\n");
						if (dataLines != null) {
							if (dataLines.length > 0)
								cardId = dataLines[0];
							if (dataLines.length > 1)
								rebillId = dataLines[1];
						}
						// JSON object
					} else {
						// Missing card_id or rebill_id keys fall back to empty strings, but
						// malformed JSON here throws out of parseResult.
						JSONObject paymentParams = new JSONObject(data);
						cardId = JsonUtils.optString(paymentParams, "card_id", "");
						rebillId = JsonUtils.optString(paymentParams, "rebill_id", "");
					}

				}
			}
		}
	}

	public Vector<PendingAlert> getMessagesConfirm()
	{
		return messagesConfirm;
	}
	
	/**
	 * True only after a parse that found at least one alert; the null check covers an object whose
	 * parse never reached the list.
	 */
	public boolean hasMessagesConfirm()
	{
		return messagesConfirm != null && messagesConfirm.size() > 0;
	}
	
	public boolean isIdChanged()
	{
		return idChanged;
	}
	
	public boolean isIdLoading()
	{
		return idLoading;
	}
}

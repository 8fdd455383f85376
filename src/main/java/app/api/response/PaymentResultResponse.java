/*
 * Holds the payment outcome string and an optional check URL, both set to empty rather than null
 * when absent.
 */
package app.api.response;

import app.net.HttpRequest;
import app.util.StringUtils;
import org.json.JSONObject;

public final class PaymentResultResponse extends ServerResponse
{
	String payResult;
	String checkUrl;
	
	public PaymentResultResponse(String json)
	{
		super(json);
	}
	
	public static PaymentResultResponse fromObject(Object result)
	{
		if (!(result instanceof HttpRequest))
			throw new IllegalArgumentException();
		return new PaymentResultResponse(((HttpRequest)result).getBody());
	}
	
	@Override
	protected void parseResult(JSONObject root) throws Exception {
		super.parseResult(root);
		payResult = "";
		if (root.has("pay_result"))
			payResult = root.getString("pay_result");
		checkUrl = "";
		if (root.has("check_url"))
			checkUrl = root.getString("check_url");
	}

	public String getCheckUrl()
	{
		return checkUrl;
	}
	
	public String getPayResult()
	{
		return payResult;
	}
	
	/**
	 * Success means pay_result equals "success" ignoring case: "SUCCESS" gives true, while "ok" or
	 * an empty value gives false.
	 */
	public boolean isSuccess()
	{
		return !StringUtils.isEmpty(payResult) && payResult.compareToIgnoreCase("success") == 0;
	}
}

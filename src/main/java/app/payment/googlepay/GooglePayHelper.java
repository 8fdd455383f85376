/*
 * Builds Google Pay API 2.0 request JSON and the payments client. Both public builders start from
 * baseRequest. The readiness request lists only the base card method. The payment data request
 * adds gateway tokenization, transaction info, the merchant name and shipping address settings,
 * read from GooglePayConfig and AppSettings. A JSON failure makes either builder return null, so
 * callers must check for it. formatMicros turns micro-unit amounts into two-decimal text.
 */
package app.payment.googlepay;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppSettings;

public class GooglePayHelper {

    /**
     * Micros per whole currency unit.
     */
    private static final BigDecimal MICROS_DIVISOR = new BigDecimal(1000000);

    public static PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions.Builder builder = new Wallet.WalletOptions.Builder();
        builder.setEnvironment(1);

        return Wallet.getPaymentsClient(activity, builder.build());
    }

    private static JSONArray allowedAuthMethods() throws JSONException {
        return new JSONArray(GooglePayConfig.allowedAuthMethods);
    }

    private static JSONArray allowedCardNetworks() throws JSONException {
        return new JSONArray(GooglePayConfig.allowedCardNetworks);
    }

    /**
     * Card method shared by both requests: allowed auth methods and networks from config, with a
     * full billing address required.
     */
    private static JSONObject baseCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", allowedAuthMethods());
        parameters.put("allowedCardNetworks", allowedCardNetworks());
        parameters.put("billingAddressRequired", true);

        JSONObject billingAddressParameters = new JSONObject();
        billingAddressParameters.put("format", "FULL");

        parameters.put("billingAddressParameters", billingAddressParameters);

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    private static JSONObject baseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * Adds tokenization to the fresh object that baseCardPaymentMethod builds on every call, so
     * the readiness request's copy is never touched.
     */
    private static JSONObject cardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = baseCardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", tokenizationSpecification());

        return cardPaymentMethod;
    }

    private static JSONObject tokenizationSpecification() throws JSONException {
        // Double-brace initialisers: each anonymous JSONObject subclass fills itself in its
        // instance initialiser.
        return new JSONObject() {{
            put("type", "PAYMENT_GATEWAY");
            put("parameters", new JSONObject() {{
                put("gateway", GooglePayConfig.gateway);
                put("gatewayMerchantId", GooglePayConfig.gatewayMerchantId);
            }});
        }
        };
    }

    /**
     * Sent without tokenization, transaction or merchant details; only the accepted card auth
     * methods and networks are listed.
     */
    public static JSONObject getIsReadyToPayRequest() {
        try {
            return baseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(baseCardPaymentMethod()));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject merchantInfo() throws JSONException {
        return new JSONObject().put("merchantName", AppSettings.merchantName);
    }

    public static JSONObject getPaymentDataRequest(String price) {
        try {
            JSONObject paymentDataRequest = baseRequest();
            paymentDataRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(cardPaymentMethod()));
            paymentDataRequest.put("transactionInfo", transactionInfo(price));
            paymentDataRequest.put("merchantInfo", merchantInfo());

            // A shipping address is required, limited to the allowedCountryCodes from config,
            // which is empty by default.
            paymentDataRequest.put("shippingAddressRequired", true);

            JSONObject shippingAddressParameters = new JSONObject();
            shippingAddressParameters.put("phoneNumberRequired", false);

            JSONArray allowedCountryCodes =
                    new JSONArray(GooglePayConfig.allowedCountryCodes);

            shippingAddressParameters.put("allowedCountryCodes", allowedCountryCodes);
            paymentDataRequest.put("shippingAddressParameters", shippingAddressParameters);

            return paymentDataRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject transactionInfo(String price) throws JSONException {
        JSONObject transactionInfo = new JSONObject();
        // Reports the total as not currently known, with country and currency taken from config.
        transactionInfo.put("totalPriceStatus", "NOT_CURRENTLY_KNOWN");
        transactionInfo.put("countryCode", GooglePayConfig.countryCode);
        transactionInfo.put("currencyCode", GooglePayConfig.currencyCode);

        return transactionInfo;
    }

    /**
     * Divides exactly by 1 000 000, which always terminates for a power of ten, then rounds
     * half-even to two places: 2500000 gives "2.50", 1005000 gives "1.00" and 1015000 gives
     * "1.02".
     */
    public static String formatMicros(long micros) {
        BigDecimal valueDecimal = new BigDecimal(micros);

        // 1 000 000 (micros) = 1 (unit)
        return valueDecimal.divide(MICROS_DIVISOR)
                .setScale(2, RoundingMode.HALF_EVEN)
                .toString();

    }
}

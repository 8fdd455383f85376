/*
 * Mutable static settings that GooglePayHelper reads when building requests: the gateway, merchant
 * id, country, currency, and the allowed networks, auth methods and shipping countries.
 */
package app.payment.googlepay;

public class GooglePayConfig {
    public static String gateway = "billingsystems";
    public static String gatewayMerchantId = "YOUR_GATEWAY_MERCHANT_ID";
    public static String countryCode = "RU";
    public static String currencyCode = "RUB";
    public static String[] allowedCardNetworks = new String[]{"MASTERCARD", "VISA"};
    public static String[] allowedAuthMethods = new String[]{"CRYPTOGRAM_3DS"};
    public static String[] allowedCountryCodes = new String[0];
}

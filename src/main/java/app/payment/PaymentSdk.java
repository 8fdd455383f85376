/*
 * Static holder for the payment SDK keys and switches. init stores the keys and starts the SDK
 * when enabled, and isAvailable tells callers whether payment can be offered.
 */
package app.payment;

import app.util.StringUtils;
import common.log.Logger;

import ru.tinkoff.utils.TinkoffSdkExtensionNew;

public class PaymentSdk {

    public static String terminalKey = "";
    public static String password = "";
    public static String publicKey = "";

    public static boolean isAvailable() {
        // Evaluates as (sdkEnabled and non-empty key) or override, so setOverrideEnabled(true)
        // makes it true even with the SDK off.
        return sdkEnabled && !StringUtils.isEmpty(terminalKey) || overrideEnabled;
    }

    static boolean overrideEnabled = false;

    public static void setOverrideEnabled(boolean value) {
        overrideEnabled = value;
    }

    static boolean sdkEnabled = false;

    public static void init(boolean enabled, String terminalKey, String password, String publicKey) {
        try {
            sdkEnabled = enabled;
            PaymentSdk.terminalKey = terminalKey;
            PaymentSdk.password = password;
            PaymentSdk.publicKey = publicKey;
            if (enabled) {
                TinkoffSdkExtensionNew.Companion.initSdk(PaymentSdk.terminalKey, PaymentSdk.password, PaymentSdk.publicKey);
            }
        } catch (Exception e) {
            Logger.error(e);
            sdkEnabled = false;
        }
    }

}

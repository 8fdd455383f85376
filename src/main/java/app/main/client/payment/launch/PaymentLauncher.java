/*
 * Starts a payment with a new SDK client built from PaymentSdk's static terminal key, password and
 * public key. Those values are read at each call, so PaymentSdk must be set up before launch is
 * called.
 */
package app.main.client.payment.launch;

import androidx.fragment.app.Fragment;

import app.payment.PaymentSdk;
import ru.tinkoff.acquiring.sdk.TinkoffAcquiring;
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions;

/**
 * Opens the payment SDK's payment screen with the terminal PaymentSdk was initialised with; the
 * result comes back to the fragment's onActivityResult under requestCode.
 */
public final class PaymentLauncher {
    private PaymentLauncher() {
    }

    public static void launch(Fragment fragment, PaymentOptions options, int requestCode) {
        new TinkoffAcquiring(PaymentSdk.terminalKey, PaymentSdk.password, PaymentSdk.publicKey)
                .openPaymentScreen(fragment, options, requestCode);
    }
}

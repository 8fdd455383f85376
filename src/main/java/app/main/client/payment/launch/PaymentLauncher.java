package app.main.client.payment.launch;

import androidx.fragment.app.Fragment;

import app.payment.bank.params.BankCardsGlobalParams;
import ru.tinkoff.acquiring.sdk.TinkoffAcquiring;
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions;

/**
 * Opens the payment SDK's payment screen with the app's terminal; the result comes back to the
 * fragment's onActivityResult under requestCode.
 */
public final class PaymentLauncher {
    private PaymentLauncher() {
    }

    public static void launch(Fragment fragment, PaymentOptions options, int requestCode) {
        new TinkoffAcquiring(BankCardsGlobalParams.TERMINAL_MX, BankCardsGlobalParams.PASSWORD_MX, BankCardsGlobalParams.PUBLIC_KEY_MX)
                .openPaymentScreen(fragment, options, requestCode);
    }
}

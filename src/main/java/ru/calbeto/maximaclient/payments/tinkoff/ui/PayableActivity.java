/*
 * Card payment here is driven by events. onEvent picks out CardPaymentEvent, and payByCard fills
 * PaymentOptions from the event and from the session's user id. A fragment with no view then
 * launches the payment screen, so the result comes back to that fragment rather than to the
 * activity. The fragment maps the result code onto PaymentResult, posts it on EventBus and removes
 * itself.
 */
package ru.calbeto.maximaclient.payments.tinkoff.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.event.AppEvent;
import app.event.CardPaymentEvent;
import app.event.EventBus;
import app.event.PaymentFinishedEvent;
import app.event.PaymentResult;
import app.main.client.payment.launch.PaymentLauncher;
import ru.calbeto.maximaclient.app.UserSession;
import ru.tinkoff.acquiring.sdk.models.options.screen.PaymentOptions;
import ru.tinkoff.acquiring.sdk.utils.Money;

/**
 * Base of the app's activities. It receives every event of the service and pays an order with a
 * card when a CardPaymentEvent asks for it: the payment SDK's screen opens, and how it ended is
 * posted as a PaymentFinishedEvent.
 */
public abstract class PayableActivity extends AppCompatActivity {
    /**
     * Marks the payment screen launch; the fragment passes results with any other request code on
     * to super.
     */
    static final int CARD_PAYMENT_REQUEST_CODE = 7801;

    /**
     * Subclasses that override this must call super, or card payments will no longer start.
     */
    protected void onEvent(AppEvent event) {
        if (event instanceof CardPaymentEvent) {
            payByCard((CardPaymentEvent) event);
        }
    }

    protected void exitApp() {
        finish();
    }

    private void payByCard(CardPaymentEvent event) {
        PaymentOptions options = new PaymentOptions();
        options.getOrder().setOrderId(event.orderKey);
        options.getOrder().setAmount(Money.ofRubles(event.cost));
        options.getCustomer().setCustomerKey(UserSession.getInstance().getUid());
        options.getCustomer().setEmail(event.email);
        CardPaymentFragment fragment = new CardPaymentFragment();
        // The commit runs now rather than being queued, so the fragment is attached before
        // PaymentLauncher starts the screen from it. Allowing state loss lets the commit go
        // through even after the state has been saved.
        getSupportFragmentManager().beginTransaction().add(fragment, "card_payment").commitNowAllowingStateLoss();
        PaymentLauncher.launch(fragment, options, CARD_PAYMENT_REQUEST_CODE);
    }

    /**
     * Takes the payment screen's result for the activity, posts it and leaves.
     */
    public static class CardPaymentFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != CARD_PAYMENT_REQUEST_CODE) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // RESULT_OK maps to Success and RESULT_CANCELED maps to Cancelled; any other result
            // code maps to Failed.
            PaymentResult result = resultCode == Activity.RESULT_OK ? PaymentResult.Success
                    : resultCode == Activity.RESULT_CANCELED ? PaymentResult.Cancelled : PaymentResult.Failed;
            EventBus.post(new PaymentFinishedEvent(result));
            // The fragment is removed after posting, so each payment adds one fragment and takes
            // it away again. The null check covers a fragment that is already detached.
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}

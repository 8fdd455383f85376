package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.CompletedOrderFragment;
import app.payment.PaymentSdk;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus;
import standin.acquiring.AcquiringTerminal;

/**
 * Job 15: the trip paid by card through the payment SDK, declined until the bank lets payments
 * pass, then reported to the server.
 */
public class PayTripTest extends ActiveOrderTestBase {

    @After
    public void closeBank() {
        AcquiringTerminal.reset();
        PaymentSdk.init(false, "", "", "");
    }

    @Test
    public void tripIsPaidByCard() throws Exception {
        startOrder(new JSONObject().put("is_payment_by_card", true));
        // a config of payment type 0, as the service applies it
        AppSettings.paymentType = 0;
        PaymentSdk.init(true, "terminal", "password", "key");
        AcquiringTerminal.addCard(UserSession.getInstance().getUid(), new Card("7001", "555555******4444", "9001", CardStatus.ACTIVE));
        UserSession.getInstance().setCardId("7001");
        await(() -> currentFragment() instanceof CompletedOrderFragment);
        assertEquals(activity.getString(R.string.complited_order__pay_by_card), text(R.id.btnMain));

        click(R.id.btnMain);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Операция отклонена"));
        AcquiringTerminal.allowPayments(true);
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        assertEquals(activity.getString(R.string.trip_rating_thanks_later), ShadowToast.getTextOfLatestToast());
    }
}

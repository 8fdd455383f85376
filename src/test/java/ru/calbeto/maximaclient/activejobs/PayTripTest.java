/*
 * Covers two payment paths after a card-paid order completes. With payment type 0 the main button
 * charges through PaymentSdk and AcquiringTerminal: a card is added for the user's uid and chosen,
 * the first charge is declined with a toast, and after allowPayments(true) the second charge
 * succeeds and returns to the map screen. In the other path the card is linked over HTTP on the
 * server's pages and its id is read back from the cards listing. There too the first charge is
 * declined, and after acceptPayments(true) the receipt loads in a WebView.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.CompletedOrderFragment;
import app.order.ui.WebViewFragment;
import app.payment.PaymentSdk;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus;
import standin.acquiring.AcquiringTerminal;

/**
 * Job 15: the trip paid by card through the payment SDK, declined until the bank lets payments
 * pass, then reported to the server; or charged by the server, which gives the receipt.
 */
public class PayTripTest extends ActiveOrderTestBase {

    @Test
    public void tripIsPaidByCard() throws Exception {
        startOrder(new JSONObject().put("is_payment_by_card", true));
        // a config of payment type 0, as the service applies it
        AppSettings.paymentType = 0;
        // SDK setup, the card and its selection all happen before the wait, so they are in place
        // when the completed screen offers card payment.
        PaymentSdk.init(true, "terminal", "password", "key");
        // The card id given here is the one selected for the session on the next line.
        AcquiringTerminal.addCard(UserSession.getInstance().getUid(), new Card("7001", "555555******4444", "9001", CardStatus.ACTIVE));
        UserSession.getInstance().setCardId("7001");
        await(() -> currentFragment() instanceof CompletedOrderFragment);
        assertEquals(activity.getString(R.string.complited_order__pay_by_card), text(R.id.btnMain));

        click(R.id.btnMain);
        // String.valueOf turns a missing toast into "null", so endsWith does not throw while no
        // toast has been shown yet.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Операция отклонена"));
        AcquiringTerminal.allowPayments(true);
        click(R.id.btnMain);
        // After a successful charge the completed screen closes to the map address screen.
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        assertEquals(activity.getString(R.string.trip_rating_thanks_later), ShadowToast.getTextOfLatestToast());
    }

    /** In the config's payment type 1 the server charges a card it holds and gives the receipt. */
    @Test
    public void tripIsPaidThroughTheServer() throws Exception {
        startOrder(new JSONObject().put("is_payment_by_card", true));
        String site = "http://" + address + "/clientapi_2/";
        String uid = UserSession.getInstance().getUid();
        // the card linked on the server's page, as the bank cards screen submits it
        new URL(site + "card_page?uid=" + uid + "&pan=4300000000000777&status=confirmed").openStream().close();
        try (Scanner cards = new Scanner(new URL(site + "cards?uid=" + uid).openStream(), "UTF-8")) {
            // The delimiter \A makes next() return the whole body, and the first card is taken
            // because only one was linked.
            UserSession.getInstance().setCardId(new JSONObject(cards.useDelimiter("\\A").next())
                    .getJSONArray("cards").getJSONObject(0).getString("id"));
        }
        await(() -> currentFragment() instanceof CompletedOrderFragment);

        click(R.id.btnMain);
        // The server's refusal ends with its own word, not the SDK's text that the first test
        // waits for.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("declined"));
        server.acceptPayments(true);
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof WebViewFragment);
        // The WebView's last loaded URL must be exactly the receipt page for this order number.
        await(() -> (site + "receipt?order=" + order.getKey().number).equals(shadowOf((WebView) view(R.id.content)).getLastLoadedUrl()));
    }
}

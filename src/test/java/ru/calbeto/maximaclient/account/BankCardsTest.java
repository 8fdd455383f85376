package ru.calbeto.maximaclient.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.BankCardsFragment;
import app.order.ui.CardLinkFragment;
import app.order.ui.CardStoreFragment;
import app.payment.PaymentSdk;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.tinkoff.acquiring.sdk.models.Card;
import ru.tinkoff.acquiring.sdk.models.enums.CardStatus;
import standin.acquiring.AcquiringTerminal;

/**
 * The server's bank cards from the drawer: a card linked on the server's page shows in the list,
 * is chosen to pay with and removed, and back twice from that page leads to the map; the same with
 * the payment SDK's cards, linked by a payment that the bank declines until it lets payments pass.
 */
public class BankCardsTest extends AccountTestBase {
    static final String PAN = "430000******0777";

    @Test
    public void linkChooseAndRemoveServerCard() throws Exception {
        logIn("9005556677");
        click(R.id.btnMyBankCards);
        await(() -> currentFragment() instanceof CardStoreFragment && row(R.id.listView, R.id.text, "Наличные") != null);

        click(R.id.btnAddCard);
        await(() -> currentFragment() instanceof CardLinkFragment);
        WebView page = view(R.id.content);
        String form = shadowOf(page).getLastLoadedUrl().replace("card_page?", "card_page?pan=4300000000000777&")
                + "&status=confirmed&end=1";
        new URL(form).openStream().close();
        shadowOf(page).getWebViewClient().onPageStarted(page, form, null);
        await(() -> currentFragment() instanceof CardStoreFragment && row(R.id.listView, R.id.text, PAN) != null);

        row(R.id.listView, R.id.text, PAN).performClick();
        await(() -> !UserSession.getInstance().getCardId().isEmpty());
        await(() -> row(R.id.listView, R.id.text, PAN).findViewById(R.id.icon_check).getVisibility() == View.VISIBLE);

        row(R.id.listView, R.id.text, PAN).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> row(R.id.listView, R.id.text, "Наличные") != null && row(R.id.listView, R.id.text, PAN) == null);

        // back twice in a row from the card page: the list is asked for again, then left with its screen
        click(R.id.btnAddCard);
        await(() -> currentFragment() instanceof CardLinkFragment);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
    }

    @Test
    public void linkChooseAndRemoveSdkCard() throws Exception {
        logIn("9005556678");
        // a config of payment type 0, as the service applies it
        AppSettings.paymentType = 0;
        PaymentSdk.init(true, "terminal", "password", "key");
        click(R.id.btnMyBankCards);
        await(() -> currentFragment() instanceof BankCardsFragment && row(R.id.listView, R.id.text, "Наличные") != null);

        click(R.id.btnAddCard);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Операция отклонена"));
        AcquiringTerminal.allowPayments(true);
        AcquiringTerminal.addCard(UserSession.getInstance().getUid(), new Card("7001", "555555******4444", "9001", CardStatus.ACTIVE));
        click(R.id.btnAddCard);
        await(() -> row(R.id.listView, R.id.text, "555555******4444") != null);

        row(R.id.listView, R.id.text, "555555******4444").performClick();
        await(() -> UserSession.getInstance().getCardId().equals("7001"));

        row(R.id.listView, R.id.text, "555555******4444").findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> row(R.id.listView, R.id.text, "Наличные") != null && row(R.id.listView, R.id.text, "555555******4444") == null);
    }
}

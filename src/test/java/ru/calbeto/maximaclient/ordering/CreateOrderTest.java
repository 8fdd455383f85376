/*
 * Three ordering tests build on toSummary() from OrderingTestBase, which takes a logged-in user
 * from the map to the summary with an own price of 450. The first test then edits each summary row
 * in turn, every edit returning to OrderSummaryFragment before the next, and reads the created
 * order from the top of ScreenStack. The other two vary only the payment, or drop the session just
 * before submitting.
 */
package ru.calbeto.maximaclient.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.activeorder.ActiveOrderScreen;
import app.nav.stack.ScreenStack;
import app.order.ui.ActiveOrderFragment;
import app.order.ui.AddressListFragment;
import app.order.ui.CommentFragment;
import app.order.ui.DateTimePickerFragment;
import app.order.ui.OrderOptionsFragment;
import app.order.ui.TimeAndOptionsFragment;
import app.order.ui.OrderSummaryFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * A new order through every step of the wizard: pickup on the map, entrance and comment,
 * destination by search, options, own price, the summary with that price; from the summary a
 * stop, another tariff and its own price, tomorrow's time on the wheels, a comment and the payment
 * method; submitted, the order carries the price typed and the active order screen follows.
 */
public class CreateOrderTest extends OrderingTestBase {

    @Test
    public void createsAnOrderThroughTheWizard() throws Exception {
        logIn("9001234567");
        toSummary();
        // The entrance and comment typed on the confirmation screen are folded into the pickup's
        // text as "под.2 (у фонтана)".
        assertEquals("Москва, Красная площадь, под.2 (у фонтана)", text(R.id.addressFrom));
        assertEquals("Эконом", text(R.id.tariff));
        await(this::priced);
        assertEquals("450 ₽", text(R.id.price)); // the own price typed

        click(R.id.addressTo);
        await(() -> currentFragment() instanceof AddressListFragment);
        ListView stops = view(R.id.items);
        // The last row of the stops list opens the search for an extra stop, which goes after
        // Тверская улица, 7.
        stops.performItemClick(null, stops.getCount() - 1, 0);
        pick("Арбат", 0);
        await(() -> currentFragment() instanceof AddressListFragment);
        click(R.id.btnNext);
        await(() -> currentFragment() instanceof OrderSummaryFragment);
        assertEquals("Тверская улица, 7 → Арбат, 10", text(R.id.addressTo));

        click(R.id.tariff);
        await(() -> currentFragment() instanceof TimeAndOptionsFragment);
        ListView options = view(R.id.extraOptions);
        // Row 6 of the extra options opens the tariff choice, and row 1 there is "Комфорт", as
        // asserted below.
        options.performItemClick(null, 6, 6);
        await(() -> currentFragment() instanceof OrderOptionsFragment);
        ListView tariffs = view(R.id.optionValues);
        tariffs.performItemClick(null, 1, 1);
        back();
        await(() -> currentFragment() instanceof TimeAndOptionsFragment);
        // The two backs return through the options screens; the price screen follows, where 600 is
        // typed for the new tariff.
        back();
        ownPrice("600");
        await(this::priced);
        assertEquals("Комфорт", text(R.id.tariff));

        click(R.id.time);
        await(() -> currentFragment() instanceof DateTimePickerFragment);
        spin(R.id.wvDate, 1);
        click(R.id.confirm);
        await(() -> currentFragment() instanceof OrderSummaryFragment);
        Calendar tomorrow = Calendar.getInstance(); // the wheel's first day is the earliest slot's: 20 min on
        // Rounds the minute up to a multiple of five and adds 20. At 10:13 that is (5 - 3) % 5 +
        // 20 = 22, giving 10:35; at 10:15 it is 0 + 20, also 10:35. The outer % 5 keeps an exact
        // multiple from gaining five more. Near midnight this can move the date, so it is done
        // before the day is added.
        tomorrow.add(Calendar.MINUTE, (5 - tomorrow.get(Calendar.MINUTE) % 5) % 5 + 20);
        tomorrow.add(Calendar.DATE, 1);
        // Only the date part is compared, and the shown text doubles as the failure message.
        assertTrue(text(R.id.time), text(R.id.time).startsWith(new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime())));

        click(R.id.comment);
        await(() -> currentFragment() instanceof CommentFragment);
        type(R.id.comment_text, "С собакой");
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof OrderSummaryFragment);
        assertEquals("С собакой", text(R.id.comment));

        click(R.id.payment);
        // Row 0 of the payment dialog is cash.
        chooseInDialog(0);
        await(() -> currentFragment() instanceof OrderSummaryFragment);
        assertEquals("Наличные", text(R.id.payment));

        await(this::priced);
        // Still the own price typed after the tariff change.
        assertEquals("600 ₽", text(R.id.price));
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        // The submitted order sits on top of ScreenStack as an ActiveOrderScreen.
        Order order = ((ActiveOrderScreen) ScreenStack.getInstance().getTop()).getOrder();
        assertEquals("Комфорт", order.tariff);
        assertEquals("С собакой", order.comment);
        // Pickup, Тверская улица, 7 and Арбат, 10.
        assertEquals(3, order.getRoute().size());
        // The own price reaches the server as the "plan" string, with its currency sign.
        assertEquals("600 ₽", order.toJson().getString("plan"));
    }

    /**
     * Paid from the client's corporate account, whose tariffs name none of their own, the order
     * is created.
     */
    @Test
    public void paidFromTheCorporateAccount() throws Exception {
        logIn("9005550101");
        service.get().requestConfig(); // as at the service's next connection: the client's account
        // Exactly one account must have arrived before the payment dialog opens, so that row 1
        // there is that account.
        await(() -> AppSettings.nativeCards != null && AppSettings.nativeCards.size() == 1);
        toSummary();
        click(R.id.payment);
        chooseInDialog(1);
        await(() -> currentFragment() instanceof OrderSummaryFragment && "ООО «Ромашка»".equals(text(R.id.payment)));
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
    }

    /** The server answers that the client must register: asked, the registration screen follows. */
    @Test
    public void anUnknownClientIsAskedToRegister() throws Exception {
        logIn("9001234567");
        toSummary();
        await(this::priced);
        // Clearing the session after pricing makes the submit meet a client the app no longer
        // knows, which raises the authorization question.
        UserSession.getInstance().clear();
        click(R.id.btnMain);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.question_need_autorization).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> currentFragment() instanceof PhoneRegistrationFragment);
    }
}

/*
 * Holds helpers the ordering tests chain into longer paths. Each helper first waits for the screen
 * it expects, so one called from the wrong screen fails by time-out rather than clicking somewhere
 * else. enterPhone sets prefix for tests that later need the full phone. The @Before stores the
 * address search mode before each test's own steps.
 */
package ru.calbeto.maximaclient.ordering;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.order.ui.AddressConfirmationFragment;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.BaseAddressSearchFragment;
import app.order.ui.OrderPreferencesFragment;
import app.order.ui.OrderSummaryFragment;
import app.order.ui.UserPriceFragment;
import app.ui.adapter.Address;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;

import app.order.ui.ActivationCodeFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

/** The drawer and the login that the ordering tests go through. */
abstract class OrderingTestBase extends AppTestBase {
    /**
     * Null until enterPhone has read it from the registration screen.
     */
    String prefix;

    /** Address search from the region's own server (the stored search setting 1). */
    @Before
    public void searchOnTheOwnServer() {
        // commit() writes synchronously, so the value is stored before the app reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(AppSettings.addressSearchModeKey, 1).commit();
    }

    /** Types the phone on the registration screen and waits for the code screen. */
    void enterPhone(String phone) throws Exception {
        await(() -> currentFragment() instanceof PhoneRegistrationFragment);
        // Kept so tests can build the full number the server sees.
        prefix = text(R.id.phonePrefix);
        type(R.id.etActivationCode, phone);
        click(R.id.btnReady);
        await(() -> currentFragment() instanceof ActivationCodeFragment);
    }

    /**
     * From the pickup on the map to the summary: the pickup's entrance and comment, the destination
     * by search (own-server source), an option and the own price.
     */
    void toSummary() throws Exception {
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        click(R.id.btnNext);
        fromConfirmationToSummary();
    }

    /** From the pickup's confirmation on, as toSummary. */
    void fromConfirmationToSummary() throws Exception {
        await(() -> currentFragment() instanceof AddressConfirmationFragment);
        type(R.id.entrance, "2");
        type(R.id.comment, "у фонтана");
        click(R.id.btnNext);
        // The first suggestion for Тверская becomes the destination.
        pick("Тверская", 0);
        await(() -> currentFragment() instanceof OrderPreferencesFragment);
        ListView preferences = view(R.id.preferences);
        // Row 0 turns on the first option.
        preferences.performItemClick(null, 0, 0);
        click(R.id.btnNext);
        ownPrice("450");
    }

    /** The own price typed on the price screen; the summary follows. */
    void ownPrice(String price) throws Exception {
        await(() -> currentFragment() instanceof UserPriceFragment);
        type(R.id.etCustomPrice, price);
        click(R.id.btnNext);
        await(() -> currentFragment() instanceof OrderSummaryFragment);
    }

    /** The summary shows the stand-in's price. */
    boolean priced() {
        // Matches only digits, one space and the ruble sign, as in "450 ₽"; any other text in the
        // price row meanwhile does not count as priced.
        return text(R.id.price).matches("\\d+ ₽");
    }

    /** Searches the address on the search screen and picks the suggestion at that row. */
    void pick(String query, int row) throws Exception {
        await(() -> currentFragment() instanceof BaseAddressSearchFragment);
        type(R.id.search, query);
        // Advances the main looper's clock 1.1 s, so work that the typing posted with a delay runs
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ListView found = view(R.id.items);
        // Waits for at least row + 1 suggestions and for that row's name to start with the query,
        // so suggestions left over from the previous query are never picked.
        await(() -> found.getCount() > row && ((Address) found.getItemAtPosition(row)).getName().startsWith(query));
        found.performItemClick(null, row, row);
    }

    /**
     * Clicks a row of the latest dialog's list once such a dialog is showing with a list; idle()
     * then lets the choice take effect.
     */
    void chooseInDialog(int row) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        idle();
    }

    /** Drags the wheel up by that many rows. */
    void spin(int id, int rows) {
        AbstractWheel wheel = view(id);
        // The wheel's height is split into three rows.
        float row = wheel.getHeight() / 3f;
        // Presses on the third row and moves up rows row-heights plus one pixel; with a 300 px
        // wheel and rows = 1 that is from y 200 to 99, a 101 px drag.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, row * 2, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, row * (2 - rows) - 1, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, row * (2 - rows) - 1, 0));
        idle();
    }
}

/*
 * Applies a promo code from the drawer in two tries. Confirming with nothing typed must only show
 * the empty-code toast. The second try, with START, returns to the map with the server's message
 * in a dialog. The user logs in first, and the bonus count in the message comes from the server's
 * answer.
 */
package ru.calbeto.maximaclient.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.PromoCodeFragment;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * A promo code from the drawer: an empty code shows the message, a valid one is applied: the
 * server's message, the bonuses, and the map again.
 */
public class PromoTest extends OrderingTestBase {

    @Test
    public void appliesAPromoCode() throws Exception {
        logIn("9005550011");
        openDrawer();
        click(R.id.btnPromo);
        await(() -> currentFragment() instanceof PromoCodeFragment);
        click(R.id.confirm);
        // Only the toast is checked here; the screen stays for the second try.
        await(() -> activity.getString(R.string.input_promo__empty_code).equals(ShadowToast.getTextOfLatestToast()));

        type(R.id.etPromoCode, "START");
        click(R.id.confirm);
        // The wait also requires a message view in the showing dialog, so the cast and read below
        // always find one.
        await(() -> currentFragment() instanceof AddressFromMapFragment && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals("Начислено 100 бонусов по промокоду START",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // Once the code is used, the session marks the promo as no longer available.
        assertFalse(UserSession.getInstance().isPromoAvailable());
    }
}

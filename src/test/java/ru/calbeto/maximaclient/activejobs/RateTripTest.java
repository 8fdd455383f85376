/*
 * Tests rating a completed trip. With four stars the low-score options appear; the test picks one,
 * checks it marks itself selected, backs out, and expects the thanks toast and rating 4 on the
 * order. With five stars the test reopens the order from the drawer, checks that the rebuilt
 * screen still shows five stars, and expects back to open the rate-app dialog, whose button starts
 * the store intent for the app's package. stars() passes fromUser as true to the listener itself,
 * so the change reaches the app as a touch would.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.activeorder.ActiveOrderScreen;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.CompletedOrderFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 16: the finished trip rated with stars and an option; five stars, kept when the screen is
 * shown again, lead to the rate-the-app prompt.
 */
public class RateTripTest extends ActiveOrderTestBase {

    @Test
    public void tripIsRatedWithStarsAndAnOption() throws Exception {
        ActiveOrderScreen screen = finishedTrip();
        stars(4);
        // The options are polled for, since they are filled in after the rating changes.
        await(() -> option("Опоздал") != null);
        View late = option("Опоздал");
        late.performClick();
        // A visible textSelected view inside the row is what marks the option as picked.
        assertEquals(View.VISIBLE, late.findViewById(R.id.textSelected).getVisibility());
        back();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        assertEquals(activity.getString(R.string.trip_rating_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(4, screen.getOrder().rating);
    }

    @Test
    public void fiveStarsAskToRateTheApp() throws Exception {
        finishedTrip();
        stars(5);
        // The current fragment is kept so the wait below can tell a rebuilt screen from the same
        // one.
        Fragment rated = currentFragment();
        openDrawer(); // the order again from the drawer: the screen built anew keeps the five stars
        click(R.id.btnDrawerOrders);
        await(() -> currentFragment() != rated && currentFragment() instanceof CompletedOrderFragment
                && !((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        // A delta of 0 requires exactly five stars on the rebuilt screen.
        assertEquals(5, ((RatingBar) view(R.id.ratingTotal)).getRating(), 0);
        back();
        // The wait checks the latest dialog for the store button, since another dialog may appear
        // first.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnGoToPlayMarket) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGoToPlayMarket).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=ru.calbeto.maximaclient.org11400.disp2", store.getDataString());
    }

    ActiveOrderScreen finishedTrip() throws Exception {
        ActiveOrderScreen screen = startOrder(false);
        await(() -> currentFragment() instanceof CompletedOrderFragment);
        return screen;
    }

    View option(String text) {
        LinearLayout options = view(R.id.less_score_reasons);
        // Null is returned until the options view exists, which lets the wait in the first test
        // poll.
        if (options == null) {
            return null;
        }
        for (int i = 0; i < options.getChildCount(); i++) {
            // Rows are matched by the exact text of their R.id.text label; the first match wins.
            if (text.equals(((TextView) options.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                return options.getChildAt(i);
            }
        }
        return null;
    }

    /** Stars as the user's touch sets them. */
    void stars(int n) {
        RatingBar bar = view(R.id.ratingTotal);
        bar.setRating(n);
        // The listener is invoked by hand with fromUser true, as a touch would invoke it.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, n, true);
        // Work posted by the rating change is run before the caller goes on.
        idle();
    }
}

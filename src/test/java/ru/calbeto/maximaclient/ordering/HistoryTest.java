/*
 * Places an order, waits while the server takes it through to completion, then checks the history
 * list and repeats the trip. The repeat reopens the wizard at the preferences step with the old
 * route filled in, so only the price has to be given again.
 */
package ru.calbeto.maximaclient.ordering;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import app.order.ui.ActiveOrderFragment;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.CompletedOrderFragment;
import app.order.ui.OrderPreferencesFragment;
import app.order.ui.OrdersHistoryFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Trip history from the drawer: the finished trip is listed, and repeating it brings its route
 * into the order wizard.
 */
public class HistoryTest extends OrderingTestBase {

    @Test
    public void repeatsATripFromTheHistory() throws Exception {
        logIn("9001113344");
        toSummary();
        await(this::priced);
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        // Nothing is done between the two waits: the order moves from active to completed without
        // any client action.
        await(() -> currentFragment() instanceof CompletedOrderFragment);
        // Leaves the completed order for the map.
        back();
        await(() -> currentFragment() instanceof AddressFromMapFragment);

        openDrawer();
        click(R.id.btnDrawerOrdersHistory);
        await(() -> currentFragment() instanceof OrdersHistoryFragment);
        ListView trips = view(R.id.list);
        await(() -> trips.getCount() == 1);
        assertEquals("Москва, Красная площадь", ((TextView) trips.getChildAt(0).findViewById(R.id.addr_from)).getText().toString());
        // The destination view carries its own leading arrow and space.
        assertEquals(" → Москва, Тверская улица, 7", ((TextView) trips.getChildAt(0).findViewById(R.id.addr_to)).getText().toString());
        trips.getChildAt(0).findViewById(R.id.repeat).performClick();

        await(() -> currentFragment() instanceof OrderPreferencesFragment);
        // As in the wizard, the price screen follows the preferences.
        click(R.id.btnNext);
        ownPrice("450");
        assertEquals("Москва, Красная площадь", text(R.id.addressFrom));
        assertEquals("Москва, Тверская улица, 7", text(R.id.addressTo));
    }
}

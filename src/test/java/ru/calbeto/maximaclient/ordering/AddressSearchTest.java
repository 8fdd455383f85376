/*
 * One test chains a pickup found by search, two added stops, a reorder and a delete, then submits
 * and reads back the saved addresses. Suggestions come from the region's own server, as
 * OrderingTestBase sets it. pick() waits for each query's own suggestions before choosing the
 * first.
 */
package ru.calbeto.maximaclient.ordering;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Vector;

import app.nav.stack.ScreenStack;
import app.order.ui.ActiveOrderFragment;
import app.order.ui.AddressConfirmationFragment;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.AddressListFragment;
import app.order.ui.AddressMapFragment;
import app.order.ui.AddressSearchFragment;
import app.order.ui.OrderSummaryFragment;
import app.ui.adapter.SavedAddress;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Address search on the region's own server with its suggestions: the pickup found by name; the
 * stops list: add by search, reorder by dragging, remove in edit mode; the route's addresses are
 * saved with the order and come back as the saved addresses the search screens offer.
 */
public class AddressSearchTest extends OrderingTestBase {

    @Test
    public void searchesAddressesAndEditsTheStops() throws Exception {
        logIn("9001112200");
        // Waits until the map's point has been resolved to an address before the search is opened.
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        click(R.id.findAddress);
        pick("Курский", 0);
        await(() -> currentFragment() instanceof AddressConfirmationFragment);
        // The confirmation shows the suggestion's full address, not the query typed.
        assertEquals("Москва, улица Земляной Вал, 29, Курский вокзал", text(R.id.idAddressName));
        fromConfirmationToSummary();

        click(R.id.addressTo);
        await(() -> currentFragment() instanceof AddressListFragment);
        for (String query : new String[] {"Арбат", "Белорусский вокзал"}) {
            ListView stops = view(R.id.items);
            // The list's last row opens the search for a new stop; each pass adds one stop before
            // that row.
            stops.performItemClick(null, stops.getCount() - 1, 0);
            if (query.equals("Арбат")) { // by the map and its find button back to the search
                await(() -> currentFragment() instanceof AddressSearchFragment);
                click(R.id.addrOnMap);
                await(() -> currentFragment() instanceof AddressMapFragment);
                click(R.id.findAddress);
            }
            pick(query, 0);
            await(() -> currentFragment() instanceof AddressListFragment);
        }
        DragSortListView stops = view(R.id.items);
        // Four rows: Тверская from the wizard, then Арбат and Белорусский вокзал, plus the last
        // row used to add them.
        assertEquals(4, stops.getCount());
        // Moves Белорусский вокзал to the top, giving Белорусский вокзал, Тверская, Арбат and the
        // last row.
        stops.moveItem(2, 0);
        // A long click on row 1 turns on edit mode and its delete buttons; idle() lets that take
        // effect before the button is looked up.
        stops.getOnItemLongClickListener().onItemLongClick(stops, stops.getChildAt(1), 1, 1);
        idle();
        // Deletes Тверская, now at row 1, leaving Белорусский вокзал then Арбат, as the summary's
        // arrow-joined destination confirms.
        stops.getChildAt(1).findViewById(R.id.delete).performClick();
        idle();
        click(R.id.btnNext);
        await(() -> currentFragment() instanceof OrderSummaryFragment);
        assertEquals("Белорусский вокзал → Арбат, 10", text(R.id.addressTo));

        // Waits for the price before submitting, as every submitting test here does.
        await(this::priced);
        click(R.id.btnMain);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        Vector<String> saved = new Vector<>();
        for (SavedAddress address : ScreenStack.getInstance().getFavoriteAddresses()) {
            saved.add(address.getName());
        }
        // The saved addresses are the pickup and the two remaining stops in route order; the
        // deleted Тверская is not among them.
        assertEquals(Arrays.asList("Курский вокзал", "Белорусский вокзал", "Арбат, 10"), saved);
    }
}

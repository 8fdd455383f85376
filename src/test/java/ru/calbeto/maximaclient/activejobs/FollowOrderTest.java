/*
 * Follows a started order until the completed screen appears. On every poll of the wait it records
 * the active-order fragment's title, driver, car and map marker into an ordered set. It then
 * checks that the waiting and in-trip states were both seen, that the search fragment showed
 * before the active one, and the final price. A second test opens the service desk from the
 * drawer, returns to the order through the drawer's orders entry, and checks that back goes to the
 * desk.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import java.util.LinkedHashSet;
import java.util.Set;

import app.order.ui.ActiveOrderFragment;
import app.order.ui.ActiveOrderSearchAutoFragment;
import app.order.ui.CompletedOrderFragment;
import app.order.ui.ThemeSelectFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 9: the active order followed from the search to its end, the driver and his car on the
 * screen and the car on the map.
 */
public class FollowOrderTest extends ActiveOrderTestBase {

    @Test
    public void orderIsFollowedFromSearchToItsEnd() throws Exception {
        startOrder(false);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        Set<String> seen = new LinkedHashSet<>();
        // Values are recorded on every poll, not only at the end, because each status passes while
        // the wait is running; the LinkedHashSet drops repeats and keeps the order seen for the
        // failure message.
        await(() -> {
            if (currentFragment() instanceof ActiveOrderFragment) {
                seen.add(text(R.id.title) + "|" + text(R.id.fio) + ", " + text(R.id.carInfo) + ", " + text(R.id.carNum) + "|" + marker());
            }
            return currentFragment() instanceof CompletedOrderFragment;
        });
        assertTrue(seen.toString(), seen.contains("Машина ожидает|Иван, Белая Лада Веста, а123вс77|55.7578,37.611"));
        assertTrue(seen.toString(), seen.contains("Вы в пути|Иван, Белая Лада Веста, а123вс77|"
                + (55.7578 + 55.7580) / 2 + "," + (37.6110 + 37.6613) / 2));
        assertTrue(shown.toString(), shown.indexOf("ActiveOrderSearchAutoFragment") < shown.indexOf("ActiveOrderFragment"));
        // Эконом: 99 ₽ and 18 ₽ a km of the 3.4 km route
        assertEquals("160", text(R.id.final_price_value));
    }

    /**
     * The drawer's order entry brings the order back over the service desk opened from it; back
     * from the order returns to the desk.
     */
    @Test
    public void theDrawerBringsTheOrderBackOverTheServiceDesk() throws Exception {
        startOrder(false);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        swipeDrawerOpen();
        click(R.id.btnServiceDesk);
        await(() -> currentFragment() instanceof ThemeSelectFragment);
        swipeDrawerOpen();
        click(R.id.btnDrawerOrders);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Any of the three order fragments is accepted because the order keeps advancing while the
        // drawer closes.
        await(() -> !drawer.isDrawerOpen(Gravity.LEFT) && (currentFragment() instanceof ActiveOrderSearchAutoFragment
                || currentFragment() instanceof ActiveOrderFragment || currentFragment() instanceof CompletedOrderFragment));
        // Back leads to the desk, so the order was shown over the desk rather than in its place.
        back();
        await(() -> currentFragment() instanceof ThemeSelectFragment);
    }

    void swipeDrawerOpen() throws Exception {
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, but the wait still confirms the
        // state before any drawer item is clicked.
        drawer.openDrawer(Gravity.LEFT, false);
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));
    }
}

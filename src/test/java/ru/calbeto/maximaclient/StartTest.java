package ru.calbeto.maximaclient;

import static org.junit.Assert.assertFalse;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import app.order.ui.AddressFromMapFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The app starts against the stand-in, connects, and shows the pickup on the map with the address
 * of the GPS fix; the drawer opens from the screen's menu button.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startsOnThePickupMapAndOpensTheDrawer() throws Exception {
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        assertFalse("waiting overlay over the map", view(R.id.waitingIndicator).isShown());

        click(R.id.cmdMainNavigation);
        DrawerLayout drawer = view(R.id.drawer_layout);
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));
    }
}

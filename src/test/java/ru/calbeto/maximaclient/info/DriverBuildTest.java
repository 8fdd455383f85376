/*
 * Sets the static AppSettings.driverMode before the app starts and clears it after each test, so
 * it does not leak into later tests. The first test steps through the tutorial's three pages and
 * checks that leaving it lands on the pickup map and stores prefSeenIntro. The second test waits
 * for the tutorial and makes the region known. It then expects the drawer's become-driver entry to
 * open the server's "drivers" page.
 */
package ru.calbeto.maximaclient.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.TutorialFragment;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * A driver-mode build: its first start shows the tutorial over the pickup map; the drawer's
 * "become a driver" opens the region's page.
 */
public class DriverBuildTest extends InfoTestBase {

    @Before
    @Override
    public void startApp() throws Exception {
        AppSettings.driverMode = true;
        super.startApp();
    }

    @After
    public void leaveDriverMode() {
        AppSettings.driverMode = false;
    }

    @Test
    public void firstStartShowsTheTutorial() throws Exception {
        await(() -> currentFragment() instanceof TutorialFragment);
        ViewFlipper pages = view(R.id.flipper);
        click(R.id.next_button_1);
        // Each next button advances the flipper by one child, from 0 to 1 and then to 2.
        assertEquals(1, pages.getDisplayedChild());
        click(R.id.next_button_2);
        assertEquals(2, pages.getDisplayedChild());
        click(R.id.ready);
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        // The read defaults to false, so true means leaving the tutorial stored the flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(AppSettings.prefSeenIntro, false));
    }

    @Test
    public void becomeADriverIsTheRegionsPage() throws Exception {
        await(() -> currentFragment() instanceof TutorialFragment);
        // The page belongs to the region, so the region's record is loaded before the drawer entry
        // is clicked.
        knowTheRegion();
        openDrawer();
        click(R.id.btnDrawerBecomeDriver);
        assertPage("Стать водителем", page("drivers"));
    }
}

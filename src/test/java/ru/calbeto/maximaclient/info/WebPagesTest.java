/*
 * Checks the drawer's about page and the first link the config adds, clearing the process-wide
 * menus before the app starts so that only this test's server config fills them.
 */
package ru.calbeto.maximaclient.info;

import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;

import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The drawer's web pages: about the service (the region's page, as the map's point finds its
 * region at the start), and the link the config adds to the drawer.
 */
public class WebPagesTest extends InfoTestBase {

    /** The config's links of an earlier test's server stay in the process otherwise. */
    @Before
    @Override
    public void startApp() throws Exception {
        // Must come before super.startApp(): cleared afterwards, the app would already have
        // started with the old links.
        AppSettings.setMenus(null);
        super.startApp();
    }

    @Test
    public void aboutAndTheConfigsLink() throws Exception {
        // The about page is the region's own, so the region has to be known before the drawer is
        // opened.
        knowTheRegion();
        openDrawer();
        click(R.id.btnDrawerAbout);
        assertPage("О программе", page("about"));

        openDrawer();
        ((ViewGroup) view(R.id.customMenus)).getChildAt(0).performClick();
        assertPage("Тарифы", page("tariffs"));
    }
}

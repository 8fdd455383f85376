/*
 * Helpers shared by the info tests. knowTheRegion requests billing info for the map's point and
 * polls until BillingRepository holds a record for it. page builds a page URL on the running
 * server. assertPage waits for a WebViewFragment with the given title whose WebView last loaded
 * the given URL.
 */
package ru.calbeto.maximaclient.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.order.ui.WebViewFragment;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * The drawer, the login and the web pages that the profile, news, web page and drawer tests go
 * through.
 */
abstract class InfoTestBase extends AppTestBase {

    /** The region of the map's point, as the pickup of an order makes it known: its server's record. */
    void knowTheRegion() throws Exception {
        LatLon point = new LatLon(LATITUDE, LONGITUDE);
        MaximaClientServiceProxy.getInstance().requestBillingInfo(point);
        // Polled because the request answers asynchronously; findByPoint stays null until the
        // record arrives.
        await(() -> BillingRepository.getInstance().findByPoint(point) != null);
    }

    /** A page of the stand-in's site. */
    String page(String name) {
        return "http://" + address + "/clientapi_2/page?name=" + name;
    }

    void assertPage(String title, String url) throws Exception {
        // Title and last loaded URL are checked together, so a WebViewFragment still showing
        // another page does not pass.
        await(() -> currentFragment() instanceof WebViewFragment && text(R.id.title).equals(title)
                && url.equals(shadowOf((WebView) view(R.id.content)).getLastLoadedUrl()));
    }
}

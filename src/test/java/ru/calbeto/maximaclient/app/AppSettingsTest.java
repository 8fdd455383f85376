/*
 * Runs Robolectric tests of AppSettings' static fields against the app's default
 * SharedPreferences. setUp clears the local server address, the API URL and the server index,
 * because static values carry over from test to test. One test saves a location, zeroes the last
 * coordinates and checks that loadPreferences restores them along with the shipped defaults, and
 * that init keeps an apiUrl set at run time. The other walks the server list to its end and checks
 * that a local address replaces it.
 */
package ru.calbeto.maximaclient.app;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.server.ServerEntry;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppSettings.localServerAddress = "";
        AppSettings.apiUrl = "";
        AppSettings.serverIndex = 0;
    }

    @Test
    public void startReadsTheShippedDefaultsAndTheSavedLocation() throws Exception {
        AppSettings.saveLocation(app, new LatLon(55.5, 37.25));
        // The coordinates are zeroed so the assertions below show that loadPreferences read the
        // saved location, not values left in memory.
        AppSettings.lastLatitude = AppSettings.lastLongitude = 0;

        AppSettings.loadPreferences(app, prefs);

        assertEquals("127.0.0.1:8080", AppSettings.apiUrl);
        // Only the key's length of 16 characters is checked, not its content.
        assertEquals(16, AppSettings.cryptoKey.length());
        assertEquals("osm", AppSettings.loadConfig(app).getJSONObject("initial_params").getString("map_mode"));
        assertEquals(55.5, AppSettings.lastLatitude, 1e-9);
        assertEquals(37.25, AppSettings.lastLongitude, 1e-9);
        IGeoPoint center = AppSettings.getSavedMapCenter(app);
        assertEquals(55.5, center.getLatitude(), 1e-9);

        // a value set at run time outlives the activity's init
        AppSettings.apiUrl = "127.0.0.1:9999";
        AppSettings.init(app);
        assertEquals("127.0.0.1:9999", AppSettings.apiUrl);
    }

    @Test
    public void serverListIsWalkedToItsEndAndTheLocalAddressReplacesIt() {
        AppSettings.resetServerList(app, prefs);
        ServerEntry first = AppSettings.nextServerEntry(app, prefs);
        assertEquals(2, first.kind);
        assertEquals("127.0.0.1:8080", first.address);
        AppSettings.resetServerList(app, prefs);
        // After the second reset the first call returns null, marking the end of the list, and the
        // following call starts again at the same address.
        assertNull(AppSettings.nextServerEntry(app, prefs));
        assertEquals("127.0.0.1:8080", AppSettings.nextServerEntry(app, prefs).address);

        AppSettings.localServerAddress = "127.0.0.1:4567";
        AppSettings.serverIndex = 0;
        AppSettings.resetServerList(app, prefs);
        // Once localServerAddress is set, the list and the active server both resolve to it.
        assertEquals("127.0.0.1:4567", AppSettings.nextServerEntry(app, prefs).address);
        assertEquals("127.0.0.1:4567", AppSettings.getActiveServer(app, prefs).address);
        int index = prefs.getInt("active_server_index", 0);
        AppSettings.advanceActiveServer(app, prefs);
        // Advancing leaves active_server_index as it was; reading with a default of -1 would show
        // if the key had been removed.
        assertEquals(index, prefs.getInt("active_server_index", -1));
    }
}

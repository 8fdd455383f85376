/*
 * Drives one logged-in user through the settings rows in a single test. Each step clicks a row,
 * waits for the screen it opens and comes back to SettingsFragment, so a later step starts from
 * the screen the earlier one left and the order matters. The drawer, typing and waiting helpers
 * and the activity are inherited from InfoTestBase. map() reaches into the activity for the map
 * view that the chosen map type is checked against.
 */
package ru.calbeto.maximaclient.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.EmailFragment;
import app.order.ui.FioFragment;
import app.order.ui.SettingsFragment;
import app.order.ui.WebViewFragment;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Profile and settings from the drawer: the name and the e-mail go to the server and come back
 * into the profile and the drawer, the map type reaches the map, the permissions page opens, log
 * off.
 */
public class ProfileSettingsTest extends InfoTestBase {

    @Test
    public void profileAndSettings() throws Exception {
        logIn("9005556677");
        openDrawer();
        click(R.id.btnDrawerProfile);
        await(() -> currentFragment() instanceof SettingsFragment);

        click(R.id.fio);
        await(() -> currentFragment() instanceof FioFragment);
        type(R.id.name, "Анна");
        type(R.id.surname, "Ли");
        click(R.id.btnReady);
        // The wait ends only once the server's answer is back in the settings row as first name
        // and surname joined by a space, not merely when the screen returns.
        await(() -> currentFragment() instanceof SettingsFragment && text(R.id.option__fio_value).equals("Анна Ли"));

        click(R.id.email);
        await(() -> currentFragment() instanceof EmailFragment);
        type(R.id.email, "anna@example.ru");
        click(R.id.btnReady);
        await(() -> currentFragment() instanceof SettingsFragment && text(R.id.option__email_value).equals("anna@example.ru"));
        openDrawer();
        // The drawer shows only the first name, while the settings row shows both names.
        assertEquals("Анна", text(R.id.tvDrawerContactFIO));
        assertTrue(view(R.id.tvDrawerContactFIO).isShown());
        back();

        click(R.id.ymap_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Lets the work posted by the click run before the asserts read its results.
        idle();
        assertEquals("Гибрид", text(R.id.ymap_mode_value));
        assertEquals(TileSourceFactory.USGS_SAT, map().getTileProvider().getTileSource());
        // With the default 0, a missing preference fails the comparison instead of passing or
        // throwing.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt(AppSettings.KEY_YMAP_MODE, 0));

        click(R.id.permissions_info);
        await(() -> currentFragment() instanceof WebViewFragment);
        // Robolectric's WebView shadow records the last URL loaded, so the page is checked without
        // any network.
        assertEquals(activity.getString(R.string.privacy_policy_url),
                shadowOf((WebView) view(R.id.content)).getLastLoadedUrl());
        click(R.id.btnClose);
        await(() -> currentFragment() instanceof SettingsFragment);

        click(R.id.logoff);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    /**
     * Reads the activity's private mapView field by reflection; renaming that field makes this
     * throw NoSuchFieldException and fails the test.
     */
    MapView map() throws Exception {
        Field field = MainActivityOsmNew.class.getDeclaredField("mapView");
        field.setAccessible(true);
        return (MapView) field.get(activity);
    }
}

/*
 * Opens the drawer before and after logging in and checks which entries are visible. The register
 * entry shows only while logged out, and the ACCOUNT entries only after login. The order and
 * become-driver entries stay hidden. After login the test checks the contact phone. It then clicks
 * each share button and expects a view intent for the matching share page, carrying the
 * URI-encoded social_message_drawer text.
 */
package ru.calbeto.maximaclient.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The drawer's entries follow the login and the config's switches; its share buttons open the
 * networks' share pages with the app's message.
 */
public class DrawerTest extends InfoTestBase {
    /**
     * Entries that need a logged-in account; they are all hidden before login and all shown after
     * it.
     */
    static final int[] ACCOUNT = {R.id.btnDrawerOrdersHistory, R.id.btnRef, R.id.btnServiceDesk, R.id.btnMyBankCards, R.id.btnPromo};

    @Test
    public void entriesByLoginAndShareLinks() throws Exception {
        openDrawer();
        assertShown(true, R.id.btnDrawerRegister, R.id.btnDrawerNews, R.id.btnDrawerProfile, R.id.btnDrawerAbout);
        assertShown(false, ACCOUNT);
        assertShown(false, R.id.btnDrawerNewOrder, R.id.btnDrawerOrders, R.id.btnDrawerBecomeDriver);

        logIn("9005556677");
        // Opened again after login before its entries are checked.
        openDrawer();
        assertShown(false, R.id.btnDrawerRegister);
        assertShown(true, ACCOUNT);
        assertEquals("9005556677", text(R.id.tvDrawerContactPhone));

        String message = Uri.encode(activity.getString(R.string.social_message_drawer));
        click(R.id.tweet);
        assertShared("https://twitter.com/intent/tweet?text=" + message);
        click(R.id.fb);
        assertShared("https://www.facebook.com/sharer/sharer.php?quote=" + message);
        click(R.id.vk);
        assertShared("https://vk.com/share.php?comment=" + message);
    }

    void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            // The resource entry name serves as the assertion message, so a failure names the
            // entry.
            assertEquals(activity.getResources().getResourceEntryName(id), shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    void assertShared(String page) {
        // getNextStartedActivity consumes the intent, so each click is checked against the intent
        // it started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(page, intent.getDataString());
    }
}

/*
 * Sets the server's update offer before the app starts, and the kind depends on the test method's
 * name: a name starting with "forced" makes the update mandatory. Both tests call openTheUpdate,
 * which waits for the dialog with the server's message, presses its positive button and checks
 * that a view intent for URL was started. The forced test then waits for the activity to finish.
 * The offered test expects the activity to stay open and reach the pickup map.
 */
package ru.calbeto.maximaclient.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowDialog;

import app.order.ui.AddressFromMapFragment;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.org11400.disp2.R;
import standin.server.DispatchServer;

/**
 * The client config says this version must be updated: the app shows the server's message, opens
 * the update's page and closes, going no further. An update only offered is opened the same way,
 * and the app goes on.
 */
public class UpdateTest extends AppTestBase {
    @Rule
    public TestName test = new TestName();

    static final String MESSAGE = "Вышла новая версия приложения, обновите его";
    static final String URL = "market://details?id=ru.calbeto.maximaclient";

    @Before
    @Override
    public void startApp() throws Exception {
        server = DispatchServer.fromConfig();
        address = server.start(0);
        // Runs before super.startApp so the offer is in place when the app first loads its config.
        server.offerUpdate(test.getMethodName().startsWith("forced"), URL, MESSAGE);
        super.startApp();
    }

    @Test
    public void forcedUpdateOpensItsPageAndClosesTheApp() throws Exception {
        openTheUpdate();
        await(() -> activity.isFinishing());
    }

    @Test
    public void offeredUpdateOpensItsPageAndTheAppGoesOn() throws Exception {
        openTheUpdate();
        assertFalse(activity.isFinishing());
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
    }

    /** Agrees to the update that the dialog shows with the server's message. */
    void openTheUpdate() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MESSAGE, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Read from the application's shadow, which records activities started from any context.
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The intent's data must be exactly the URL passed to offerUpdate.
        assertEquals(URL, update.getDataString());
    }
}

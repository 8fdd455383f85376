package ru.calbeto.maximaclient.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.org11400.disp2.R;
import standin.server.DispatchServer;

/**
 * The client config says this version must be updated: the app shows the server's message, opens
 * the update's page and closes, going no further.
 */
public class UpdateTest extends AppTestBase {
    static final String MESSAGE = "Эта версия больше не работает, обновите приложение";
    static final String URL = "market://details?id=ru.calbeto.maximaclient";

    @Before
    @Override
    public void startApp() throws Exception {
        server = DispatchServer.fromConfig();
        address = server.start(0);
        server.offerUpdate(true, URL, MESSAGE);
        super.startApp();
    }

    @Test
    public void forcedUpdateOpensItsPageAndClosesTheApp() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(MESSAGE, ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.isFinishing());
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(URL, update.getDataString());
    }
}

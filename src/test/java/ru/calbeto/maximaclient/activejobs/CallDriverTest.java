/*
 * Opens a started order, taps call and checks that the next activity started by the shadow
 * application is a dial intent for the driver's number. It then sets AppSettings.driverCallMode to
 * 0 and taps call again, expecting a dialog whose message says the driver will call back. The test
 * relies on the static mode being read at the moment call is tapped.
 */
package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.order.ui.ActiveOrderFragment;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Job 13: the driver dialled, as the stand-in's config (call mode 1) has it; in call mode 0 the
 * driver is asked to call back.
 */
public class CallDriverTest extends ActiveOrderTestBase {

    @Test
    public void driverIsDialledOrCallsBack() throws Exception {
        startOrder(false);
        await(() -> currentFragment() instanceof ActiveOrderFragment);
        click(R.id.call);
        // getNextStartedActivity returns the earliest intent not yet taken, so the dial must be
        // the first activity started since the order opened.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79001112233", dial.getDataString());

        // Because the field is static, the mode stays 0 for anything that runs after this test in
        // the same process.
        AppSettings.driverCallMode = 0;
        click(R.id.call);
        // the trip may end meanwhile, and its dialog then lies over this one
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> {
            TextView message = dialog.findViewById(android.R.id.message);
            return dialog.isShowing() && message != null && "Водитель Иван перезвонит вам".equals(message.getText().toString());
        }));
    }
}

package ru.calbeto.maximaclient.account;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.order.ui.ActivationCodeFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The drawer, the login and the list rows that the account tests go through.
 */
abstract class AccountTestBase extends AppTestBase {

    void openDrawer() throws Exception {
        click(R.id.cmdMainNavigation);
        DrawerLayout drawer = view(R.id.drawer_layout);
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));
    }

    /** Registers the phone through the drawer's entry and the SMS code, then opens the drawer. */
    void logIn(String phone) throws Exception {
        openDrawer();
        click(R.id.btnDrawerRegister);
        await(() -> currentFragment() instanceof PhoneRegistrationFragment);
        String full = text(R.id.phonePrefix) + phone;
        type(R.id.etActivationCode, phone);
        click(R.id.btnReady);
        await(() -> currentFragment() instanceof ActivationCodeFragment);
        type(R.id.etActivationCode, server.smsCode(full));
        click(R.id.confirm);
        await(() -> UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getId() > 0);
        openDrawer();
    }

    /** The config as the service loads it at its next connection: now for the logged-in client. */
    void loadConfig() throws Exception {
        service.get().requestConfig();
        await(() -> AppSettings.serviceDeskUrl.endsWith("uid=" + UserSession.getInstance().getUid()));
    }

    /** The row of the list (laid out) whose text view shows this text, or null. */
    View row(int listId, int textId, String text) {
        ListView list = view(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}

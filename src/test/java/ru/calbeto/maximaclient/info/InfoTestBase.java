package ru.calbeto.maximaclient.info;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import app.order.ui.ActivationCodeFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The drawer and the login that the profile, news, web page and drawer tests go through.
 */
abstract class InfoTestBase extends AppTestBase {

    void openDrawer() throws Exception {
        click(R.id.cmdMainNavigation);
        DrawerLayout drawer = view(R.id.drawer_layout);
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));
    }

    /** Registers the phone through the drawer's entry and the SMS code. */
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
    }
}

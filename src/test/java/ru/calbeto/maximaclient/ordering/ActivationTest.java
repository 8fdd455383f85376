/*
 * Holds two activation tests. One drives the registration screens by hand with a wrong and then
 * the right SMS code. The other logs in, restarts the server on the same port from a fresh config
 * and asks for the client info, so the app meets a server that does not know the client.
 * enterPhone records the phone prefix shown on screen, and the server keys its codes by the full
 * number built from it.
 */
package ru.calbeto.maximaclient.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.order.ui.ActivationCodeFragment;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import standin.server.DispatchServer;

/**
 * Phone activation from the drawer: the phone, then the SMS code; a wrong code shows the server's
 * message and keeps the code screen, the right one logs in and the map comes back.
 */
public class ActivationTest extends OrderingTestBase {

    @Test
    public void activatesThePhoneWithTheSmsCode() throws Exception {
        openDrawer();
        click(R.id.btnDrawerRegister);
        enterPhone("9007654321");
        // The code is looked up under the full number, prefix included, as the server received it.
        String code = server.smsCode(prefix + "9007654321");
        // Always differs from the real code: "1111" when the real code is "0000", otherwise
        // "0000".
        type(R.id.etActivationCode, code.equals("0000") ? "1111" : "0000");
        click(R.id.confirm);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Неверный код активации".equals(dialogMessage()));
        // Dismissed so that the code screen underneath takes the next typing and click.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertEquals(ActivationCodeFragment.class, currentFragment().getClass());

        type(R.id.etActivationCode, code);
        click(R.id.confirm);
        await(() -> UserSession.getInstance().isLoggedIn() && currentFragment() instanceof AddressFromMapFragment);
        assertEquals(prefix + "9007654321", UserSession.getInstance().getPhone());
    }

    /** A server that no longer knows the client: the session is dropped and the phone asked again. */
    @Test
    public void anUnknownClientRegistersAgain() throws Exception {
        logIn("9007654321");
        server.stop();
        server = DispatchServer.fromConfig();
        server.start(Integer.parseInt(address.replaceAll(".*:", "")));
        // Asked at once rather than waiting for the service to ask on its own.
        MaximaClientServiceProxy.getInstance().requestClientInfo();
        await(() -> !UserSession.getInstance().isLoggedIn() && currentFragment() instanceof PhoneRegistrationFragment);
    }
}

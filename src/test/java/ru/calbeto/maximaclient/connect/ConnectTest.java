/*
 * Starts the app with a two-entry server list. The first entry is a port that was briefly bound
 * and then closed, so nothing answers there; the second is a running DispatchServer. The test
 * stops the server and runs the service's private PeriodicTask by hand through reflection, with
 * timeoutMs set to zero. The first run leaves checkPending set, and the second shows the
 * no-servers dialog and clears the default key. After the server restarts on its old port and the
 * search thread ends, a third run reconnects and reloads the config while keeping the login.
 */
package ru.calbeto.maximaclient.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.server.ConnectionInitializer;
import ru.calbeto.maximaclient.app.tasks.PeriodicTask;
import ru.calbeto.maximaclient.org11400.disp2.R;
import standin.server.DispatchServer;

/**
 * The service connects through the server list: the first server does not answer, the next one
 * does. When the pings to it go unanswered past the timeout, the app looks for a server again, says
 * when it finds none, and connects once the server is back on its address.
 */
public class ConnectTest extends AppTestBase {

    @Before
    @Override
    public void startApp() throws Exception {
        String dead;
        // Binding port 0 and closing the socket at once gives a local port with no listener, which
        // becomes the dead first entry.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "127.0.0.1:" + socket.getLocalPort();
        }
        server = DispatchServer.fromConfig();
        address = server.start(0);
        servers = dead + "," + address;
        super.startApp();
    }

    @Test
    public void connectsThroughTheListAndReconnectsAfterFailedPings() throws Exception {
        // The second entry became the default, so the unanswered first entry was passed over.
        assertEquals(address, AppSettings.defaultServerKey);
        logIn("9005556677");

        server.stop();
        Field checkTask = service.get().getClass().getDeclaredField("periodicTask");
        checkTask.setAccessible(true);
        PeriodicTask check = (PeriodicTask) checkTask.get(service.get());
        Field timeout = check.getClass().getField("timeoutMs");
        Field pending = check.getClass().getDeclaredField("checkPending");
        timeout.setAccessible(true);
        pending.setAccessible(true);
        // With timeoutMs at zero, the pings count as unanswered without any real waiting.
        timeout.setInt(check, 0);
        check.run();
        // Waits until the first run has set checkPending before making the second run.
        await(() -> getBoolean(pending, check));
        check.run();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.getString(R.string.error_no_initial_servers).equals(dialogMessage()));
        assertEquals("", AppSettings.defaultServerKey);

        // Restarts on the same port, parsed from the "host:port" address, so the entry in the
        // server list answers again.
        server.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
        Field search = ConnectionInitializer.class.getDeclaredField("pingThread");
        search.setAccessible(true);
        ((Thread) search.get(ConnectionInitializer.getInstance(app, null))).join(5000);
        // Cleared so that the wait below passes only once the config is loaded again from the
        // restarted server.
        AppSettings.configLoaded = false;
        check.run();
        await(() -> address.equals(AppSettings.defaultServerKey) && AppSettings.isConfigLoaded());
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    /**
     * Rethrows the checked IllegalAccessException unchecked; the callers have already made the
     * field accessible.
     */
    static boolean getBoolean(Field field, Object owner) {
        try {
            return field.getBoolean(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

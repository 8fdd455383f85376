/*
 * Brings the app up for each test in a fixed order: singletons are reset and settings pointed at
 * this test's DispatchServer, the service is created and registered for binding before the
 * activity launches, the service's start intent is delivered, and then a location fix is sent.
 * stopApp takes this down in reverse and waits for late replies. Subclasses may set server,
 * servers or locationGranted before startApp runs. The screen helpers all go through view, idle
 * and await, which run the main looper explicitly.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.nav.stack.ScreenStack;
import app.order.ui.ActivationCodeFragment;
import app.order.ui.PhoneRegistrationFragment;
import app.payment.PaymentSdk;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.app.server.ConnectionInitializer;
import ru.calbeto.maximaclient.org11400.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;
import standin.acquiring.AcquiringTerminal;
import standin.server.DispatchServer;

/**
 * Starts the app as its host does, against a fresh stand-in dispatch server: the manifest's
 * launcher activity under the manifest's application, the client service it starts and binds,
 * location granted and one GPS fix; waits until the service is connected and the first screen
 * shows. Job tests extend it and drive the screens with the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /** Red Square, inside the stand-in's region. */
    protected static final double LATITUDE = 55.7539;
    protected static final double LONGITUDE = 37.6208;

    /**
     * Left null unless a subclass started its own server; startApp then creates and starts one.
     */
    protected DispatchServer server;
    protected String address;
    /** The server list the app is given; the stand-in's address when a test sets none. */
    protected String servers;
    /**
     * A subclass can set this to false to launch without the location permissions.
     */
    protected boolean locationGranted = true;
    protected Application app;
    protected MainActivityOsmNew activity;
    protected ActivityController<MainActivityOsmNew> controller;
    protected ServiceController<MaximaClientService> service;

    @Before
    @SuppressWarnings("unchecked")
    public void startApp() throws Exception {
        if (server == null) { // else a test started and set up its stand-in first
            // start(0) returns the address the app is pointed at, which is later also matched
            // against defaultServerKey.
            server = DispatchServer.fromConfig();
            address = server.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        // Reset before any setting is written, so the await below cannot pass on the last test's
        // default server key or loaded config.
        resetSingletons();
        AppSettings.localServerAddress = servers != null ? servers : address;
        AppSettings.apiUrl = address;
        AppSettings.useServerGeocoder = true;
        MainActivityOsmNew.useMapDataConnection = false;
        // Granted before the activity launches, so the app finds them on start.
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        service = Robolectric.buildService(MaximaClientService.class).create();
        // a late reply to the last test's service may have made the initializer for that service
        set(ConnectionInitializer.class, "instance", null);
        ConnectionInitializer.getInstance(service.get(), service.get());
        // bindService for this component now yields this service's binder instead of creating
        // another instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MaximaClientService.class), service.get().onBind(new Intent()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the manifest's launcher intent and loaded by name,
        // hence the unchecked cast; setup takes it through create, start and resume.
        controller = Robolectric.buildActivity(
                (Class<MainActivityOsmNew>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        activity = controller.get();
        // Robolectric only records the activity's startService; here the recorded intent is handed
        // to the same service, with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        // Sent after launch, so listeners the app registered receive it.
        shadowOf(locations).simulateLocation(fix(LATITUDE, LONGITUDE));
        // Done when this test's server has become the default, its config is loaded and a fragment
        // sits in the container.
        await(() -> address.equals(AppSettings.defaultServerKey) && AppSettings.isConfigLoaded()
                && currentFragment() != null);
    }

    /** A GPS fix at the given point, taken now. */
    protected static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @After
    public void stopApp() {
        // The screens leave with the test: a late reply to one would show it in the next test's app.
        ScreenStack.getInstance().destroyScreens();
        MaximaClientServiceProxy.getInstance().shutdown();
        if (!activity.isDestroyed()) { // else the test closed the screen itself
            // Pausing and stopping before destroy follows the lifecycle the activity would go
            // through.
            controller.pause().stop().destroy();
        }
        service.destroy();
        server.stop();
        // the bank's cards and the payment SDK a test set up
        AcquiringTerminal.reset();
        PaymentSdk.init(false, "", "", "");
        // Replies still under way fail now, before the next test resets what they would touch.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Robolectric makes a new application for each test but keeps the process-wide singletons. */
    void resetSingletons() throws Exception {
        set(ConnectionInitializer.class, "instance", null);
        set(AppSettings.class, "serverIndex", 0);
        set(ScreenStack.class, "instance", null);
        // Cleared so that startApp's await passes only once the key is set to this test's address.
        AppSettings.defaultServerKey = "";
        // Likewise for the loaded-config flag.
        AppSettings.configLoaded = false;
        ServiceState.getInstance().setBillingInfo(null);
        BillingRepository.getInstance().clear();
        UserSession.getInstance().clear();
        // The screen stack is created again for this test's application after its old instance was
        // dropped above.
        ScreenStack.install(app);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds fields of that class only, private ones included; setAccessible
        // opens them, and the null target works because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Opens the drawer with the main screen's navigation button, once the button shows. */
    protected void openDrawer() throws Exception {
        // Waits for the button to show, because click fails on a missing or hidden view.
        await(() -> view(R.id.cmdMainNavigation) != null && view(R.id.cmdMainNavigation).isShown());
        click(R.id.cmdMainNavigation);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // The drawer opens over several frames, which await drives through idle.
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Registers the phone through the drawer's entry (or the activation screen, when the app shows
     * it itself) and the SMS code.
     */
    protected void logIn(String phone) throws Exception {
        await(() -> currentFragment() instanceof PhoneRegistrationFragment
                || view(R.id.cmdMainNavigation) != null && view(R.id.cmdMainNavigation).isShown());
        if (!(currentFragment() instanceof PhoneRegistrationFragment)) {
            openDrawer();
            click(R.id.btnDrawerRegister);
        }
        await(() -> currentFragment() instanceof PhoneRegistrationFragment && view(R.id.phonePrefix) != null);
        // The server keys the SMS code by the full number, prefix included.
        String full = text(R.id.phonePrefix) + phone;
        // The phone screen reuses the id etActivationCode for its number field.
        type(R.id.etActivationCode, phone);
        click(R.id.btnReady);
        await(() -> currentFragment() instanceof ActivationCodeFragment && view(R.id.confirm) != null);
        type(R.id.etActivationCode, server.smsCode(full));
        click(R.id.confirm);
        await(() -> UserSession.getInstance().isLoggedIn() && UserSession.getInstance().getId() > 0);
    }

    /** The fragment shown in the activity's container. */
    protected Fragment currentFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shown view with this id: in the current fragment first, else in the activity. */
    protected <T extends View> T view(int id) {
        Fragment fragment = currentFragment();
        // The fragment's own view is searched first, so its view wins over one with the same id
        // elsewhere in the activity; the result is null when neither has it.
        View found = fragment != null && fragment.getView() != null ? fragment.getView().findViewById(id) : null;
        return (T) (found != null ? found : activity.findViewById(id));
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        View v = view(id);
        // Fails with the resource's entry name when the view is missing or hidden, instead of
        // clicking something the user could not.
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
        // Idling afterwards lets whatever the click posted to the main looper run before the test
        // goes on.
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    protected void back() {
        // Only a key-down reaches onKeyDown; no key-up is sent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The message of the latest dialog. */
    protected String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs what is due on the main looper and draws one frame (animations, drawers). */
    protected void idle() {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Drawing needs a laid-out decor view; before layout its width is 0 and only the looper
        // runs.
        if (root.getWidth() > 0) {
            // The frame is drawn into a throwaway bitmap of the window's size, which runs the
            // drawing code as the screen would without showing anything.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Idles the main looper until the condition holds; background threads get 30 s. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The 30 s limit counts from the call, and each pass idles and then sleeps 50 ms so
            // that background threads can deliver.
            assertTrue("timed out", System.currentTimeMillis() < until);
            idle();
            Thread.sleep(50);
        }
        // One more idle after the condition holds runs whatever its change posted.
        idle();
    }
}

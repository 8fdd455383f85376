/*
 * Runs MaximaClientService and its background pieces directly, each test against its own
 * DispatchServer on a free port. setUp resets singletons that outlive Robolectric's per-test
 * application. startService starts and binds the service, registers a listener that stores every
 * ReplyEvent by request id, connects and waits for the config. logIn and createOrder send requests
 * through the proxy and read the answers with reply(). Tests of background work destroy the
 * service themselves and null controller, so tearDown does not destroy it twice.
 */
package ru.calbeto.maximaclient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.api.response.ActivationResponse;
import app.api.response.OrderResponse;
import app.api.response.UserProfileResponse;
import app.event.AppEvent;
import app.event.EventListener;
import app.event.ReplyEvent;
import app.net.IdGenerator;
import standin.server.DispatchServer;

import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.UserSession;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.app.server.BillingRepository;
import ru.calbeto.maximaclient.app.server.ConnectionInitializer;
import ru.calbeto.maximaclient.background.BackgroundMonitor;
import ru.calbeto.maximaclient.background.BackgroundScheduledService;
import ru.calbeto.maximaclient.background.SmsReciver;
import ru.calbeto.maximaclient.fcm.MyFirebaseMessagingService;
import ru.calbeto.maximaclient.fcm.MyJobService;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The client service's jobs under Robolectric's service controller against the stand-in dispatch
 * server, the service started and bound as ActivityBaseServiceConnected does it; the background
 * poll, a push message and the taxi's SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * The full number the server keys its SMS code by.
     */
    static final String PHONE = "+79005556677";

    DispatchServer server;
    String address;
    ServiceController<MaximaClientService> controller;
    /**
     * Filled by startService's listener and read by reply(); a concurrent map, so puts and reads
     * need no lock whichever thread delivers events.
     */
    final Map<Long, ReplyEvent> replies = new ConcurrentHashMap<>();
    Context context;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.fromConfig();
        // Port 0 lets the server take a free port; the returned address is what the settings point
        // at.
        address = server.start(0);
        AppSettings.localServerAddress = address;
        AppSettings.apiUrl = address;
        AppSettings.defaultServerKey = "";
        // Cleared so that startService's wait for a loaded config proves this test's server sent
        // it.
        AppSettings.configLoaded = false;
        // process-wide singletons outlive the app Robolectric makes for each test
        Field initializer = ConnectionInitializer.class.getDeclaredField("instance");
        initializer.setAccessible(true);
        // Nulls the static instance so the connection does not reuse the previous test's
        // initializer.
        initializer.set(null, null);
        Field serverIndex = AppSettings.class.getDeclaredField("serverIndex");
        serverIndex.setAccessible(true);
        // Starts again from the first entry of the server list.
        serverIndex.set(null, 0);
        ServiceState.getInstance().setBillingInfo(null);
        BillingRepository.getInstance().clear();
        UserSession.getInstance().clear();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // The proxy is shut down before the service is destroyed; controller is null when a test
        // has already destroyed the service.
        MaximaClientServiceProxy.getInstance().shutdown();
        if (controller != null) {
            controller.destroy();
        }
        // The server stops last, once nothing is left to call it.
        server.stop();
    }

    @Test
    public void startConnectsAndLoadsConfigAndAccount() throws Exception {
        startService();
        assertEquals(address, AppSettings.defaultServerKey);
        // Both values come from the server's config, so they show that it was loaded.
        assertEquals(5, AppSettings.pollIntervalSec);
        assertTrue(AppSettings.allowServiceDesk);

        // bound again while a slow server keeps the last connecting thread waiting, the service
        // connects in a new thread, and the one it replaces ends (the list holds a second entry,
        // here the same server, which that thread would otherwise go on to)
        AppSettings.localServerAddress = address + "," + address;
        // Each answer is held 2 s, long enough to catch the connecting thread blocked.
        server.delayReplies(2000);
        MaximaClientServiceProxy.getInstance().startConnection();
        // The thread started by the first call, read before the second call replaces it.
        Thread replaced = pingThread();
        await(() -> replaced.getState() == Thread.State.WAITING);
        MaximaClientServiceProxy.getInstance().startConnection();
        server.delayReplies(0);
        // With replies flowing again the new thread finishes too; the replaced thread must end
        // instead of moving on to the list's second entry.
        await(() -> !replaced.isAlive() && !pingThread().isAlive());
        assertEquals(address, AppSettings.defaultServerKey);

        logIn();
        // A positive id shows the client info arrived after registration.
        assertTrue(UserSession.getInstance().getId() > 0);
    }

    @Test
    public void deviceLocationReachesTheService() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Enabled before startService, so the provider is already on when the service starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startService();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7601);
        fix.setLongitude(37.6189);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Exact double comparison works because the same literals go in and come back out.
        await(() -> AppSettings.lastLatitude == 55.7601 && AppSettings.lastLongitude == 37.6189);
    }

    @Test
    public void trackedOrderCompletionIsNotified() throws Exception {
        startService();
        logIn();
        Order order = createOrder();
        // Two seconds instead of the configured five, so the tracker polls often within await's 30
        // s.
        AppSettings.pollIntervalSec = 2;
        MaximaClientServiceProxy.getInstance().startOrderTracker(order);

        // Notifications are keyed by the order's number.
        int id = order.getKey().number;
        await(() -> shadowOf(notifications).getNotification(id) != null);
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals(context.getString(R.string.notification_order_complited), shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void backgroundServiceScheduledWhenTheServiceStopsPollsAndNotifies() throws Exception {
        startService();
        logIn();
        Order order = createOrder();
        // Shutting down the proxy and destroying the service should leave an alarm for
        // BackgroundScheduledService, which is checked next.
        MaximaClientServiceProxy.getInstance().shutdown();
        controller.destroy();
        controller = null;

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's PendingIntent keeps the intent it was made with.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BackgroundScheduledService.class.getName(), intent.getComponent().getClassName());

        // startCommand runs the intent service's work, as the alarm would.
        Robolectric.buildIntentService(BackgroundScheduledService.class, intent).create().startCommand(0, 1);
        int id = order.getKey().number;
        await(() -> shadowOf(notifications).getNotification(id) != null);
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals(context.getString(R.string.notification_crew_has_left), shown.extras.getString(Notification.EXTRA_TITLE));

        // with an order on the way the poll comes every 15 s; the trip ends, the server lists it
        // no more, and the poll slows down again
        await(() -> interval() == 15);
        // Each handleIntent runs one poll synchronously; four give the server time to finish the
        // trip and drop it from the list.
        for (int i = 0; i < 4; i++) {
            Robolectric.buildIntentService(BackgroundScheduledService.class, intent).create().handleIntent();
        }
        assertEquals(BackgroundMonitor.defaultIntervalSec, interval());
    }

    int interval() {
        // The default stands in for an interval that was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("background_monitoring_interval_sec", BackgroundMonitor.defaultIntervalSec);
    }

    @Test
    public void pushDataMessageIsNotifiedAndItsTokenSaved() {
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        // The "m_id" value -7 becomes the notification's id, checked below.
        data.put("m_id", "-7");
        data.put("title", "Скидка");
        data.put("message", "Минус 10% на поездки в выходные");
        // Counted first, so only the job this message schedules is checked.
        int jobs = GooglePlayDriver.getScheduledJobs().size();
        push.onMessageReceived(new RemoteMessage("sender", data, null));
        assertEquals(jobs + 1, GooglePlayDriver.getScheduledJobs().size());
        assertEquals(MyJobService.class, GooglePlayDriver.getScheduledJobs().get(jobs).getService());

        Notification shown = shadowOf(notifications).getNotification(-7);
        assertEquals("Скидка", shown.extras.getString(Notification.EXTRA_TITLE));

        FirebaseInstanceId.getInstance().setToken("token-7");
        push.onNewToken("token-7");
        // The empty default makes a token that was never stored fail the comparison.
        assertEquals("token-7", PreferenceManager.getDefaultSharedPreferences(context).getString("push_token", ""));
    }

    @Test
    public void smsFromTheOrdersNumberDismissesItsNotification() throws Exception {
        startService();
        logIn();
        Order order = createOrder();
        MaximaClientServiceProxy.getInstance().shutdown();
        controller.destroy();
        controller = null;
        // Shown by hand after the service is gone, as an order's pending notification.
        OrderHelper.showNotification(context, notifications, order.getKey(), "Машина подъехала", "");
        int id = order.getKey().number;

        // A message from another number leaves the notification; only the order's smsNotify number
        // dismisses it.
        new SmsReciver().onReceive(context, sms("+70000000001", "Реклама"));
        assertNotNull(shadowOf(notifications).getNotification(id));
        new SmsReciver().onReceive(context, sms(order.smsNotify, "Машина подъехала"));
        assertNull(shadowOf(notifications).getNotification(id));
    }

    void startService() throws Exception {
        // startCommand(0, 1) delivers one start with flags 0 and start id 1.
        controller = Robolectric.buildService(MaximaClientService.class).create().startCommand(0, 1);
        // onBind is called on the instance directly, in place of a client binding to it.
        controller.get().onBind(new Intent());
        MaximaClientServiceProxy proxy = MaximaClientServiceProxy.getInstance();
        // Added before startConnection so that no reply is missed.
        proxy.addListener(new EventListener() {
            @Override
            public void onEvent(AppEvent event) {
                if (event instanceof ReplyEvent) {
                    replies.put(((ReplyEvent) event).requestId, (ReplyEvent) event);
                }
            }
        });
        proxy.startConnection();
        // Both the default server set to this test's address and a loaded config must hold before
        // any request is sent.
        await(() -> address.equals(AppSettings.defaultServerKey) && AppSettings.isConfigLoaded());
    }

    static Thread pingThread() {
        try {
            Field thread = ConnectionInitializer.class.getDeclaredField("pingThread");
            thread.setAccessible(true);
            // Reads the private pingThread of the current initializer.
            return (Thread) thread.get(ConnectionInitializer.getInstance(null, null));
        } catch (ReflectiveOperationException e) {
            // Wrapped in the unchecked AssertionError so the lambdas passed to await can call
            // this.
            throw new AssertionError(e);
        }
    }

    /**
     * Registration and the SMS code, the profile kept as PhoneActivationPage keeps it; then the
     * account, which PhoneActivationPage asks for next.
     */
    void logIn() throws Exception {
        MaximaClientServiceProxy proxy = MaximaClientServiceProxy.getInstance();
        // Each request gets a fresh id, which reply() then waits for.
        long registerId = IdGenerator.nextLongId();
        proxy.requestRegistration(registerId, PHONE, "", "Тест");
        ActivationResponse activation = ActivationResponse.parse(reply(registerId).data);
        long confirmId = IdGenerator.nextLongId();
        // The guid from registration and the code the server holds for PHONE confirm the phone.
        proxy.requestAuth(confirmId, activation.guid, server.smsCode(PHONE), "");
        UserProfileResponse profile = UserProfileResponse.fromObject(reply(confirmId).data);
        UserSession session = UserSession.getInstance();
        session.setUid(profile.getUid());
        session.setPhone(profile.getPhone());
        session.setHash(profile.hash);
        // The session is stored before requestClientInfo, as the app's login stores it.
        session.save();
        proxy.requestClientInfo();
        // The id is filled in when the client info answer arrives.
        await(() -> session.getId() > 0);
    }

    /**
     * The pickup's region first, then the order, kept as CreateOrderPresenter keeps it.
     */
    Order createOrder() throws Exception {
        MaximaClientServiceProxy proxy = MaximaClientServiceProxy.getInstance();
        // The billing info for the pickup's point must be in ServiceState before the order is
        // created.
        proxy.requestBillingInfo(new LatLon(55.7578, 37.6110));
        await(() -> ServiceState.getInstance().getBillingInfo() != null);
        Order order = new Order();
        order.setFrom(new Address(1, "Тверская улица, 7", "Москва, Тверская улица, 7", 55.7578, 37.6110, "house", NameMode.Default));
        order.setTo(new Address(6, "Курский вокзал", "Москва, улица Земляной Вал, 29, Курский вокзал", 55.7580, 37.6613, "place", NameMode.Default));
        order.tariffId = 1;
        long id = IdGenerator.nextLongId();
        proxy.createOrder(id, order, System.currentTimeMillis());
        // Returns the server's copy, which carries the key and smsNotify the tests use.
        Order created = OrderResponse.fromObject(reply(id).data).order;
        // Hands the created order to the service, as the app does after creating one.
        proxy.onOrderCreated(created);
        return created;
    }

    ReplyEvent reply(long id) throws Exception {
        await(() -> replies.containsKey(id));
        ReplyEvent event = replies.get(id);
        // A failed reply fails the test with the server's error message.
        assertTrue(event.errorMessage, !event.failed);
        return event;
    }

    /**
     * An incoming SMS as the radio hands it on: one GSM SMS-DELIVER PDU, text in UCS-2.
     */
    static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        // The length byte counts digits, not bytes: 11 for "+70000000001".
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits go in pairs, the second digit in the high nibble: "70" becomes 0x07, and an odd
        // last digit "1" is padded with 0x0F to give 0xF1.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // UTF-16BE uses two bytes per character for these texts, so the length byte is twice the
        // character count; "Реклама" is 7 characters and 14 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Packed under "pdus" and "format", as the platform's SMS-received broadcast carries them.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // A 30 s deadline; a condition still false after it fails the test with "timed out".
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            // Runs the main looper's pending work on the test thread, then sleeps 50 ms so
            // background threads can progress; about 600 rounds pass before the time-out.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}

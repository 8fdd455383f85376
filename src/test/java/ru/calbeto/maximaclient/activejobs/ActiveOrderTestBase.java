package ru.calbeto.maximaclient.activejobs;

import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.osmdroid.views.overlay.Marker;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.activeorder.ActiveOrderScreen;
import app.api.response.OrderResponse;
import app.event.AppEvent;
import app.event.EventListener;
import app.event.ReplyEvent;
import app.nav.stack.ScreenStack;
import app.net.IdGenerator;
import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.app.model.LatLon;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.ServiceState;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

/**
 * A logged-in client with one order created as the order wizard's submit creates it (the pickup's
 * region, the order, the tracker) and shown as the wizard shows it: the active order screen.
 */
abstract class ActiveOrderTestBase extends AppTestBase {
    final Map<Long, ReplyEvent> replies = new ConcurrentHashMap<>();
    Order order;

    /** The screens shown since the order's, in order. */
    final List<String> shown = new ArrayList<>();

    /**
     * Once the order is shown, frames run once per idle: the search screen's radar animates for
     * ever, and with frames run as soon as they are due the main looper would never idle.
     */
    @Override
    protected void idle() {
        if (ShadowChoreographer.isPaused()) {
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        }
        super.idle();
    }

    /** The map's car: where its marker stands, or null. */
    String marker() {
        try {
            Field markers = MainActivityOsmNew.class.getDeclaredField("markers");
            markers.setAccessible(true);
            Marker car = (Marker) ((Map<?, ?>) markers.get(activity)).get(1);
            return car == null ? null : car.getPosition().getLatitude() + "," + car.getPosition().getLongitude();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The order's price as the screen holds it ("170 ₽"), or null. */
    static String plan(ActiveOrderScreen screen) {
        try {
            return screen.getOrder().toJson().getString("plan");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Logs in, creates the order (in the stand-in's auction tariff when asked, else in Эконом) and
     * shows it; polls every 2 s.
     */
    ActiveOrderScreen startOrder(boolean auction) throws Exception {
        return startOrder(new JSONObject(), auction ? 4 : 1);
    }

    /** The order in Эконом with these fields of its stored form, such as paid by card. */
    ActiveOrderScreen startOrder(JSONObject fields) throws Exception {
        return startOrder(fields, 1);
    }

    ActiveOrderScreen startOrder(JSONObject fields, int tariff) throws Exception {
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                shown.add(f.getClass().getSimpleName());
            }
        }, false);
        logIn("9005551122");
        MaximaClientServiceProxy proxy = MaximaClientServiceProxy.getInstance();
        proxy.addListener(new EventListener() {
            @Override
            public void onEvent(AppEvent event) {
                if (event instanceof ReplyEvent) {
                    replies.put(((ReplyEvent) event).requestId, (ReplyEvent) event);
                }
            }
        });
        proxy.requestBillingInfo(new LatLon(LATITUDE, LONGITUDE));
        await(() -> ServiceState.getInstance().getBillingInfo() != null);
        Order draft = new Order(fields);
        draft.setFrom(new Address(1, "Тверская улица, 7", "Москва, Тверская улица, 7", 55.7578, 37.6110, "house", NameMode.Default));
        draft.setTo(new Address(6, "Курский вокзал", "Москва, улица Земляной Вал, 29, Курский вокзал", 55.7580, 37.6613, "place", NameMode.Default));
        draft.tariffId = tariff;
        long id = IdGenerator.nextLongId();
        AppSettings.pollIntervalSec = 2;
        proxy.createOrder(id, draft, System.currentTimeMillis());
        await(() -> replies.containsKey(id));
        assertTrue(replies.get(id).errorMessage, !replies.get(id).failed);
        order = OrderResponse.fromObject(replies.get(id).data).order;
        proxy.onOrderCreated(order);
        shown.clear();
        ShadowChoreographer.setPaused(true);
        ScreenStack.getInstance().showOrderScreen(order);
        idle();
        return (ActiveOrderScreen) ScreenStack.getInstance().getTop();
    }
}

package ru.calbeto.maximaclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.osmdroid.views.MapView;

import app.analytics.AnalyticsManager;
import app.analytics.MetricaAnalytics;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The app starts against the stand-in, connects, and shows the pickup on the map with the address
 * of the GPS fix; after a tap on the map, it follows the user's location again 15 s later; the
 * drawer opens from the screen's menu button, and the screen its entry opens is reported to
 * analytics; the closed screen lets the service go.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startsOnThePickupMapAndOpensTheDrawer() throws Exception {
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        assertFalse("waiting overlay over the map", view(R.id.waitingIndicator).isShown());

        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 3f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 3f, 0));
        idle();
        Thread.sleep(15100);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(55.7578, 37.6110));
        MapView map = (MapView) ((ViewGroup) view(R.id.map_item)).getChildAt(0);
        await(() -> Math.abs(map.getMapCenter().getLatitude() - 55.7578) < 1e-3
                && Math.abs(map.getMapCenter().getLongitude() - 37.6110) < 1e-3);

        click(R.id.cmdMainNavigation);
        DrawerLayout drawer = view(R.id.drawer_layout);
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));

        MetricaAnalytics metrica = new MetricaAnalytics("test-key");
        metrica.init((AppApplication) app);
        set(AnalyticsManager.class, "tracker", metrica);
        click(R.id.btnDrawerRegister);
        await(() -> currentFragment() instanceof PhoneRegistrationFragment && YandexMetrica.getReportedEvents()
                .contains("Новый заказ: Выбор адреса подачи на карте -> Регистрация: Телефон"));

        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity));
    }
}

package ru.calbeto.maximaclient;

import static org.junit.Assert.assertFalse;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yandex.metrica.YandexMetrica;

import org.junit.Test;

import app.analytics.AnalyticsManager;
import app.analytics.MetricaAnalytics;
import app.order.ui.AddressFromMapFragment;
import app.order.ui.PhoneRegistrationFragment;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The app starts against the stand-in, connects, and shows the pickup on the map with the address
 * of the GPS fix; the drawer opens from the screen's menu button, and the screen its entry opens is
 * reported to analytics.
 */
public class StartTest extends AppTestBase {

    @Test
    public void startsOnThePickupMapAndOpensTheDrawer() throws Exception {
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        assertFalse("waiting overlay over the map", view(R.id.waitingIndicator).isShown());

        click(R.id.cmdMainNavigation);
        DrawerLayout drawer = view(R.id.drawer_layout);
        await(() -> drawer.isDrawerOpen(Gravity.LEFT));

        MetricaAnalytics metrica = new MetricaAnalytics("test-key");
        metrica.init((AppApplication) app);
        set(AnalyticsManager.class, "tracker", metrica);
        click(R.id.btnDrawerRegister);
        await(() -> currentFragment() instanceof PhoneRegistrationFragment && YandexMetrica.getReportedEvents()
                .contains("Новый заказ: Выбор адреса подачи на карте -> Регистрация: Телефон"));
    }
}

/*
 * Drives the CacheManager singleton through add, find, update, remove and clear on orders built
 * from JSON, and reads them back through getOrders, getActiveOrders and findOrder with true as
 * their flag. setUp ties the cache to this test's application and configures it before each test.
 */
package core.client.app.config;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.order.ui.OrderStatus;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderInfo;
import ru.calbeto.maximaclient.app.order.OrderKey;

/**
 * The order cache as AppApplication sets it up: orders the service adds are seen, with their
 * route, status and options, by a reader that reloads them from storage; finished ones leave the
 * active list; removed ones and a cleared cache are gone from storage too.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final CacheManager cache = CacheManager.getInstance();

    private static Order order(int number, int state, String extra) throws Exception {
        // id_o, id_d and id make up the key, which prints as 3_7_ followed by the number; extra is
        // spliced in before the closing brace to add fields.
        return new Order(new JSONObject("{\"id_o\":3,\"id_d\":7,\"id\":" + number + ",\"state\":" + state
                + ",\"points\":[{\"name\":\"Lenina 1\",\"lat\":55.7,\"lon\":37.6},{\"name\":\"Mira 5\",\"lat\":55.8,\"lon\":37.7}]"
                + ",\"options\":[{\"id\":4,\"kind\":\"child_seat\",\"name\":\"Child seat\",\"selected\":true},"
                + "{\"id\":5,\"kind\":\"tariff\",\"name\":\"Tariff\",\"selected_id\":2,\"items\":[{\"id\":2,\"name\":\"Comfort\"}]}]"
                + extra + "}"));
    }

    private static String keys(Vector<OrderInfo> orders) {
        StringBuilder s = new StringBuilder();
        for (OrderInfo o : orders) s.append(o.getKey()).append(' ');
        return s.toString().trim();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CacheManager.setup(app);
        cache.configure(true, true);
    }

    @Test
    public void ordersAreKeptUpdatedAndDropped() throws Exception {
        cache.addOrder(order(100, 1, ""));
        cache.addOrder(order(101, 6, ",\"complite_date\":\"01.02.2024 10:00\""));
        cache.configure(true, false);

        // Both orders are listed in the order they were added, but only 100 is active; 101, built
        // with state 6 and a completion date, is not.
        assertEquals("3_7_100 3_7_101", keys(cache.getOrders(true)));
        assertEquals("3_7_100", keys(cache.getActiveOrders(true)));
        Order kept = (Order) cache.findOrder(new OrderKey(3, 7, 100), true);
        // getTo gives the last of the two route points.
        assertEquals("Mira 5", kept.getTo().name);
        assertEquals(2, kept.options.size());
        // The second option is the tariff group, whose selected_id 2 resolves to the item named
        // Comfort.
        assertEquals("Comfort", ((ru.calbeto.maximaclient.app.options.OptionGroup) kept.options.get(1)).getSelectedText());

        kept.status = OrderStatus.Running;
        kept.setFinished(true);
        // updateOrder replaces the stored order under its key, so the reread copy has the new
        // status and finished flag and the count stays at 2.
        cache.updateOrder(kept);
        OrderInfo reloaded = cache.findOrder(new OrderKey(3, 7, 100), true);
        assertEquals(OrderStatus.Running, reloaded.getStatus());
        assertEquals(true, reloaded.isFinished());
        assertEquals(2, cache.getOrders(true).size());

        cache.removeOrder(new OrderKey(3, 7, 101));
        assertEquals("3_7_100", keys(cache.getOrders(true)));
        cache.clear();
        assertEquals("", keys(cache.getOrders(true)));
        // After clear the key is not found either.
        assertNull(cache.findOrder(new OrderKey(3, 7, 100), true));
    }
}

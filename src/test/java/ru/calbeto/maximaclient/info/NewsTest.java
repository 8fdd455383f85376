/*
 * Opens the news from the drawer, with an empty list until a pull-to-refresh fetches two items.
 * The first item's text is shown in a dialog, and that row is swiped left until one item remains.
 * Going back to the map must leave the last two analytics events as the map-to-news and
 * news-to-map screen changes. Reopening the news then shows the one remaining item, and another
 * refresh keeps it at one. pullToRefresh calls the layout's private listener through reflection.
 * swipeLeft replays a touch sequence with the looper advanced between moves.
 */
package ru.calbeto.maximaclient.info;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.order.ui.AddressFromMapFragment;
import app.order.ui.BaseFragment;
import app.order.ui.NewsFragment;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The news list from the drawer: pulled from the server, an item read, one swiped away; the
 * analytics records the way there and back; the list shown again keeps the item away and the
 * server does not send it again.
 */
public class NewsTest extends InfoTestBase {

    @Test
    public void newsAreReadAndSwipedAway() throws Exception {
        openNews();
        ListView list = view(R.id.list);
        // The list is empty before the first pull, so both items come from the refresh.
        assertEquals(0, list.getCount());
        pullToRefresh();
        await(() -> list.getCount() == 2);

        // Clicking the first item's content opens its full text in an AlertDialog.
        click(R.id.llContent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("До 6 пассажиров и багаж.", dialogMessage());
        dialog.dismiss();

        // Swipes the first row, and the item left is then checked by its title.
        swipeLeft(list.getChildAt(0).findViewById(R.id.swipeItem));
        await(() -> list.getCount() == 1);
        assertEquals("Бонусы за поездки", text(R.id.title));

        back();
        await(() -> currentFragment() instanceof AddressFromMapFragment);
        // the analytics got both screen changes, by the screens' titles
        String map = ((BaseFragment) currentFragment()).getTitle(), news = NewsFragment.class.getName();
        List<String> events = YandexMetrica.getReportedEvents();
        // Only the last two events are compared, so events reported earlier in the test do not
        // matter; the map side is named by the fragment's title and the news side by
        // NewsFragment's class name.
        assertEquals(Arrays.asList(map + " -> " + news, news + " -> " + map), events.subList(events.size() - 2, events.size()));
        openNews();
        ListView again = view(R.id.list);
        assertEquals(1, again.getCount());
        pullToRefresh();
        idle();
        // A second refresh leaves the count at one, so the swiped item does not come back from the
        // server.
        assertEquals(1, again.getCount());
    }

    void openNews() throws Exception {
        openDrawer();
        click(R.id.btnDrawerNews);
        await(() -> currentFragment() instanceof NewsFragment);
    }

    /** The list's pull-down: the listener that the swipe-refresh layout calls once it is let go. */
    void pullToRefresh() throws Exception {
        // Reflection reaches the private mListener, so the refresh runs without a drag gesture on
        // the layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swiperefresh))).onRefresh();
    }

    void swipeLeft(View row) {
        // The gesture starts 10 px inside the right edge and moves left by half the width; for a
        // 400 px row, x goes from 390 to 190 in five steps of 40.
        float y = row.getHeight() / 2f, x = row.getWidth() - 10, dx = -row.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // The main looper is advanced 16 ms before each move, so the events carry increasing
            // times like frames of a real drag.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        // The up event is at the full offset x + dx, where the last move ended.
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }
}

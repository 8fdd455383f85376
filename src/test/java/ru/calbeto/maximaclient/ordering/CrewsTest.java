/*
 * On the map screen, without logging in, waits until the activity's crew overlay holds the three
 * crews the server reports around the pickup; the overlay is the private markerOverlay field, read
 * by reflection.
 */
package ru.calbeto.maximaclient.ordering;

import org.junit.Test;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import java.lang.reflect.Field;

import app.order.ui.AddressFromMapFragment;
import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * The crews around the pickup are shown on the map while the pickup is chosen there: the service
 * asks for them every 15 s once the point's region is known.
 */
public class CrewsTest extends OrderingTestBase {

    @Test
    public void showsTheCrewsAroundThePickup() throws Exception {
        await(() -> currentFragment() instanceof AddressFromMapFragment && text(R.id.short_text).contains("Красная площадь"));
        Field field = MainActivityOsmNew.class.getDeclaredField("markerOverlay");
        field.setAccessible(true);
        ItemizedIconOverlay<?> crews = (ItemizedIconOverlay<?>) field.get(activity);
        // The overlay object is read once and then polled, so the test relies on the activity
        // refreshing crews in that same object.
        await(() -> crews.size() == 3);
    }
}

/*
 * Adds favourite addresses through one service instance and destroys it, then checks through a
 * second instance what its database returns and that removal by id holds.
 */
package lib.client.app.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Vector;

import app.ui.adapter.SavedAddress;
import ru.calbeto.maximaclient.app.NameMode;
import ru.calbeto.maximaclient.service.MaximaClientService;

/**
 * Favourite addresses added, listed and removed through the service, kept in its database when
 * the service is created anew.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static String names(Vector<SavedAddress> saved) {
        StringBuilder names = new StringBuilder();
        for (SavedAddress a : saved) names.append(a.getName()).append(';');
        return names.toString();
    }

    @Test
    public void favouriteAddressesAreAddedListedAndRemoved() {
        ServiceController<MaximaClientService> first = Robolectric.buildService(MaximaClientService.class).create();
        first.get().addFavoriteAddress(12, "Lenina 1", "Moscow, Lenina 1", "house", 55.75, 37.61, NameMode.Name);
        // The same address added twice is stored once, as the later list holds only two names.
        first.get().addFavoriteAddress(12, "Lenina 1", "Moscow, Lenina 1", "house", 55.75, 37.61, NameMode.Name);
        first.get().addFavoriteAddress(14, "Mira 5", "Moscow, Mira 5", "house", 55.78, 37.63, NameMode.FullName);
        first.destroy();

        // A new service reads the list back from storage, so what it returns was written by the
        // first instance.
        MaximaClientService service = Robolectric.buildService(MaximaClientService.class).create().get();
        Vector<SavedAddress> saved = service.getFavoriteAddresses();
        // The last added comes first, and its FullName mode is kept.
        assertEquals("Mira 5;Lenina 1;", names(saved));
        assertEquals(NameMode.FullName, saved.get(0).nameMode);
        // Removing by the stored id of Lenina 1 leaves Mira 5 in place.
        service.removeFavoriteAddress(saved.get(1).id);
        assertEquals("Mira 5;", names(service.getFavoriteAddresses()));
    }
}

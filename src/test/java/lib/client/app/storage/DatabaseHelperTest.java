package lib.client.app.storage;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favourite addresses stored, listed and removed with the service's own statements
 * (MaximaClientService.addFavoriteAddress, loadFavoriteAddresses, removeFavoriteAddress), and the
 * database reopened in between.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static long addFavorite(SQLiteDatabase db, String shortName, String fullName) {
        ContentValues values = new ContentValues();
        values.put("short_name", shortName);
        values.put("full_name", fullName);
        values.put("kind", "house");
        values.put("lat", Double.valueOf(55.75));
        values.put("lon", Double.valueOf(37.61));
        values.put("name_mode", Integer.valueOf(3));
        values.put("id_addr", Integer.valueOf(12));
        return db.insert("table_faivorite_addreses", null, values);
    }

    private static String listFavorites(SQLiteDatabase db) {
        StringBuilder names = new StringBuilder();
        Cursor c = db.query("table_faivorite_addreses", null, null, null, null, null, "id desc");
        try {
            while (c.moveToNext()) {
                names.append(c.getString(c.getColumnIndex("short_name"))).append('/')
                        .append(c.getInt(c.getColumnIndex("id_addr"))).append('/')
                        .append(c.getInt(c.getColumnIndex("name_mode"))).append(';');
            }
        } finally {
            c.close();
        }
        return names.toString();
    }

    @Test
    public void favouriteAddressesAreAddedListedAndRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        long first = addFavorite(db, "Lenina 1", "Moscow, Lenina 1");
        long second = addFavorite(db, "Mira 5", "Moscow, Mira 5");
        helper.close();

        helper = new DatabaseHelper(app);
        db = helper.getWritableDatabase();
        assertEquals("Mira 5/12/3;Lenina 1/12/3;", listFavorites(db));

        db.delete("table_faivorite_addreses", "id=?", new String[]{"" + first});
        assertEquals("Mira 5/12/3;", listFavorites(db));
        assertEquals(1, db.delete("table_faivorite_addreses", "id=?", new String[]{"" + second}));
        assertEquals("", listFavorites(db));
        helper.close();
    }
}

/*
 * Opens the SQLite file at schema version 1 and creates its three tables the first time the file
 * is made.
 */
package lib.client.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: favourite addresses, the rating options of the region and the
 * checksums of the driver photos kept on the device. The service runs its own queries on it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "client.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file doesn't exist yet, so a change to these statements
        // reaches no device that already has the database.
        db.execSQL("create table table_faivorite_addreses (id integer primary key autoincrement, short_name text, full_name text,"
                + " kind text, lat real, lon real, id_addr integer, name_mode integer)");
        // This table has no key, so nothing stops two rows with the same id.
        db.execSQL("create table table_scores_comments (id integer, score integer, order_view integer, name text)");
        db.execSQL("create table table_drivers_foto_info (id_driver integer primary key, crc_small_photo integer, crc_photo integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

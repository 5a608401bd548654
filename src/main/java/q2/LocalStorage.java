/*
 * Keeps one SQLite connection to the app's local database file, held in a static field shared by
 * every instance. createDatabase makes sure the file exists in the app's database folder, and
 * openDatabase then opens it read-write. Call them in that order: on a first run, openDatabase
 * before createDatabase finds no file and leaves the connection null.
 */
package q2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/** The app's local database, a file in the app's database folder. */
public class LocalStorage {

    /**
     * File name used both to create the database and to find its path, so the two methods always
     * point at the same file.
     */
    private static final String NAME = "local.db";

    /** One connection, shared by the screens for the app's lifetime. */
    private static SQLiteDatabase database;

    private final Context context;

    public LocalStorage(Context context) {
        this.context = context;
    }

    /** Creates the database file when the app has none yet. */
    public void createDatabase() throws IOException {
        try {
            context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null).close();
        } catch (SQLException e) {
            // SQLite failures are passed on as IOException, so callers handle one checked
            // exception type.
            throw new IOException(e);
        }
    }

    /** Opens the database for reading and writing; without its file it stays closed. */
    public void openDatabase() {
        File file = context.getDatabasePath(NAME);
        // Reopens only when there is no live connection, so repeated calls from several screens
        // reuse the one already open.
        if ((database == null || !database.isOpen()) && file.exists()) {
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
    }
}

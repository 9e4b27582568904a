// Stand-in for the phone's call log (CallLog.Calls) and contacts (PhoneLookup) providers, which
// Robolectric lacks: SQLite tables that insert fills and query searches with the caller's
// selection. A PhoneLookup filter URI matches the number in its last segment.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class Phone extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, " +
                "date INTEGER, duration INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE phone_lookup (_id INTEGER PRIMARY KEY, number TEXT, " +
                "display_name TEXT)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sort) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("phone_lookup") && uri.getPathSegments().size() > 1) {
            // Matches the number as exact text, unlike the phone's PhoneLookup, which compares
            // numbers loosely so formatting differences still match.
            selection = "number = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table, projection, selection, args, null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override public String getType(Uri uri) { return null; }
    /**
     * Deletes and updates change nothing and report zero rows, unlike the phone's call log
     * provider.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String selection, String[] args) { return 0; }
}

/*
 * Serves rows inserted during a run from in-memory tables; data/phones reads only the data table,
 * without the contact columns that the real provider joins in.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Backed by an in-memory SQLite database, it keeps the rows that a run inserts into
 * Contacts.CONTENT_URI (_id, display_name) and Data.CONTENT_URI (contact_id, mimetype, data1..data6,
 * is_primary, is_super_primary), and answers queries on contacts, data and data/phones.
 */
public class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers the stand-in with Robolectric under the contacts authority. */
    public static ContactsProviderStub register() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table(uri));
        List<String> path = uri.getPathSegments();
        if (path.size() > 1 && path.get(1).equals("phones")) {
            List<String> args = new ArrayList<>();
            args.add(Phone.CONTENT_ITEM_TYPE);
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selection = ContactsContract.Data.MIMETYPE + "=?" + (selection != null ? " AND (" + selection + ")" : "");
            selectionArgs = args.toArray(new String[0]);
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        // The real contacts provider returns MIME types for contacts and data URIs; this stub
        // gives null for every URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The real provider deletes and updates matching rows; this stub throws for both.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

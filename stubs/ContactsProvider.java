/*
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY). It answers the two
 * queries RecordActivity makes, contacts (_id, display_name) and e-mail addresses (contact_id,
 * data1), from an in-memory SQLite database, and takes new rows by insert on the same two URIs.
 * A test registers it: Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    static String table(Uri uri) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            return "contacts";
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
            return "emails";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

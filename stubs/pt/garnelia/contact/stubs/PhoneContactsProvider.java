/*
 * Queries wrap a per-URI inner query in an outer SELECT. The inner query's own mimetype arguments
 * are bound ahead of the caller's selection arguments, so the caller's placeholders bind after
 * them. Inserts and deletes go straight to the table that the URI maps to.
 */
package pt.garnelia.contact.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), not part of the
 * app: an in-memory SQLite database with ContactsContract's own column names, serving just the
 * URIs that the app uses. Each raw contact is its own contact (contact_id and lookup key are the
 * raw contact's _id); deleting a raw contact removes its data rows.
 */
public class PhoneContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, EMAILS = 4, GROUPS = 5, CONTACTS = 6, LOOKUP = 7;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String DATA_ROWS = "SELECT d.*, d.raw_contact_id AS contact_id FROM data d";
    private static final String CONTACT_ROWS = "SELECT r._id AS _id, r._id AS lookup,"
            + " (SELECT trim(ifnull(n.data2, '') || ' ' || ifnull(n.data3, '')) FROM data n"
            + " WHERE n.raw_contact_id = r._id AND n.mimetype = ?) AS display_name,"
            + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = ?) AS has_phone_number"
            + " FROM raw_contacts r";

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        URIS.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        URIS.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*", LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT, data1, data2, data3, data4, data5)");
        db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
        db.execSQL("CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts"
                + " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String from;
        String[] fromArgs = new String[0];
        switch (URIS.match(uri)) {
            case RAW_CONTACTS: from = "SELECT * FROM raw_contacts"; break;
            case DATA: from = DATA_ROWS; break;
            case PHONES: from = DATA_ROWS + " WHERE d.mimetype = ?"; fromArgs = new String[]{Phone.CONTENT_ITEM_TYPE}; break;
            case EMAILS: from = DATA_ROWS + " WHERE d.mimetype = ?"; fromArgs = new String[]{Email.CONTENT_ITEM_TYPE}; break;
            case GROUPS: from = "SELECT * FROM contact_groups"; break;
            case CONTACTS: from = CONTACT_ROWS; fromArgs = new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM (" + from + ")"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        String[] args = new String[fromArgs.length + (selectionArgs == null ? 0 : selectionArgs.length)];
        System.arraycopy(fromArgs, 0, args, 0, fromArgs.length);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, fromArgs.length, selectionArgs.length);
        }
        return db.rawQuery(sql, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URIS.match(uri) == LOOKUP) {
            return db.delete("raw_contacts", "_id = ?", new String[]{uri.getLastPathSegment()});
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    private static String table(Uri uri) {
        switch (URIS.match(uri)) {
            case RAW_CONTACTS: return "raw_contacts";
            case DATA: return "data";
            case GROUPS: return "contact_groups";
            default: throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, whereas the platform contacts provider accepts updates to raw
        // contacts and data rows.
        throw new UnsupportedOperationException("The app updates no contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, whereas the platform provider returns a MIME type for each
        // contacts URI it serves.
        return null;
    }
}

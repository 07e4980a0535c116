/*
 * Stand-in for the platform contacts provider (ContactsContract.AUTHORITY): an in-memory SQLite
 * database holding the tables this app writes and reads. Register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.AggregationExceptions;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // AUTOINCREMENT: a deleted raw contact's _id is never reused, as on the platform.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " version INTEGER, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB,"
                + " display_name TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT,"
                + " ungrouped_visible INTEGER, should_sync INTEGER)");
        db.execSQL("CREATE TABLE aggregation_exceptions (type INTEGER, raw_contact_id1 INTEGER,"
                + " raw_contact_id2 INTEGER, UNIQUE (raw_contact_id1, raw_contact_id2))");
        return true;
    }

    private static String table(Uri uri) {
        // Only the first path segment picks the table, so an id appended to the Uri is ignored in
        // this stub, whereas the platform provider limits the operation to that row.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    /** Deleting raw contacts deletes their data rows too. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub deletes rows at once, whereas the platform provider only marks a raw contact
        // deleted unless the caller is a sync adapter.
        String table = table(uri);
        if (table.equals("raw_contacts")) {
            String where = selection == null ? "" : " WHERE " + selection;
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + where + ")", selectionArgs == null ? new Object[0] : selectionArgs);
        }
        return db.delete(table, selection, selectionArgs);
    }

    /**
     * An aggregation exception is recorded with the smaller id as raw_contact_id1, replacing any
     * earlier row for the pair.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (table(uri).equals("aggregation_exceptions")) {
            long id1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
            long id2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
            ContentValues row = new ContentValues(values);
            row.put(AggregationExceptions.RAW_CONTACT_ID1, Math.min(id1, id2));
            row.put(AggregationExceptions.RAW_CONTACT_ID2, Math.max(id1, id2));
            db.insertWithOnConflict(table(uri), null, row, SQLiteDatabase.CONFLICT_REPLACE);
            return 1;
        }
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every Uri, whereas the platform provider returns the
        // directory or item MIME type.
        return null;
    }
}

/*
 * Base for the Robolectric tests of the receivers: before each test it clears the
 * PreloadContactsOperation singleton, registers the in-memory ContactsProvider under
 * ContactsContract.AUTHORITY and takes the TelephonyManager shadow so a test can set the SIM, and
 * after each test it closes the provider. A test sets the SIM through sim, sends an action through
 * broadcast, which hands it to Device to deliver and to run the services and loopers it starts,
 * and then reads rows back through column and its two shorthands.
 */
package com.motorola.contacts.preloadcontacts;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.android.device.Device;
import com.android.providers.contacts.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Runs the app on the Device stand-in with the contacts-provider stand-in, with a fresh
 * PreloadContactsOperation, which otherwise keeps the Context of an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestCase {

    /**
     * Account type of the preloaded rows; preloadedRawContactIds filters raw_contacts on it.
     */
    protected static final String PRELOADED = "com.motorola.contacts.preloaded";

    protected Application app;
    private final Device device = new Device();
    protected ShadowTelephonyManager sim;
    private ContactsProvider provider;

    @Before
    public void setUpPhone() {
        // This must run before any singleton(...) call in a test, since the first call fixes the
        // Context that later calls get.
        PreloadContactsOperation.mSingleInstance = null;
        app = RuntimeEnvironment.getApplication();
        // shutdown in closeProvider closes this provider's SQLite database once the test ends.
        provider = Robolectric.setupContentProvider(ContactsProvider.class,
                ContactsContract.AUTHORITY);
        sim = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));
    }

    @After
    public void closeProvider() {
        provider.shutdown();
    }

    protected void broadcast(String action) {
        device.broadcast(app, action);
    }

    /** One column of the rows that match, in insertion order. */
    protected List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        // Ordering by rowid returns rows in the order they were inserted, which the tests' list
        // comparisons depend on; the cursor is closed by try-with-resources.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection,
                args, "rowid")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    protected List<String> preloadedRawContactIds() {
        return column(RawContacts.CONTENT_URI, "_id", "account_type=?", PRELOADED);
    }

    protected List<String> data(String column, String mimetype) {
        return column(Data.CONTENT_URI, column, "mimetype=?", mimetype);
    }

    /** A raw contact of another app's account, with one data row. */
    protected long insertContact(String accountType, String mimetype, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        // parseId reads the id that insert appended to the Uri, and that id becomes the data row's
        // raw_contact_id.
        long id = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        // A fresh ContentValues is needed because the data table has no account_type column, so
        // reusing the first one would make insertOrThrow fail.
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, mimetype);
        values.put(column, value);
        app.getContentResolver().insert(Data.CONTENT_URI, values);
        return id;
    }
}

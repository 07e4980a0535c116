/*
 * Checks what BOOT_COMPLETED does under the default configuration: the preloaded account is
 * created, made syncable and visible, and the bundled list is written as raw contacts with name,
 * phone, marker and photo rows, after which the completed flag is set. Further cases cover a
 * one-entry list supplied through overridden resources, a later boot after completion, a boot that
 * finds the account with old rows, a SIM broadcast that this configuration does not handle, and
 * binding SyncService. Every test reads results back through the provider's tables, using the
 * PhoneTestCase helpers.
 */
package com.motorola.contacts.preloadcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.motorola.contacts.preloadcontacts.syncadapter.BootCompleteReceiver;
import com.motorola.contacts.preloadcontacts.syncadapter.SyncService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreloadContactsTest extends PhoneTestCase {

    /**
     * MIME type of the marker row that each preloaded raw contact receives.
     */
    private static final String MARKER = "vnd.android.cursor.item/preloaded";

    @Test
    public void bootLoadsTheListUnderANewPreloadedAccount() {
        // Set before the broadcast so that the voicemail entry picks up this number.
        sim.setVoiceMailNumber("+15550109999");

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        Account account = new Account("Preloaded Contacts", PRELOADED);
        assertArrayEquals(new Account[] {account},
                AccountManager.get(app).getAccountsByType(PRELOADED));
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        assertEquals(Arrays.asList("1"), column(ContactsContract.Settings.CONTENT_URI,
                "ungrouped_visible", "account_name=? AND account_type=?", account.name, PRELOADED));

        List<String> ids = preloadedRawContactIds();
        // Two raw contacts, one for each entry in the default list, and each one owns exactly one
        // name row, in the same order.
        assertEquals(2, ids.size());
        assertEquals(ids, data(Data.RAW_CONTACT_ID, StructuredName.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Voicemail", "Customer Care"),
                data(Data.DATA1, StructuredName.CONTENT_ITEM_TYPE));
        // The device's voicemail number wins over the list's Data1.
        assertEquals(Arrays.asList("+15550109999", "611"), data(Phone.NUMBER, Phone.CONTENT_ITEM_TYPE));
        // These are Phone.TYPE_OTHER (7) for the voicemail entry and Phone.TYPE_WORK (3) for
        // Customer Care.
        assertEquals(Arrays.asList("7", "3"), data(Phone.TYPE, Phone.CONTENT_ITEM_TYPE));
        assertEquals(ids, data(Data.RAW_CONTACT_ID, MARKER));
        // The marker's data1 is "1" on the voicemail contact and "0" on the other.
        assertEquals(Arrays.asList("1", "0"), data(Data.DATA1, MARKER));
        // Only the second contact, Customer Care, receives a photo row.
        assertEquals(ids.subList(1, 2), data(Data.RAW_CONTACT_ID, Photo.CONTENT_ITEM_TYPE));
        try (Cursor photo = app.getContentResolver().query(Data.CONTENT_URI,
                new String[] {Photo.PHOTO}, "mimetype=?",
                new String[] {Photo.CONTENT_ITEM_TYPE}, null)) {
            // Only one photo row exists, so the first row is the one to check; a non-empty blob
            // shows that image bytes were written.
            photo.moveToFirst();
            assertTrue(photo.getBlob(0).length > 0);
        }

        assertTrue(PreloadContactsOperation.singleton(app).hasPreloadCompleted());
        // The receiver is still enabled after the first load; it is only disabled on a boot that
        // finds the flag already set.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }

    @Test
    public void bootGivesAFirstEntryWithNoNameItsOwnContactAndSkipsAPhotoWithNoExtension() {
        // A one-entry list with an empty Name and a photo name that has no extension.
        String list = "[{\"Name\":\"\",\"Data1\":\"611\",\"Data2\":3,\"MimeType\":\""
                + Phone.CONTENT_ITEM_TYPE + "\",\"Is_VoiceMail\":false,\"Photo\":\"customer_care\"}]";
        Resources res = app.getResources();
        // Shares the app's assets and configuration and differs only in answering the list's
        // string id with the JSON above.
        Resources listed = new Resources(res.getAssets(), res.getDisplayMetrics(),
                res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.contact_json_resoure ? list : super.getString(id);
            }
        };
        // Because setUpPhone cleared the singleton, this call creates it with the wrapper, and the
        // receiver's later singleton(...) call receives this same instance.
        PreloadContactsOperation.singleton(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return listed;
            }
        });

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        List<String> ids = preloadedRawContactIds();
        // The nameless entry still gets a raw contact of its own, carrying its phone and marker
        // rows but no photo row.
        assertEquals(1, ids.size());
        assertEquals(ids, data(Data.RAW_CONTACT_ID, Phone.CONTENT_ITEM_TYPE));
        assertEquals(ids, data(Data.RAW_CONTACT_ID, MARKER));
        assertTrue(data(Data.RAW_CONTACT_ID, Photo.CONTENT_ITEM_TYPE).isEmpty());
    }

    @Test
    public void bootAfterACompletedPreloadDisablesTheReceiver() {
        // Marks the preload as done before the boot, so this boot only disables the receiver.
        PreloadContactsOperation.singleton(app).setCompletedFlag();

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertEquals(0, AccountManager.get(app).getAccountsByType(PRELOADED).length);
        assertTrue(preloadedRawContactIds().isEmpty());
    }

    @Test
    public void bootWithTheAccountThereReplacesItsOldRowsOnce() {
        // The account already exists and owns an old contact, while a second account's contact
        // must survive the boot.
        AccountManager.get(app).addAccountExplicitly(
                new Account("Preloaded Contacts", PRELOADED), null, null);
        long old = insertContact(PRELOADED, StructuredName.CONTENT_ITEM_TYPE, Data.DATA1, "Old");
        long other = insertContact("com.example.other", StructuredName.CONTENT_ITEM_TYPE,
                Data.DATA1, "Other");

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        List<String> ids = preloadedRawContactIds();
        assertEquals(2, ids.size());
        // The provider never reuses raw contact ids, so the old id is absent only if that contact
        // was deleted.
        assertFalse(ids.contains(String.valueOf(old)));
        assertEquals(Arrays.asList(String.valueOf(other)), column(RawContacts.CONTENT_URI, "_id",
                "account_type=?", "com.example.other"));
        // The other account's data row is the only one outside the two new contacts, so the old
        // contact's name row was deleted along with it.
        assertEquals(Arrays.asList(String.valueOf(other)), column(Data.CONTENT_URI,
                Data.RAW_CONTACT_ID, "raw_contact_id NOT IN (?, ?)", ids.get(0), ids.get(1)));
        // With no voicemail number on the device, the list's own number stays.
        assertEquals(Arrays.asList("*86", "611"), data(Phone.NUMBER, Phone.CONTENT_ITEM_TYPE));
        assertTrue(PreloadContactsOperation.singleton(app).hasPreloadCompleted());
    }

    @Test
    public void simChangeIsIgnoredWhenOnlyBootIsTaken() {
        // The number is set but the SIM state is not, and this configuration ignores the SIM
        // broadcast anyway.
        sim.setLine1Number("+15550100000");

        broadcast("android.intent.action.SIM_STATE_CHANGED");

        assertTrue(preloadedRawContactIds().isEmpty());
    }

    @Test
    public void bindingSyncServiceReturnsTheSyncAdapterBinder() throws RemoteException {
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));

        // This descriptor is the sync adapter binder's interface, so onBind returned the adapter's
        // binder.
        assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());
    }

    private int receiverState() {
        // This reads COMPONENT_ENABLED_STATE_DEFAULT unless the app changed the receiver's state.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, BootCompleteReceiver.class));
    }
}

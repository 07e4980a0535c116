/*
 * Under the sw600dp qualifier the app reacts to SIM_STATE_CHANGED and LOGIN_ACCOUNTS_CHANGED
 * instead of BOOT_COMPLETED. The first ready SIM loads the list together with a SIM contact,
 * stores the number in preferences, and either names that contact or, when a Me contact exists,
 * links it to the Me contact with a keep-together aggregation exception. A different SIM replaces
 * every preloaded row, while the same SIM or an absent one leaves the rows as they were, and an
 * account change links a Me contact that appeared later. JUnit runs PhoneTestCase's setup first
 * and setUpSim after it, so both singletons start fresh.
 */
package com.motorola.contacts.simswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import com.motorola.contacts.R;
import com.motorola.contacts.preloadcontacts.PhoneTestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The configuration that takes SIM and account changes, with a fresh SimSwapUtils. */
@Config(qualifiers = "sw600dp")
public class SimSwapTest extends PhoneTestCase {

    private static final String SIM_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * The marker's data1 tells the contacts apart; the SIM contact's marker holds "2".
     */
    private static final String MARKER = SimSwapConstants.SIM_SWAP_CONTACT_MIMETYPE;

    @Before
    public void setUpSim() {
        SimSwapUtils.mSingleInstance = null;
    }

    private void insertSim(String line1) {
        // Both values are needed: the SIM counts as present only when its state is not ABSENT, and
        // here it is READY.
        sim.setLine1Number(line1);
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @Test
    public void firstSimChangeLoadsTheListAndSavesANamedSimContact() {
        insertSim("+1 (555) 010-0000");

        broadcast(SIM_CHANGED);

        assertEquals(1, AccountManager.get(app).getAccountsByType(PRELOADED).length);
        List<String> ids = preloadedRawContactIds();
        assertEquals(3, ids.size());
        // The SIM contact is written after the two list entries, so it is the third raw contact.
        String simId = ids.get(2);
        // Sorted because the marker rows' order is not what is under test: "0" and "1" belong to
        // the list entries and "2" to the SIM contact.
        assertEquals(Arrays.asList("0", "1", "2"), sorted(data(Data.DATA1, MARKER)));
        assertEquals(Arrays.asList(simId), simContact(MARKER, "2"));
        // The phone row keeps the number as the SIM gave it, while the preference at the next
        // check holds "+15550100000" with the formatting stripped.
        assertEquals(Arrays.asList(simId), simContact(Phone.CONTENT_ITEM_TYPE, "+1 (555) 010-0000"));
        assertEquals(Arrays.asList(simId), simContact(StructuredName.CONTENT_ITEM_TYPE,
                app.getString(R.string.simswap_sim_contact_name)));
        assertEquals("+15550100000", app.getSharedPreferences(SimSwapConstants.SIM_SWAP_PREF_NAME, 0)
                .getString(SimSwapConstants.SIM_SWAP_PREF_PHONENUMBER, null));
    }

    @Test
    public void firstSimChangeWithAMeContactLinksInsteadOfNaming() {
        // The Me contact exists before the SIM is handled, so the first load links to it.
        long me = insertMeContact();
        insertSim("+15550100000");

        broadcast(SIM_CHANGED);

        assertSimContactUnnamedAndLinkedTo(me);
    }

    @Test
    public void simSwapClearsAndReloadsWithTheNewSimContact() {
        insertSim("+15550100000");
        broadcast(SIM_CHANGED);
        List<String> before = preloadedRawContactIds();

        insertSim("+15550102222");
        broadcast(SIM_CHANGED);

        List<String> after = preloadedRawContactIds();
        assertEquals(3, after.size());
        // Disjoint because every id is new: the old contacts were deleted and ids are never
        // reused.
        assertTrue(Collections.disjoint(before, after));
        assertEquals(Arrays.asList(after.get(2)), simContact(Phone.CONTENT_ITEM_TYPE, "+15550102222"));
        // After the reload the photo again sits on the second raw contact.
        assertEquals(Arrays.asList(after.get(1)), data(Data.RAW_CONTACT_ID, Photo.CONTENT_ITEM_TYPE));
    }

    @Test
    public void theSameSimOrASimNotReadyChangesNothing() {
        insertSim("+15550100000");
        broadcast(SIM_CHANGED);
        List<String> loaded = preloadedRawContactIds();

        // The same number a second time leaves the rows untouched.
        broadcast(SIM_CHANGED);
        assertEquals(loaded, preloadedRawContactIds());

        sim.setLine1Number("+15550102222");
        // A new number on an ABSENT SIM is not taken, so the earlier rows stay.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        broadcast(SIM_CHANGED);
        assertEquals(loaded, preloadedRawContactIds());
    }

    @Test
    public void accountChangeLinksALaterMeContactAndDropsTheSimName() {
        insertSim("+15550100000");
        broadcast(SIM_CHANGED);
        // Added after the SIM load, so only the account change can link it.
        long me = insertMeContact();

        broadcast(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);

        assertSimContactUnnamedAndLinkedTo(me);
    }

    @Test
    public void accountChangeWithoutASimContactChangesNothing() {
        insertMeContact();

        broadcast(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);

        // The aggregation exceptions table stays empty when no SIM contact exists.
        assertEquals(Collections.emptyList(), column(AggregationExceptions.CONTENT_URI,
                AggregationExceptions.TYPE, null));
    }

    @Test
    public void bootIsIgnoredWhenSimChangesAreTaken() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        // No account at all shows that the boot loaded nothing under this configuration.
        assertEquals(0, AccountManager.get(app).getAccountsByType(PRELOADED).length);
    }

    private List<String> simContact(String mimetype, String data1) {
        return column(Data.CONTENT_URI, Data.RAW_CONTACT_ID, "mimetype=? AND data1=?",
                mimetype, data1);
    }

    private static List<String> sorted(List<String> values) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(values);
        return values;
    }

    /** A Me contact: a blur_owner row with data2 "blur" in a raw contact of another account. */
    private long insertMeContact() {
        // Matches on the blur_owner MIME type with data2 set to "blur".
        return insertContact("com.example.owner", "vnd.android.cursor.item/blur_owner", Data.DATA2,
                "blur");
    }

    /** The SIM contact has no name row and is kept together with the Me contact. */
    private void assertSimContactUnnamedAndLinkedTo(long me) {
        // Finds the SIM contact through its marker value "2".
        String simId = simContact(MARKER, "2").get(0);
        assertEquals(Collections.emptyList(), column(Data.CONTENT_URI, Data.DATA1,
                "raw_contact_id=? AND mimetype=?", simId, StructuredName.CONTENT_ITEM_TYPE));
        long simRawId = Long.parseLong(simId);
        assertNotEquals(me, simRawId);
        // The provider stores the smaller id as raw_contact_id1, so the pair is looked up by min
        // and max; TYPE_KEEP_TOGETHER is 1.
        assertEquals(Arrays.asList(String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER)),
                column(AggregationExceptions.CONTENT_URI, AggregationExceptions.TYPE,
                        "raw_contact_id1=? AND raw_contact_id2=?",
                        String.valueOf(Math.min(me, simRawId)),
                        String.valueOf(Math.max(me, simRawId))));
    }
}

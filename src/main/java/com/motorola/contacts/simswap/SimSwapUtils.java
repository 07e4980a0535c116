package com.motorola.contacts.simswap;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.contacts.R;
import com.motorola.contacts.preloadcontacts.PreloadContactsOperation;
import com.motorola.contacts.util.StringUtils;

import java.util.ArrayList;

public class SimSwapUtils {

    /**
     * Set by the first call to singleton and reused afterwards, so every caller shares one account
     * name and one telephony manager.
     */
    static SimSwapUtils mSingleInstance = null;

    static final String TAG = SimSwapUtils.class.getSimpleName();

    /**
     * Read once at construction and written as ACCOUNT_NAME into each sim raw contact that is
     * inserted.
     */
    private String mAccountName = null;
    private Context mContext = null;
    TelephonyManager mTm = null;

    /**
     * Only column 0, the raw contact id, is read from rows returned with this projection.
     */
    private static final String[] ME_RAW_CONTACT_PROJECTION = {
            Data.RAW_CONTACT_ID,
            Data.MIMETYPE,
            Phone.TYPE,
            Data.DISPLAY_NAME
    };
    /**
     * Matches rows of the blur_owner mimetype whose Phone.TYPE column equals the bound argument;
     * the mimetype is escaped into the SQL, while the type is bound through "?".
     */
    private static final String ME_RAW_CONTACT_SELECTION =
            Data.MIMETYPE + "=" + DatabaseUtils.sqlEscapeString(
            "vnd.android.cursor.item/blur_owner") + " AND " +
            Phone.TYPE + "=?";

    /**
     * The account name and the telephony service are fetched here once and stay fixed for the life
     * of the instance.
     */
    private SimSwapUtils(Context context) {
        mContext = context;
        PreloadContactsOperation op = PreloadContactsOperation.singleton(context);
        mAccountName = op.getAccountName();
        mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the shared instance, building it from the first context passed; contexts passed on
     * later calls are not used.
     */
    public static SimSwapUtils singleton(Context context) {
        if (mSingleInstance == null) {
            mSingleInstance = new SimSwapUtils(context);
        }
        return mSingleInstance;
    }

    /**
     * The sim card is ready when an ICC card is present, its state is ready and it reports
     * a line 1 number.
     */
    public boolean isSimCardReady() {
        boolean isReady;
        // The checks short-circuit, so when no ICC card is present the SIM state and the line
        // number are never queried.
        if (mTm.hasIccCard() && mTm.getSimState() == TelephonyManager.SIM_STATE_READY &&
                StringUtils.isNotEmpty(mTm.getLine1Number())) {
            isReady = true;
        } else {
            isReady = false;
        }

        Log.i(TAG, "sim card readiness is " + isReady);
        return isReady;
    }

    /**
     * Returns the owner raw contact id found by getBlurOwnerRawContactId, or null when no row
     * matches or the query fails.
     */
    public Long getMeContactRawContactID() {
        Long rawId = getBlurOwnerRawContactId(mContext);

        Log.d(TAG, "Me contact raw id is " + rawId);
        return rawId;
    }

    /**
     * Finds the raw contact whose data row has mimetype SIM_SWAP_CONTACT_MIMETYPE and data1 "2",
     * the tag written by saveSimSwapContact. Returns -1 when there is no such row or the query
     * throws. If several contacts are tagged, the first row returned wins, and the query sets no
     * sort order.
     */
    public long getSimContactRawID() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cur = null;
        long raw_id = -1;
        String[] projection = {SimSwapConstants.RAW_CONTACT_ID};

        String[] selectionArguments = {
                String.valueOf(SimSwapConstants.SIM_SWAP_RAW_CONTACT_ACCOUNT_ID),
                SimSwapConstants.SIM_SWAP_CONTACT_MIMETYPE};
        try {
            cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection,
                    "data1=? AND mimetype=?", selectionArguments, null);
            if ((cur != null) && (cur.getCount() != 0)) {
                // On a fresh cursor moveToNext lands on the first row, and the count check
                // guarantees that row exists.
                cur.moveToNext();
                raw_id = cur.getLong(0);
            }
        } catch (Exception e) {
            raw_id = -1;
            Log.e(TAG, "fail to get raw contact id of sim wrap contact: ", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        Log.i(TAG, "Sim raw contact id is " + raw_id);
        return raw_id;
    }

    /**
     * Stores the current line 1 number in the "sim_swap_preference" preference, replacing
     * any earlier values.
     */
    public String saveSimInformationToPreference() {
        SharedPreferences Pref = mContext.getSharedPreferences(
                SimSwapConstants.SIM_SWAP_PREF_NAME, Context.MODE_PRIVATE);

        String phone = mTm.getLine1Number();
        // stripSeparators removes formatting, so "+1 (555) 010-0199" is stored as "+15550100199";
        // it returns null for a null input.
        phone = PhoneNumberUtils.stripSeparators(phone);

        SharedPreferences.Editor editor = Pref.edit();

        // Always clear it
        editor.clear();

        // Because the editor was cleared, a null number leaves the key absent, and
        // isSimCardSwapped then reads null as the old number.
        if (null != phone) {
            editor.putString(SimSwapConstants.SIM_SWAP_PREF_PHONENUMBER, phone);
        }
        Log.d(TAG, "saveSimInformationToPreference new phone number is " + phone);
        // apply writes to disk in the background, but later reads through getSharedPreferences in
        // this process see the new value at once.
        editor.apply();
        return phone;
    }

    /* The sim card counts as swapped when the current line 1 number is known and differs
     * from the number stored in the preference.
     */
    public boolean isSimCardSwapped() {
        SharedPreferences Pref = mContext.getSharedPreferences(
                SimSwapConstants.SIM_SWAP_PREF_NAME, Context.MODE_PRIVATE);
        // Null when nothing has been saved yet, or when the last save found no number.
        String OldSimNumber = Pref.getString(SimSwapConstants.SIM_SWAP_PREF_PHONENUMBER, null);
        Log.d(TAG, "old sim Number" + OldSimNumber);

        String CurrentSimNumber = mTm.getLine1Number();
        CurrentSimNumber = PhoneNumberUtils.stripSeparators(CurrentSimNumber);
        Log.d(TAG, "new sim Number" + CurrentSimNumber);

        // A null current number never counts as a swap. For example, a stored "+15550100199" and a
        // current "+1 555 010 0199" strip to the same value, so the result is false.
        return ((null != CurrentSimNumber) &&
                !(StringUtils.areEqual(CurrentSimNumber, OldSimNumber)));
    }

    /**
     * raw contact account type: "com.motorola.contacts.preloaded"
     * build limit for sim swap raw contact's data fields:
     * 1, name: if there is no me contact
     * 2, phone number: from telephone manager
     * 3, preload mimetype: data1 holds the account id that marks a sim wrap contact
     */
    public boolean saveSimSwapContact(Long MeRawId) {
        // All inserts run in one batch. Index 0 is the raw contact insert, and each data insert
        // takes its RAW_CONTACT_ID from that result by back reference.
        ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.VERSION, 1);
        builder.withValue(RawContacts.ACCOUNT_NAME, mAccountName);
        builder.withValue(RawContacts.ACCOUNT_TYPE,
                "com.motorola.contacts.preloaded");
        operationList.add(builder.build());

        if (MeRawId == null) {//only add name field when there is no me contact
            builder = ContentProviderOperation
                    .newInsert(Data.CONTENT_URI);
            builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            builder.withValue(Data.DATA1, mContext.getString(R.string.simswap_sim_contact_name));
            builder.withValue(Data.MIMETYPE,
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            operationList.add(builder.build());
        }

        String phone_number = mTm.getLine1Number();
        // The stripped value only serves as a null test; Phone.NUMBER stores the unstripped
        // number, read again from the telephony manager.
        if (PhoneNumberUtils.stripSeparators(phone_number) != null) {
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID, 0);
            builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            builder.withValue(Phone.NUMBER, mTm.getLine1Number());
            builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
            operationList.add(builder.build());
        }

        // getSimContactRawID searches for this tag row; data1 is written as the integer 2 and
        // matched there as the string "2".
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(SimSwapConstants.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE, SimSwapConstants.SIM_SWAP_CONTACT_MIMETYPE);
        builder.withValue(SimSwapConstants.DATA_FIELD,
                SimSwapConstants.SIM_SWAP_RAW_CONTACT_ACCOUNT_ID);

        operationList.add(builder.build());

        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    operationList);
        } catch (final RemoteException e) {
            Log.e(TAG, "sim contact fail to save 1: ", e);
            return false;
        } catch (final OperationApplicationException e) {
            Log.e(TAG, "sim contact fail to save 2: ", e);
            return false;
        }
        operationList.clear();
        if (MeRawId != null) {
            // The new raw id is looked up again through its tag row rather than taken from the
            // batch results, and that contact is then joined to the owner contact.
            forceLinkSimSwapAndMeContact(MeRawId, getSimContactRawID());
        }
        return true;
    }

    /**
     * Deletes the structured name rows of the tagged sim contact and returns how many were
     * removed. With no tagged contact the id argument is "-1", so nothing matches and 0 is
     * returned.
     */
    public int removeNameFieldOfSimSwapContact() {
        String selection =
                RawContacts.Data.RAW_CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + "=?";
        String[] selectionArgs = {String.valueOf(getSimContactRawID()),
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        ContentResolver resolver = mContext.getContentResolver();
        int count = resolver.delete(ContactsContract.Data.CONTENT_URI,
                selection,
                selectionArgs);
        Log.e(TAG, "Remove name field of sim swap contact, count = " + count);
        return count;
    }

    /**
     * Writes a keep-together aggregation exception so the provider groups both raw contacts under
     * one contact. For this table, update with no selection is how the exception is set.
     */
    public void forceLinkSimSwapAndMeContact(long MeRawId, long simId) {
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put(AggregationExceptions.RAW_CONTACT_ID1, simId);
        values.put(AggregationExceptions.RAW_CONTACT_ID2, MeRawId);
        values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        contentResolver.update(AggregationExceptions.CONTENT_URI, values, null, null);
    }

    /**
     * Checks for a keep-together exception between two raw contacts, in either order. The ids are
     * sorted so that RAW_CONTACT_ID1 is compared with the smaller one; for example (12, 7) queries
     * ID1=7 and ID2=12. Returns false on a null cursor, on no rows, or when the query throws.
     */
    public boolean isForceLinked(long Id1, long Id2) {
        ContentResolver contentResolver = mContext.getContentResolver();
        long smallId = Id1;
        long bigId = Id2;
        boolean islinked = false;
        Cursor cursor = null;

        if (Id1 > Id2) {
            smallId = Id2;
            bigId = Id1;
        }
        String selection = AggregationExceptions.RAW_CONTACT_ID1 + "=?" + " AND " +
                AggregationExceptions.RAW_CONTACT_ID2 + "=?" + " AND " +
                AggregationExceptions.TYPE + "=?";
        try {
            String[] selectionArgs = {String.valueOf(smallId), String.valueOf(bigId),
                    String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER)};
            cursor = contentResolver.query(AggregationExceptions.CONTENT_URI,
                    null, selection, selectionArgs, null);
            if (cursor == null || cursor.getCount() == 0) {
                Log.d(TAG, "two id are not linked");
                islinked = false;
            } else {
                Log.d(TAG, "two id are linked");
                islinked = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isForceLinked", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return islinked;
    }

    /**
     * Get sim contact's phone number in contact db, the number in real sim card may have different
     * configurations than what you stored before, for example, missing country code, etc..
     */
    public String getSimContactNumber() {
        String phoneNumber = null;
        long simContactId = getSimContactRawID();
        // -1 means there is no tagged sim contact, so null is returned without any query.
        if (simContactId != -1) {
            ContentResolver resolver = mContext.getContentResolver();
            Cursor c = null;
            String[] projection = { Phone.NUMBER };
            String[] selectionArgs =
                {String.valueOf(simContactId), Phone.CONTENT_ITEM_TYPE};
            String selection = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
            try {
                c = resolver.query(Data.CONTENT_URI, projection, selection, selectionArgs, null);
                // Only the first phone row of the sim contact is read; any further rows are
                // ignored.
                if (c != null && c.moveToNext()) {
                    phoneNumber = c.getString(0);
                }
            } catch (Exception e) {
                    Log.e(TAG, "fail to get raw contact id of sim wrap contact: ", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            Log.d(TAG, "number stored in contact db is: " + phoneNumber);

        }
        return phoneNumber;
    }

    /**
     * Queries rows matching ME_RAW_CONTACT_SELECTION with the type bound to "blur" and returns the
     * raw contact id of the first row. Returns null when no row matches or the query throws; the
     * exception is logged as a warning.
     */
    private static Long getBlurOwnerRawContactId(Context context) {
        Cursor c = null;
        Long rawContactId = null;
        try {
            c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                ME_RAW_CONTACT_PROJECTION, ME_RAW_CONTACT_SELECTION,
                new String[]{"blur"},
                null);
            if (c != null && c.moveToFirst()) {
                rawContactId = Long.valueOf(c.getLong(0));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactId;
    }
}

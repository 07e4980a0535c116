/*
 * Loads a list of contacts, read from a JSON string resource, into the contacts provider under the
 * preloaded account type, and manages that account and a completion flag. One shared instance,
 * from singleton, keeps the context, the account name read from a string resource, and the parsed
 * entries, which parseResource fills once and then reuses. SyncService first either adds the
 * account (addPreloadAccount) or deletes its old raw contacts (cleanUpPreloadContacts). It then
 * calls loadContacts, which parses the entries and sends every insert in one applyBatch call. A
 * boolean in shared preferences, written by setCompletedFlag and read by hasPreloadCompleted,
 * records that a load succeeded.
 */
package com.motorola.contacts.preloadcontacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.contacts.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreloadContactsOperation
{
	static final String TAG = PreloadContactsOperation.class.getSimpleName();
	
	/**
	 * Created on the first singleton call; the context passed then is kept for every later caller.
	 */
	static PreloadContactsOperation mSingleInstance = null;
	
	/**
	 * Holds one Person per JSON entry, in the order of the array; the insert order and
	 * back-reference indexes follow it.
	 */
	private ArrayList<Person> mContactsArray = new ArrayList<Person>();
	/**
	 * Set only after a full parse succeeds, so later loads reuse mContactsArray instead of reading
	 * the resource again.
	 */
	boolean mParsed = false;
	
	private Context mContext = null;
	
	private Build mBuild;
	private String mAccountName = null;
	
	private PreloadContactsOperation()
	{
	}
	
	/**
	 * Reads the account name from R.string.preload_provider; BootCompleteReceiver disables itself
	 * when this is empty.
	 */
	private PreloadContactsOperation(Context c)
	{
		mContext = c;
		mBuild = new Build();
		mAccountName = mContext.getString(R.string.preload_provider);
	}
	
	/**
	 * Obtains the sync adapter account name.
	 * Return account name
	 * 
	 */
	public String getAccountName() {
		Log.d(TAG,"account name="+this.mAccountName);
		return this.mAccountName;
	}
	
	
	/**
	 * One JSON entry, taken from the keys Name, Data1, Data2, MimeType, Is_VoiceMail and Photo.
	 */
	private static class Person {
		String name;
		String data;
		int type;
		String mime;
		boolean is_voicemail;
		String photo_path;
	}
	
	/**
	 * Returns the number of entries, or 0 when the resource is missing or the JSON fails; for
	 * example, an array of three objects adds three Persons and returns 3.
	 */
	private int parseResource()
	{
		int contactCount = 0;
		String contactData =null;
		Resources r = mContext.getResources();
		
		if (mParsed) {
			contactCount = mContactsArray.size();
		} else {
			try {
				contactData = r.getString(R.string.contact_json_resoure);
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "Resource ID: not found!", e);			
				return contactCount;
			}
			try {
				// getString, getInt and getBoolean throw JSONException on a missing key, so every
				// entry needs all six keys or the whole parse returns 0.
				JSONArray contactArray = new JSONArray(contactData);
				contactCount = contactArray.length();
				for (int i = 0; i < contactCount; i++) {
					JSONObject contact = contactArray.getJSONObject(i);
					
					Person item = new Person();
					item.name = contact.getString("Name");
					item.data = contact.getString("Data1");
					item.type = contact.getInt("Data2");
					item.mime = contact.getString("MimeType");
					item.is_voicemail = contact.getBoolean("Is_VoiceMail");
					item.photo_path = contact.getString("Photo");
					
					mContactsArray.add(item);
				}
			} catch (JSONException e) {
				Log.e(TAG, "fail to parse file", e);
				return 0;
			}
			mParsed = true;
			Log.d(TAG, "total parsed contacts:"+contactCount);
		}
		
		return contactCount;
	}
	
	/**
	 * Walks the entries and adds, for each one, an optional raw-contact insert, an optional name
	 * row, a data row, an optional photo row and a preloaded-flag row. The data rows point at
	 * their raw contact through a back-reference to its index in ops. Returns false when the batch
	 * throws and true after it is applied.
	 */
	private boolean insertRawContacts()
	{
		int cur_rawcontact_opt = 0;
		int total_opt_count = 0;
		
	    // List of changes to insert all the contacts in one batch
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
       
        for (int i = 0; i < mContactsArray.size(); i++) 
        {        	
        	Person people = mContactsArray.get(i);
        	
			// Add a new raw contacts
			ContentProviderOperation.Builder builder;
			if (StringUtils.isNotEmpty(people.name) || total_opt_count == 0) {
				// This records the index in ops of this raw-contact insert, so the Data rows that
				// follow can back-reference its new id. For example, a first entry with a name and
				// a photo uses indexes 0 to 4 (raw, name, phone, photo, flag), and the next raw
				// contact lands at index 5. An entry with an empty name adds no raw contact, so
				// its rows point at the previous entry's raw contact; only a first entry, which has
				// none before it, gets its own.
				cur_rawcontact_opt = total_opt_count;
				builder = ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI);
				builder.withValue(ContactsContract.RawContacts.VERSION, 1);
				builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
						mAccountName);
				builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
						"com.motorola.contacts.preloaded");
				ops.add(builder.build());
				total_opt_count++;
			}
			
			// Name field only when a name is given
			if (StringUtils.isNotEmpty(people.name)) 
			{
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, cur_rawcontact_opt);
				builder.withValue(ContactsContract.Data.DATA1, people.name);
				builder.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				ops.add(builder.build());
				total_opt_count++;
			}
			
        	// The data row is added for every entry; Phone.NUMBER and Phone.TYPE are the data1 and
        	// data2 columns, so they also carry the values of entries whose MimeType is not a
        	// phone.
        	builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, cur_rawcontact_opt);
            
            // For a voicemail entry, the device's voicemail number replaces Data1 when
            // TelephonyManager reports one; an empty or null report keeps Data1.
            if (people.is_voicemail == true) {
            	TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            	String num = tm.getVoiceMailNumber();
            	String number;
            	if (StringUtils.isEmpty(num)) {
            		number = people.data;
            	} else {
            		number = num;
            	}
            	builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            } else {
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, people.data);
            }
            builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, people.type);
            builder.withValue(ContactsContract.Data.MIMETYPE, people.mime);
            ops.add(builder.build());
			total_opt_count++;
			

			
			// The counter rises only when a photo row is added, so the index of the next raw
			// contact stays correct when a photo is skipped.
			if (StringUtils.isNotEmpty(people.photo_path)) {
				byte[] data = getPhotoData(people.photo_path);
				if (data != null) {
					builder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID,
							cur_rawcontact_opt);
					builder.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					builder.withValue(ContactsContract.Data.DATA1, 1);
					builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, data);
					ops.add(builder.build());
					total_opt_count++;
				}
			}
			
			// put to flag for the preloaded
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.Data.RAW_CONTACT_ID,
					cur_rawcontact_opt);
			builder.withValue(ContactsContract.Data.MIMETYPE,
					"vnd.android.cursor.item/preloaded");
			// The flag row stores 1 for the voicemail entry and 0 for every other entry.
			if (people.is_voicemail == true) {
				builder.withValue(ContactsContract.Data.DATA1, 1);
			} else {
				builder.withValue(ContactsContract.Data.DATA1, 0);
			}
			ops.add(builder.build());
			total_opt_count++;
        }

        
        // Applying the changes inserting contacts
        try 
        {
            // Any failure of the batch makes loadContacts return false, and SyncService then
            // leaves the completion flag unset.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (RemoteException e)
        {  
        	Log.e(TAG, "fail to save 1: ", e);
            return false;
        }
        catch(OperationApplicationException e)
        {
        	Log.e(TAG, "fail to save 2: ", e);            
            return false;
        }
        
        ops.clear();
        return true;
	}
	
	/**
	 * Drops everything from the last '.' and loads the drawable with that name from this package,
	 * for example "logo.png" becomes "logo". The bitmap is re-encoded as PNG, which ignores the
	 * quality value. A path with no dot, a missing resource or a drawable that is not a
	 * BitmapDrawable throws, and the catch returns null.
	 */
	private byte[] getPhotoData(String photoPath) {
		byte[] data = null;
		try {
			String photoName = photoPath.substring(0, photoPath.lastIndexOf('.'));
			int resID = mContext.getResources().getIdentifier(photoName,
					"drawable", mContext.getPackageName());
			Drawable drawable = mContext.getResources().getDrawable(resID);
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			data = baos.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "fail to get photo data: ", e);			
		}
		return data;
	}
	
	/**
	 * Unsynchronized lazy creation; later calls return the instance and ignore their context
	 * argument.
	 */
	public static PreloadContactsOperation singleton(Context context) {
		if (mSingleInstance == null) {
			mSingleInstance = new PreloadContactsOperation(context);
		}

		return mSingleInstance;
	}
	
	/**
	 * Adds the account with no password. Only when the add succeeds does it create or update the
	 * account's settings row (ungrouped visible, sync on) and mark the account syncable for the
	 * contacts authority. Returns false when the account could not be added, for example when it
	 * already exists.
	 */
	public boolean addPreloadAccount() {
		
        AccountManager am = AccountManager.get(mContext);
        Account account = new Account(mAccountName, "com.motorola.contacts.preloaded");
        boolean result = am.addAccountExplicitly(account, null, new Bundle());

        if (result) {
        	updateContactSettingsUngroupedVisible(mContext, mAccountName, "com.motorola.contacts.preloaded", true, true);
        	ContentResolver.setIsSyncable(
        			new Account(mAccountName, "com.motorola.contacts.preloaded"),
        	        ContactsContract.AUTHORITY, 1);
        }
        
		return result;
	}
	
	/**
	 * Returns false when no entries were parsed, and otherwise the result of the batch insert.
	 */
	public boolean loadContacts() {
		boolean status = false;
		
		Log.d(TAG, "first time to run");
		
		if (this.parseResource() > 0) {
			status = this.insertRawContacts();
			Log.d(TAG, "load Contacts step 3:" + status);
		}
		
		return status;
	}
	
	/**
	 * Checks only the account type, so an account with any name counts.
	 */
	public boolean isPreloadAccountAvailable() {

        Account[] accounts = AccountManager.get(mContext).getAccountsByType(
        		 "com.motorola.contacts.preloaded");
        
        return (accounts.length > 0 );
	}
	
	public boolean hasPreloadCompleted() {
		// The key spelling "has_compeletd" must match the one in setCompletedFlag.
		SharedPreferences pref = mContext.getSharedPreferences("shared_preference_file", Context.MODE_PRIVATE);
		return pref.getBoolean("has_compeletd", false);
	}
	
	/**
	 * apply() writes to disk in the background, but the new value is visible to
	 * hasPreloadCompleted at once.
	 */
	public void setCompletedFlag() {
		SharedPreferences pref = mContext.getSharedPreferences("shared_preference_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("has_compeletd", true);
		edit.apply();
	}
	
	/**
	 * Deletes every raw contact of the preloaded account type, whatever its account name.
	 */
	public boolean cleanUpPreloadContacts() {
		boolean status = true;
		ContentResolver cr = mContext.getContentResolver();
        // Delete the preloaded contacts
 
        String where = ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
        String[] selectionArgs = new String[] { "com.motorola.contacts.preloaded" };
        try {
        	// The sync-adapter flag makes the provider remove the rows outright rather than mark
        	// them deleted; false is returned only when delete throws.
        	cr.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), where, selectionArgs);
        } catch (Exception e) {
        	Log.e(TAG, "fail to get delete preload information", e);
        	status = false;
        }
        
        return status;
	}
	
	// Sets the ungrouped visibility of the account, creating its settings row if missing
	private static void updateContactSettingsUngroupedVisible(Context context,
            String accountName, String accountType, boolean ungroupedVisible, boolean shouldSync) {
    	Cursor cursor = null;
        final ContentResolver resolver = context.getContentResolver();

        final Uri settingsUri = ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(
                ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        
        String where = ContactsContract.Settings.ACCOUNT_NAME + "=? AND " +
                       ContactsContract.Settings.ACCOUNT_TYPE + "=?";
        String[] settingsValues = new String[] { accountName, accountType };
        ContentValues values = new ContentValues();
        try {
            cursor = resolver.query(settingsUri, null, where, settingsValues, null);
            // An existing row gets only UNGROUPED_VISIBLE changed; a missing row is inserted with
            // name, type, visibility and SHOULD_SYNC. The finally block closes the cursor on both
            // paths.
            if (cursor != null && cursor.getCount() > 0) {
              values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, ungroupedVisible?1:0); 
              resolver.update(settingsUri, values, where, settingsValues);
            }
            else
            {
              values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
              values.put(ContactsContract.Settings.ACCOUNT_TYPE, accountType);
              values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, ungroupedVisible?1:0);
              values.put(ContactsContract.Settings.SHOULD_SYNC, shouldSync?1:0);
              resolver.insert(settingsUri, values);
            }
        } finally {
            if (cursor != null)
            	cursor.close();
        }
    }
}

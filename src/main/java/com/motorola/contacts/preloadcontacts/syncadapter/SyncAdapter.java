package com.motorola.contacts.preloadcontacts.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

/**
 * Sync adapter of the preloaded account. The boot and SIM jobs write the account's rows, and there
 * is no server to sync with, so a sync only logs.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter
{
	static final String TAG = SyncAdapter.class.getSimpleName();

	public SyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult)
	{
		Log.d(TAG, "nothing to sync for " + account.name + " on " + authority);
	}
}

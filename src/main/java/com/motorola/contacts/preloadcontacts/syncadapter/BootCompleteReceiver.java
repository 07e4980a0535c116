/*
 * Receives broadcasts and passes them to SyncService, depending on the boolean resource
 * multi_window_enabled. When it is false, only BOOT_COMPLETED counts, and the service is started
 * unless the preload has already finished. When it is true, SIM-state and account-change
 * broadcasts are forwarded. The receiver disables its own component when the account name is empty
 * or the preload is done, so it stops getting broadcasts.
 */
package com.motorola.contacts.preloadcontacts.syncadapter;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.contacts.preloadcontacts.PreloadContactsOperation;
import com.motorola.contacts.preloadcontacts.R;
import com.motorola.contacts.util.StringUtils;

public class BootCompleteReceiver extends BroadcastReceiver
{
	static final String TAG = BootCompleteReceiver.class.getSimpleName();
	 
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PreloadContactsOperation op = PreloadContactsOperation.singleton(context);
	
		// With an empty account name no preload can run; DONT_KILL_APP disables the receiver
		// without stopping the process.
		if (StringUtils.isEmpty(op.getAccountName())) {
			Log.d(TAG, "Account is empty, disable the receiver");
			context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootCompleteReceiver.class)
					, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
					PackageManager.DONT_KILL_APP);
			
		} else if (!context.getResources().getBoolean(R.bool.multi_window_enabled) &&
				(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))) {
			if (op.hasPreloadCompleted()) {
				Log.d(TAG, "already preloaded, disable it");
				context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootCompleteReceiver.class)
						, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
						PackageManager.DONT_KILL_APP);
			} else {
				Log.d(TAG, "Boot completed to insert preloaded contacts");
				// A new intent carrying only the boot action makes SyncService.onStartCommand post
				// message 0.
				Intent in = new Intent(Intent.ACTION_BOOT_COMPLETED);
				in.setClass(context, SyncService.class);
				context.startService(in);
			}
		}
		else if (context.getResources().getBoolean(R.bool.multi_window_enabled) &&
				(intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED"))) {
			Log.d(TAG, "sim state is changed");
			// The incoming intent is sent on with its own action and extras, which SyncService
			// matches to choose a message.
			intent.setClass(context, SyncService.class);
			context.startService(intent);
		} else if (context.getResources().getBoolean(R.bool.multi_window_enabled) &&
				(intent.getAction().equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION))) {
			Log.d(TAG, "account state is changed");
			intent.setClass(context, SyncService.class);
			context.startService(intent);
		}
		
	}
}

/*
 * Runs the sync adapter binder and does the preload and SIM-swap work on its own HandlerThread.
 * onStartCommand turns each intent action into a message code: 0 for boot, 1 or 2 for a SIM change
 * (depending on whether the preload account exists), and 4 for an account change, sent one second
 * later. MessageHandler handles these one at a time on the background thread. One static
 * SyncAdapter is shared by all instances of the service.
 */
package com.motorola.contacts.preloadcontacts.syncadapter;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.contacts.preloadcontacts.PreloadContactsOperation;
import com.motorola.contacts.simswap.SimSwapUtils;
import com.motorola.contacts.util.StringUtils;

public class SyncService extends Service
{
	static final String TAG = SyncService.class.getSimpleName();
	
    private static final Object sSyncAdapterLock = new Object();
    /**
     * Created once under sSyncAdapterLock and then returned by every onBind.
     */
    private static SyncAdapter sSyncAdapter = null;
    
    private HandlerThread mHandlerThread = null;
    private MessageHandler mMessageHandler = null;

    @Override
    public void onCreate() 
    {    	
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        // Bound to the background looper, so handleMessage runs off the main thread and messages
        // run in the order they arrive.
        mMessageHandler = new MessageHandler(mHandlerThread.getLooper());
        
        synchronized(sSyncAdapterLock) 
	    {
	       if (sSyncAdapter == null) 
	       {
	            sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
	       }
	    }
    }

    @Override
    public void onDestroy()
    {
        // quitSafely lets messages already due finish but drops delayed ones, such as a pending
        // code 1 or 4.
        mHandlerThread.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent)
    {    	
       return sSyncAdapter.getSyncAdapterBinder();
    }
    
	private class MessageHandler extends Handler 
	{
		public MessageHandler(Looper looper) 
		{
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			PreloadContactsOperation op = PreloadContactsOperation.singleton(SyncService.this);
			SimSwapUtils swaputil = SimSwapUtils.singleton(SyncService.this);
			
			switch (msg.what)
			{
				// Makes sure the account exists, or removes its old contacts, and then loads. The
				// completion flag is set only on success, so BootCompleteReceiver tries again on
				// the next boot after a failure.
				case 0:
					Log.v(TAG, "== bootcompleted to load all");
					
	 		        if (!op.isPreloadAccountAvailable()) {
	 		        	op.addPreloadAccount();
	 		        } else {
	 		        	op.cleanUpPreloadContacts();
	 		        }
	 		        
 		        	if (op.loadContacts()) {
 		        		Log.d(TAG, "contacts are loaded successfully");
 		        		op.setCompletedFlag();
 		        	} else {
 		        		Log.d(TAG, "contacts are NOT loaded successfully");	
 		        	}				

 		        	break;

 		        // Same load as code 0, without setting the flag. If the SIM is ready, it stores
 		        // the SIM details and saves a swap contact only when the new number is non-null
 		        // and differs from the stored SIM contact number.
 		        case 1:
 		      		Log.v(TAG, "== Load all contact and sim contacts");
 		      		
 		     		boolean status;
 		     		
		     		 if (!op.isPreloadAccountAvailable()) {
							op.addPreloadAccount();
					 } else {
					       op.cleanUpPreloadContacts();
					 }
		     		 
				 	 status = op.loadContacts();
					 
					 Log.d(TAG, "Load status:" + status);
				 					 
					 if (swaputil.isSimCardReady()) {
			     		 String newNumber = swaputil.saveSimInformationToPreference();
			        
						if (newNumber != null
								&& !StringUtils.areEqual(newNumber,	swaputil.getSimContactNumber())) {
							status = swaputil.saveSimSwapContact(swaputil.getMeContactRawContactID());
							Log.d(TAG, "save sim swap contact:" + status);
						} else {
							Log.v(TAG, "== new number is empty or number is the same, so no swap");
						}			        
					 }
					 break;
				case 2: //sim state change while the preload account exists
					Log.v(TAG, "== clean up and relaod all contact and sim contacts");
					
					//check again to avoid toggle without swap
   					if (swaputil.isSimCardReady())
   					{
   						// Removing pending code 1 first means repeated SIM events lead to a single
   						// reload, 2000 ms after the last one.
   						if (swaputil.isSimCardSwapped()) {
							op.cleanUpPreloadContacts();
							// add some delay to sim card rebuild
							mMessageHandler.removeMessages(1);
							mMessageHandler.sendEmptyMessageDelayed(1, 2000);
   						}
   					}
				    break;
 		        // A null Me id or a SIM id of -1 means that contact is missing; the link is made
 		        // only when both exist and are not already force-linked.
 		        case 4:
   					Log.e(TAG, "== account change");	
			        
					Long meRawId = swaputil.getMeContactRawContactID();
					long simRawId = swaputil.getSimContactRawID();
					
					//only take effect when both exist
					if (meRawId != null && simRawId != -1 && !swaputil.isForceLinked(meRawId, simRawId)) {
						swaputil.removeNameFieldOfSimSwapContact();
						swaputil.forceLinkSimSwapAndMeContact(meRawId, simRawId);
					} else {
						Log.i(TAG, "sim swap only take effect when Me and sim contact both exist");
					}
					break;
 				default:
 		        	Log.e(TAG, "it shall not go there");

 		        	break;
			}
			
		}
	}
	
	@Override  
	 public int onStartCommand(Intent intent, int flags, int startId)
	{
        // A null intent is ignored; START_NOT_STICKY stops the system from restarting the service
        // with one.
        if (intent != null) 
        {			
        	PreloadContactsOperation op = PreloadContactsOperation.singleton(this);
        	
        	if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			{	
        		Log.d(TAG, "Boot completed in service to load prelaod contacts");
        		mMessageHandler.sendEmptyMessage(0);
        		
        	} else if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
        		
				// With no preload account, code 1 does a full load; with the account, code 2 first
				// checks whether the SIM was swapped.
				if (!op.isPreloadAccountAvailable())
				{
					mMessageHandler.sendEmptyMessage(1);
					Log.d(TAG, "it is already loaded" );
					
				} else {
					//handle the case when the same sim card replug, replace, reboot or so on
					mMessageHandler.sendEmptyMessage(2);
				}
				
        	} else if (intent.getAction().equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
        		// Sent after 1000 ms; a second account change within that time adds another code
        		// 4, because earlier ones are not removed.
        		mMessageHandler.sendEmptyMessageDelayed(4, 1000);
        	}
        	
        }
        
       return START_NOT_STICKY; 
	}
  
}

/*
 * Stand-in for the phone that hosts the app. It registers the contacts-provider stand-in, sets the
 * SIM's line 1 number (-Dline1, which also makes the SIM ready) and the voicemail number
 * (-Dvoicemail), applies -Dqualifiers to the resources, sends each broadcast in -Dactions (a comma
 * list, BOOT_COMPLETED by default) to the receivers that the manifest registers, starts each
 * service they ask for and runs its background messages, delays included. Then it prints what the
 * app left behind. Started as: mvn -B -q test -Dtest=Device
 */
package com.android.device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.ContactsProvider;
import com.motorola.contacts.preloadcontacts.PreloadContactsOperation;
import com.motorola.contacts.preloadcontacts.syncadapter.BootCompleteReceiver;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class Device {

    /** Services keep running once started, so a later start reaches the same instance. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    @Test
    public void start() {
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        if (System.getProperty("line1") != null) {
            sim.setLine1Number(System.getProperty("line1"));
            sim.setSimState(TelephonyManager.SIM_STATE_READY);
        }
        sim.setVoiceMailNumber(System.getProperty("voicemail"));

        for (String action : System.getProperty("actions", Intent.ACTION_BOOT_COMPLETED).split(",")) {
            action = action.trim();
            System.out.println("== broadcast " + action);
            broadcast(app, action);
        }

        print(app, ContactsContract.RawContacts.CONTENT_URI, "raw contacts");
        print(app, ContactsContract.Data.CONTENT_URI, "data rows");
        for (Account account : AccountManager.get(app).getAccountsByType(
                "com.motorola.contacts.preloaded")) {
            System.out.println("== preloaded account: " + account.name);
        }
        System.out.println("== completed flag: "
                + PreloadContactsOperation.singleton(app).hasPreloadCompleted());
        int state = app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, BootCompleteReceiver.class));
        System.out.println("== receiver enabled: "
                + (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
    }

    /** Delivers one broadcast as the phone would, and runs what it sets going. */
    @SuppressWarnings("unchecked")
    public void broadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf((Application) context.getApplicationContext())
                .getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), started).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            ShadowLooper queue = shadowOf(looper);
            queue.idle();
            while (!queue.getNextScheduledTaskTime().isZero()) {
                queue.runToEndOfTasks();
            }
        }
    }

    private static void print(Context context, Uri uri, String title) {
        System.out.println("== " + title);
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        System.out.print(DatabaseUtils.dumpCursorToString(c));
        c.close();
    }
}

/*
 * Exercises the polling manager through its binder interface on a booted phone. A test binds the
 * service and registers an app with a poll action, optional categories, a first due time and an
 * interval. It then runs the phone until a receiver on that action hears the poll. Receivers add
 * to copy-on-write lists, because broadcasts can arrive while a wait condition is reading the
 * list. The tests also cover the codes returned for repeated or invalid registrations, that a
 * refused secret check logs nothing of the registered secret, and how roaming and the data-roaming
 * setting gate polling.
 */
package com.motorola.blur.service.blur.pollingmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class PollingManagerTest {

    @Test
    public void registeredAppIsPolledAtItsDueTime() throws Exception {
        Phone phone = new Phone();
        phone.boot();
        // A null binder means the bind action reached no service, and every later call would fail.
        IBinder binder = phone.bind("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC");
        assertNotNull(binder);
        IPollingManagerService pm = IPollingManagerService.Stub.asInterface(binder);
        final List<Intent> polls = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("com.test.POLL");
        // The poll broadcast carries this category, and an intent filter matches only if it lists
        // every category of the intent. Without addCategory the receiver would hear nothing.
        filter.addCategory("com.test.SYNC");
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                polls.add(intent);
            }
        }, filter);

        // The poll is due 1.5 s ahead, so it lands well inside the 5000 wait and long before the
        // 60000 interval could repeat it.
        long due = System.currentTimeMillis() + 1500;
        assertEquals(0, pm.registerApp("sync", "secret", "com.test.POLL", new String[] {"com.test.SYNC"},
                due, 60000, -1, -1, false));
        // Registering the same name again returns -1. A different name with a zero interval
        // returns -2.
        assertEquals(-1, pm.registerApp("sync", "secret", "com.test.POLL", null, due, 60000, -1, -1, false));
        assertEquals(-2, pm.registerApp("other", "secret", "com.test.POLL", null, due, 0, -1, -1, false));

        assertTrue(phone.runUntil(() -> !polls.isEmpty(), 5000));
        assertTrue(polls.get(0).hasCategory("com.test.SYNC"));
        // The poll hands back the registered secret as an extra.
        assertEquals("secret", polls.get(0).getStringExtra("com.motorola.blur.service.blur.pm.appsecret"));
    }

    @Test
    public void aWrongSecretIsRefusedWithoutLoggingTheRightOne() throws Exception {
        Phone phone = new Phone();
        phone.boot();
        // Raises the log level to DEBUG before the refused call, so the log scan below covers the
        // most verbose output. run(300) lets pending work settle before binding.
        BlurServiceMother.setConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName(), "DEBUG", true);
        phone.run(300);
        IPollingManagerService pm = IPollingManagerService.Stub.asInterface(
                phone.bind("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC"));
        long due = System.currentTimeMillis() + 60000;
        assertEquals(0, pm.registerApp("sync", "s3cret", "com.test.POLL", null, due, 60000, -1, -1, false));

        // modifyApp with a secret other than the registered one returns -5. Every captured log
        // line is then searched for the registered secret.
        assertEquals(-5, pm.modifyApp("sync", "guess", due, 60000, -1, -1, false));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("s3cret"));
        }
    }

    @Test
    public void turningDataRoamingOnWhileRoamingResumesPolling() throws Exception {
        Phone phone = new Phone();
        phone.boot();
        IPollingManagerService pm = IPollingManagerService.Stub.asInterface(
                phone.bind("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC"));
        final List<Intent> heard = new CopyOnWriteArrayList<>();
        for (String action : new String[] {"com.test.POLL", "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE"}) {
            phone.app.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, new IntentFilter(action));
        }
        assertEquals(0, pm.registerApp("sync", "secret", "com.test.POLL", null,
                System.currentTimeMillis() + 1500, 60000, -1, -1, false));
        ServiceState roaming = new ServiceState();
        roaming.setRoaming(true);
        // Roaming is set with DATA_ROAMING off. Over the next 3000 the only broadcast heard is the
        // roaming change, and the poll due at 1500 is held back.
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setServiceState(roaming);
        phone.run(3000);
        assertEquals(1, heard.size()); // roaming without data roaming: told, and not polled

        // Data roaming is the only thing changed here, so a poll within the next 3000 shows this
        // setting alone resumed polling. A roaming broadcast with the dataroaming extra true is
        // also expected.
        Settings.Secure.putInt(phone.app.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);

        assertTrue(phone.runUntil(() -> heard.stream().anyMatch(i -> i.getAction().equals("com.test.POLL")), 3000));
        assertTrue(heard.stream().anyMatch(i -> i.getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false)));
    }
}

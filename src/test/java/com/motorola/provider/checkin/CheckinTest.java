/*
 * Tests the checkin jobs on a simulated phone. Each test writes the device-management settings
 * into blur_services_config: the cloud URL override and, for provisioned phones, the device id and
 * session token issued by StandInCloud's registry. It then boots, waits until checkin holds its
 * settings, and starts checkins by the launch delay, explicit request ids, polling, notifications
 * or settings updates. Answers arrive as CHECKIN_RESPONSE broadcasts, gathered in responses and
 * matched to requests by request id. What reached the cloud is read per device id from
 * CheckinCollector, and what stayed on the phone from the CCECheckin provider. phone.pass moves
 * the clock so that timers fire without real waiting.
 */
package com.motorola.provider.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.DropBoxManager;
import android.provider.Settings;

import com.motorola.android.provider.MotorolaSettings;
import com.motorola.blur.service.blur.SharedSettingsReceiver;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.ccc.checkin.CheckinUtils;
import com.motorola.ccc.notification.NotificationsContent;
import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.motorola.data.gcs.protobuf.CommonProtocol;
import com.motorola.standin.CheckinCollector;
import com.motorola.standin.DeviceRegistry;
import com.motorola.standin.NotificationProvider;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEventLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The checkin jobs, run from their starts on a phone whose device-management app provisioned it
 * with the stand-in cloud. In the store's package, where CheckinHelper's logging is reachable.
 */
@RunWith(PhoneRunner.class)
public class CheckinTest {
    private static final String CHECKIN = "com.motorola.blur.service.blur.Actions.CHECKIN";
    private static final String RESPONSE = "com.motorola.blur.service.blur.Actions.CHECKIN_RESPONSE";

    private Phone phone;
    private ContentResolver resolver;
    /**
     * Every CHECKIN_RESPONSE since phone() registered its receiver, kept for the whole test so
     * that response(id) also finds answers that came before anyone waited for them.
     */
    private final List<Intent> responses = new ArrayList<Intent>();

    /** A phone whose device-management app holds these settings (credentials among them). */
    private void phone(String... settings) throws Exception {
        phone = new Phone();
        resolver = phone.app.getContentResolver();
        SharedPreferences.Editor dm = phone.app.getSharedPreferences("blur_services_config", 0).edit()
                .putString("blur.service.mmapi.url", StandInCloud.HOST)
                .putString("blur.service.mmapi.urlOverride", "true");
        // Settings come as key and value pairs: settings[i] is the key and settings[i + 1] its
        // value, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            dm.putString(settings[i], settings[i + 1]);
        }
        // commit() writes the settings at once, before boot or any receiver can read them.
        dm.commit();
        // The receiver is registered before boot, so no response from the launch checkin is
        // missed.
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter(RESPONSE));
    }

    /** ... and the device id and session token the cloud issued when that app provisioned it. */
    private DeviceRegistry.Device provisionedPhone(String... settings) throws Exception {
        // The nanoTime suffix gives each test its own serial and so its own device in the shared
        // registry, keeping each test's records apart.
        DeviceRegistry.Device device = StandInCloud.get().devices.issue("SERIAL-" + System.nanoTime());
        List<String> all = new ArrayList<String>(Arrays.asList("blur.service.mmapi.cred.deviceID", device.id,
                "blur.service.mmapi.cred.sessionToken", device.sessionToken));
        // The caller's settings are put after the credentials, so a caller repeating a credential
        // key would overwrite it.
        all.addAll(Arrays.asList(settings));
        phone(all.toArray(new String[0]));
        return device;
    }

    /** The ids of the checkin requests sent from now on. */
    private List<Integer> checkinRequests() {
        // Filled by a receiver of CHECKIN broadcasts with each request's id, in the order the
        // requests go out; only requests sent after this call are seen.
        final List<Integer> requests = new ArrayList<Integer>();
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(CheckinUtils.getRequestId(intent));
            }
        }, new IntentFilter(CHECKIN));
        return requests;
    }

    private SharedPreferences checkinConfig() {
        return phone.app.getSharedPreferences("checkin_config", 0);
    }

    /** Boots and waits until checkin has its settings and has handled them. */
    private void bootAndSettle() throws Exception {
        phone.boot();
        // The test fails here if checkin has not taken its settings within 20 seconds.
        assertTrue(phone.awaitCheckinSettings(20000));
    }

    /** The phone's receiver of checkin's settings requests. */
    private ShadowApplication.Wrapper settingsReceiver() {
        // Keeps the last registered SharedSettingsReceiver; the result is null if none is
        // registered.
        ShadowApplication.Wrapper settings = null;
        for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
            settings = w.broadcastReceiver instanceof SharedSettingsReceiver ? w : settings;
        }
        return settings;
    }

    private Intent awaitResponse(int id) {
        // Runs the phone for up to 30 seconds of waiting and fails with the id if no answer
        // carrying it came.
        assertTrue("no response to " + id, phone.runUntil(() -> response(id) != null, 30000));
        return response(id);
    }

    private Intent response(int id) {
        // Iterates over a copy, since the receiver may add responses while this loop runs; the
        // first response with the id wins, so later duplicates are never seen.
        for (Intent i : new ArrayList<Intent>(responses)) {
            if (CheckinUtils.getRequestId(i) == id) {
                return i;
            }
        }
        return null;
    }

    private List<String> storedTags() {
        List<String> tags = new ArrayList<String>();
        // Every stored event row, with tags in the order the provider returns them.
        Cursor c = resolver.query(CCECheckin.Events.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            tags.add(c.getString(c.getColumnIndex(CCECheckin.Events.TAG)));
        }
        c.close();
        return tags;
    }

    /**
     * The tags of every event the device sent: a run can take more than one upload, as events
     * logged at its start time (the clock stands still while the run works) go up in the next.
     */
    private static List<String> sent(DeviceRegistry.Device device) throws Exception {
        List<String> tags = new ArrayList<String>();
        // Gathers events from all the device's uploads, for the reason the comment above gives.
        for (CheckinCollector.Record r : CheckinCollector.get().records(device.id)) {
            for (CheckinProtocol.Event e : r.checkin.getEventsList()) {
                tags.add(e.getTag());
            }
        }
        return tags;
    }

    private String error(int id) {
        // Waits for the answer to the request id and gives its error's name, such as "ERROR_OK".
        return CheckinUtils.getError(awaitResponse(id)).toString();
    }

    private int unprocessed() {
        // Counts notification rows whose PROCESS_STATE is not 2; the notification test waits for
        // this to reach zero.
        Cursor c = resolver.query(NotificationsContent.CONTENT_URI, null, NotificationsContent.PROCESS_STATE + " != 2", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Every stat uses the tag "S", so successive inserts land on the same stat and net together,
     * as the last test shows.
     */
    private void addStat(int count, double sum) {
        ContentValues v = new ContentValues();
        v.put(CCECheckin.Stats.TAG, "S");
        v.put(CCECheckin.Stats.COUNT, count);
        v.put(CCECheckin.Stats.SUM, sum);
        resolver.insert(CCECheckin.Stats.CONTENT_URI, v);
    }

    @Test
    public void launchUploadsEventsStatsDropBoxAndKernelEventsInOneRecord() throws Exception {
        DeviceRegistry.Device device = provisionedPhone();
        DropBoxManager dropbox = (DropBoxManager) phone.app.getSystemService(Context.DROPBOX_SERVICE);
        long now = System.currentTimeMillis();
        // The DropBox entry is dated one second before now; the final assert expects the stored
        // DropBox mark to have reached at least that time.
        shadowOf(dropbox).addData("system_app_crash", now - 1000, "boom\n".getBytes());
        // An event log entry with tag 3000 and value 42, timestamped now in nanoseconds; the
        // upload is expected to carry it as tag "3000" with value "42".
        ShadowEventLog.addEvent(new ShadowEventLog.EventBuilder(3000, 42).setTimeNanos(now * 1000000).build());

        bootAndSettle(); // boot broadcasts CCE_LAUNCH_CHECKIN in this package
        CheckinHelper.singleton().logEvent(resolver, "PROC_TAG", "a process line");
        CheckinEventWrapper.log(resolver, "TEST_EVT", "Ping", "1.0", "k", "v");
        // Moving the clock 121 seconds lets the launch checkin, which is request id 0, go out.
        phone.pass(Duration.ofSeconds(121)); // the first checkin's delay

        assertEquals("ERROR_OK", error(0));
        CheckinCollector.Record r = CheckinCollector.get().records(device.id).get(0);
        assertEquals("a process line", r.values("PROC_TAG").get(0));
        // CheckinEventWrapper writes its values with an "[ID=name;ver=version;" prefix, which is
        // all that is checked here.
        assertTrue(r.values("TEST_EVT").get(0).startsWith("[ID=Ping;ver=1.0;"));
        assertEquals("boom\n", r.values("system_app_crash").get(0));
        assertEquals("42", r.values("3000").get(0));
        assertFalse(r.values("DEVICE_PROPERTIES").isEmpty());
        assertTrue(r.checkin.getStatsCount() > 0);
        assertEquals("handset_checkin", r.log.getLogType());
        List<String> left = storedTags();
        // Events that went up are deleted from the phone's store.
        assertFalse(left.contains("PROC_TAG") || left.contains("TEST_EVT"));
        // The DropBox mark in checkin_config is stored as a string of milliseconds; "0" stands in
        // when it is missing, and that would fail the assert.
        assertTrue(Long.parseLong(checkinConfig().getString("blur.service.checkin.dropbox.last", "0")) >= now - 1000);
    }

    @Test
    public void checkinOnRequestIsAnsweredWithItsId() throws Exception {
        DeviceRegistry.Device device = provisionedPhone();
        bootAndSettle();
        CheckinEventWrapper.log(resolver, "TEST_EVT", "Ping", "1.0");
        // The request id given here is the one the answer must carry.
        CheckinUtils.sendCheckin(phone.app, 42);
        assertEquals("ERROR_OK", error(42));
        // The event logged just before the request went up with it.
        assertTrue(sent(device).contains("TEST_EVT"));
    }

    @Test
    public void checkinBeforeSettingsOrWithoutCredentialsIsRefused() throws Exception {
        phone();
        ShadowApplication.Wrapper settings = settingsReceiver();
        // The wrapper is kept so the same receiver can be registered again later with its filter
        // and permission.
        phone.app.unregisterReceiver(settings.broadcastReceiver); // the settings do not come yet
        phone.boot();
        CheckinUtils.sendCheckin(phone.app, 1);
        // Checkin has no settings yet, so it refuses at once.
        assertEquals("ERROR_NO_SETTINGS", error(1));
        // The receiver is registered again before the clock moves, so the broadcast below reaches
        // it.
        phone.app.registerReceiver(settings.broadcastReceiver, settings.intentFilter, settings.broadcastPermission, null);
        phone.pass(Duration.ofSeconds(11)); // the unanswered request times out
        phone.send(new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED"));
        // The presence of the privacy bitfield key in checkin_config is taken as the sign that the
        // settings were handled.
        assertTrue(phone.runUntil(() -> checkinConfig().contains("blur.service.checkin.privacy.configured.bitfield"), 20000));
        CheckinUtils.sendCheckin(phone.app, 2);
        // phone() was given no device id or session token, so even with settings the checkin is
        // refused for credentials.
        assertEquals("ERROR_CREDS", error(2));
    }

    @Test
    public void checkinWhileOneRunsOrRefusedByTheCloudKeepsTheEvents() throws Exception {
        DeviceRegistry.Device device = provisionedPhone();
        bootAndSettle();
        CheckinEventWrapper.log(resolver, "TEST_EVT", "Ping", "1.0");
        // Only the next checkin POST, for any device id, is answered with HTTP 500.
        phone.cloud.failNext("POST", "/v1/cs/checkin\\.pb/.*", 500, "{}");
        CheckinUtils.sendCheckin(phone.app, 1);
        // The second request comes while the first is still running, so it is answered
        // ERROR_ALREADY rather than queued.
        CheckinUtils.sendCheckin(phone.app, 2);
        assertEquals("ERROR_FAIL", error(1));
        assertEquals("ERROR_ALREADY", error(2));
        // Neither the failed nor the refused checkin removed the event, and nothing reached the
        // collector.
        assertTrue(storedTags().contains("TEST_EVT"));
        assertTrue(CheckinCollector.get().records(device.id).isEmpty());
    }

    @Test
    public void pollingManagerRunsThePeriodicCheckin() throws Exception {
        provisionedPhone();
        bootAndSettle();
        final List<Integer> requests = checkinRequests();
        long start = System.currentTimeMillis();
        // The clock moves 61 minutes, past the hourly period of a development device.
        phone.pass(Duration.ofMinutes(61)); // development devices check in hourly
        // the polling intent's checkin, and the first one after boot, due in that hour too
        assertTrue(phone.runUntil(() -> requests.contains(0) && requests.size() >= 2, 10000));
        // Every request is answered before the last checkin time is read, so the value read is
        // settled.
        for (int id : requests) {
            awaitResponse(id);
        }
        long last = Long.parseLong(checkinConfig().getString("com.motorola.blur.service.blur.checkin.last_checkin_time", "0"));
        assertTrue(last > start); // stored when the polling intent came
    }

    @Test
    public void newNotificationFastTracksACheckinAndMarksItProcessed() throws Exception {
        DeviceRegistry.Device device = provisionedPhone();
        NotificationProvider.install();
        // Two notifications are stored before boot; each insert uses empty values.
        for (int i = 0; i < 2; i++) {
            resolver.insert(NotificationsContent.CONTENT_URI, new ContentValues());
        }
        bootAndSettle();
        phone.send(new Intent("com.motorola.notification.NEW_NOTIFICATION"));
        assertEquals("ERROR_OK", error(2)); // the newest one's, once the instrumentation app kept quiet
        // Every notification row must be processed within five seconds.
        assertTrue(phone.runUntil(() -> unprocessed() == 0, 5000));
        assertEquals(CommonProtocol.CheckinType.FAST_TRACKED, CheckinCollector.get().records(device.id).get(0).log.getCheckinType());
    }

    @Test
    public void privacyToggleChangesTheEventsThatGoUp() throws Exception {
        // UPDATE_EVT is listed under both privacy settings and USAGE_EVT only under
        // help_improve_products, so turning that one off should leave UPDATE_EVT allowed and
        // USAGE_EVT not.
        DeviceRegistry.Device device = provisionedPhone("blur.service.checkin.device_type", "PRODUCTION",
                "blur.service.checkin.privacy.privacy_ota_update.event_tags", "UPDATE_EVT",
                "blur.service.checkin.privacy.privacy_help_improve_products.event_tags", "UPDATE_EVT,USAGE_EVT");
        MotorolaSettings.putInt(resolver, "privacy_ota_update", 1);
        MotorolaSettings.putInt(resolver, "privacy_help_improve_products", 1);
        final List<String> changes = new ArrayList<String>();
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA"));
            }
        }, new IntentFilter("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE"));
        bootAndSettle();

        // With help_improve_products off, only privacy_ota_update stays on.
        MotorolaSettings.putInt(resolver, "privacy_help_improve_products", 0);
        assertTrue(phone.runUntil(() -> changes.contains("1"), 5000)); // privacy_ota_update's bit alone
        CheckinEventWrapper.log(resolver, "USAGE_EVT", "Use", "1.0");
        CheckinEventWrapper.log(resolver, "UPDATE_EVT", "Update", "1.0");
        CheckinUtils.sendCheckin(phone.app, 5);
        assertEquals("ERROR_OK", error(5));
        List<String> sent = sent(device);
        assertTrue(sent.contains("UPDATE_EVT"));
        // USAGE_EVT was allowed only by the setting just turned off, so it did not go up.
        assertFalse(sent.contains("USAGE_EVT"));
    }

    @Test
    public void settingsUpdateBringsANewDropBoxBlacklistAndLogcatList() throws Exception {
        DeviceRegistry.Device device = provisionedPhone("blur.service.checkin.dropbox.logcat", "system_app_crash,data_app_crash");
        bootAndSettle();
        // Boot already applied the logcat list given at provisioning to the Secure settings.
        assertEquals(1024, Settings.Secure.getInt(resolver, "logcat_for_data_app_crash", -1));
        DropBoxManager dropbox = (DropBoxManager) phone.app.getSystemService(Context.DROPBOX_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(dropbox).addData("data_app_crash", now - 2000, "crash".getBytes());
        // Two DropBox entries, one of the type about to be blacklisted and one that is not.
        shadowOf(dropbox).addData("system_app_anr", now - 1000, "anr".getBytes());
        phone.app.getSharedPreferences("blur_services_config", 0).edit()
                .putString("blur.service.checkin.dropbox.blacklist", "data_app_crash")
                .putString("blur.service.checkin.dropbox.logcat", "system_app_crash").commit();
        // The new blacklist and logcat list take effect only after this broadcast.
        phone.send(new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED"));
        assertEquals("ERROR_OK", error(0)); // a changed configuration checks in at once
        List<String> sent = sent(device);
        assertTrue(sent.contains("system_app_anr"));
        // The blacklisted type was not uploaded, while the other type was.
        assertFalse(sent.contains("data_app_crash"));
        // data_app_crash left the logcat list, so its setting went to 0, and the newly listed
        // system_app_crash has its setting at 1024.
        assertEquals(0, Settings.Secure.getInt(resolver, "logcat_for_data_app_crash", -1));
        assertEquals(1024, Settings.Secure.getInt(resolver, "logcat_for_system_app_crash", -1));
    }

    @Test
    public void aCheckinForcedAtBootGoesUpFastTrackedAfterTheFirstDelay() throws Exception {
        // "blur.service.checkin.force" set to "1" makes the launch checkin go fast-tracked.
        DeviceRegistry.Device device = provisionedPhone("blur.service.checkin.force", "1");
        bootAndSettle();
        CheckinEventWrapper.log(resolver, "TEST_EVT", "Ping", "1.0");
        phone.pass(Duration.ofSeconds(121));
        assertEquals("ERROR_OK", error(0));
        assertEquals(CommonProtocol.CheckinType.FAST_TRACKED, CheckinCollector.get().records(device.id).get(0).log.getCheckinType());
    }

    @Test
    public void restartedCheckinWaitsOnlyTheRestOfItsInterval() throws Exception {
        phone();
        phone.app.unregisterReceiver(settingsReceiver().broadcastReceiver); // no settings: no new interval comes
        // The last checkin is stored two hours back, so four hours of the interval remain: 240
        // minutes.
        checkinConfig().edit().putString("com.motorola.blur.service.blur.checkin.last_checkin_time",
                Long.toString(System.currentTimeMillis() - Duration.ofHours(2).toMillis())).commit();
        final List<Integer> requests = checkinRequests();
        phone.boot();
        phone.pass(Duration.ofMinutes(150)); // of the six hours, two had gone
        // Lets work due at that moment run, so the empty check below is not passed early.
        phone.run(1000);
        // After 150 of the 240 minutes, no checkin has gone yet.
        assertTrue(requests.isEmpty());
        // 150 + 100 = 250 minutes passes the 240 left, so the checkin must now go.
        phone.pass(Duration.ofMinutes(100));
        assertTrue(phone.runUntil(() -> !requests.isEmpty(), 10000));
    }

    @Test
    public void checkinAnsweredWithoutAnErrorFieldFails() throws Exception {
        DeviceRegistry.Device device = provisionedPhone();
        bootAndSettle();
        // The route handler blocks on this latch for up to 30 seconds, so the real HTTP answer
        // does not arrive before the broadcast below.
        final CountDownLatch held = new CountDownLatch(1); // the cloud holds its answer meanwhile
        phone.cloud.route("POST", "/v1/cs/checkin\\.pb/" + device.id, req -> {
            held.await(30, TimeUnit.SECONDS);
            return StandInCloud.Response.json(503, "{}");
        });
        CheckinEventWrapper.log(resolver, "TEST_EVT", "Ping", "1.0");
        CheckinUtils.sendCheckin(phone.app, 7);
        // Waiting until the POST reached the cloud means the checkin is in flight when the
        // response broadcast is sent.
        assertTrue(phone.runUntil(() -> phone.cloud.last("/v1/cs/checkin.pb/" + device.id) != null, 20000));
        // A response with statusCode 200 but no error field, sent as the checkin service's answer,
        // must be judged a failure.
        phone.app.sendBroadcast(new Intent("com.motorola.ccc.checkin.CHECKIN_SERVICE_WS_RESPONSE_ACTION")
                .putExtra("wsResponse", "{\"response\":{\"statusCode\":200}}"));
        assertEquals("ERROR_FAIL", error(7));
        // Releases the held handler so it returns its 503; if the assert above fails, this is
        // skipped and the handler waits out its 30 seconds.
        held.countDown();
    }

    @Test
    public void storeLetsListedTagsAndNamesThroughAndNetsStatsOut() throws Exception {
        // No phone here: the provider is used directly through the Robolectric application's
        // resolver.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues list = new ContentValues();
        list.put(CCECheckin.Properties.NAME, "EVENT_TAGS");
        // "A" lets every name of tag A in, "B:x" lets only name x of B in, and "C:-y" keeps every
        // name of C but y.
        list.put(CCECheckin.Properties.VALUE, "A,B:x,C:-y");
        resolver.insert(CCECheckin.Properties.CONTENT_URI, list);
        // Traced through that list: A:q is kept, B:x is kept, B:z is dropped, C:y is dropped, C:w
        // is kept, and D:q is dropped because D is not listed.
        for (String event : new String[] { "A:q", "B:x", "B:z", "C:y", "C:w", "D:q" }) {
            String[] tagAndName = event.split(":");
            CheckinEventWrapper.log(resolver, tagAndName[0], tagAndName[1], "1");
        }
        CheckinHelper.singleton().logEvent(resolver, "D", "no process tags listed: every one goes in");
        // One row each for A, B and C from the list, plus the process line for D.
        assertEquals(Arrays.asList("A", "B", "C", "D"), storedTags());
        List<String> names = new ArrayList<String>();
        Cursor c = resolver.query(CCECheckin.Events.CONTENT_URI, new String[] { "value" }, "tag IN (?, ?)", new String[] { "B", "C" }, null);
        while (c.moveToNext()) {
            // The first five characters of each value, "[ID=" plus the name, show which names were
            // kept.
            names.add(c.getString(0).substring(0, 5));
        }
        c.close();
        assertEquals(Arrays.asList("[ID=x", "[ID=w"), names);

        addStat(5, 200);
        addStat(2, 30);
        // 5 + 2 - 5 = 2 and 200 + 30 - 200 = 30, so one row remains with count 2.
        addStat(-5, -200);
        c = resolver.query(CCECheckin.Stats.CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(c.getColumnIndex(CCECheckin.Stats.COUNT)));
        c.close();
        // 2 - 2 = 0, and a stat that nets to a count of zero is removed rather than kept at zero.
        addStat(-2, -30);
        c = resolver.query(CCECheckin.Stats.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

}

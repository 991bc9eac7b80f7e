/*
 * Checks the shared-settings exchange, in which an app asks for settings by name and by regular
 * expression and gets a map back or an error code. A booted phone with checkin turned off answers
 * for the app named Checkin. Replies are collected by a receiver registered for the response
 * action. The answer depends on whether a device id is set, on which settings may be shared, and
 * on whether the pattern compiles.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class SharedSettingsTest {
    private Phone phone;
    private final List<Intent> answers = new CopyOnWriteArrayList<>();

    @Before
    public void bootedPhone() throws Exception {
        phone = new Phone();
        // checkin off: it would take the answers too, and empty their settings map
        phone.app.getSharedPreferences("blur_services_config", 0).edit()
                .putString(Configuration.MOTHER_CHECKIN_ENABLED.dbName(), "0").commit();
        phone.boot();
        // The category is the app name that ask() sends.
        IntentFilter filter = new IntentFilter("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
        filter.addCategory("Checkin");
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /**
     * Asks for two settings by name and for every setting whose name matches the privacy pattern,
     * then waits up to 3 s and returns the first answer.
     */
    private Intent ask() {
        phone.send(new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS")
                .putExtra("com.motorola.cce.sharedsettings.appName", "Checkin")
                .putExtra("com.motorola.cce.sharedsettings.settingsList", new ArrayList<>(Arrays.asList(
                        Configuration.CHECKIN_INTERVAL.dbName(), Configuration.MMAPI_SESSION_TOKEN.dbName())))
                .putExtra("com.motorola.cce.sharedsettings.settingsPattern", "^blur.service.checkin.privacy.*$"));
        assertTrue(phone.runUntil(() -> !answers.isEmpty(), 3000));
        return answers.get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsAreSentToTheAskingApp() {
        // A device id is what makes the phone count as provisioned; without it the next test gets
        // no values.
        BlurServiceMother.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), "dev-1", false);
        BlurServiceMother.setConfigValue(Configuration.CHECKIN_PRIV_EVENT_TAGS_DISABLED.dbName(), "GPS", false);
        BlurServiceMother.setConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName(), "secret-token", false);

        Intent answer = ask();

        assertEquals("com.motorola.cce.sharedsettings.errorOk", answer.getStringExtra("com.motorola.cce.sharedsettings.error"));
        Map<String, String> values = (Map<String, String>) answer.getSerializableExtra("com.motorola.cce.sharedsettings.settingsValues");
        // The interval was never set, so its default of 360 comes back.
        assertEquals("360", values.get(Configuration.CHECKIN_INTERVAL.dbName()));
        // This setting was not named in the list, so it can only have come through the pattern.
        assertEquals("GPS", values.get(Configuration.CHECKIN_PRIV_EVENT_TAGS_DISABLED.dbName()));
        // Named in the list but still withheld from the map.
        assertFalse("the service's own settings are not shared", values.containsKey(Configuration.MMAPI_SESSION_TOKEN.dbName()));
    }

    @Test
    public void withoutADeviceIdTheAnswerIsNotProvisioned() {
        Intent answer = ask();

        assertEquals("com.motorola.cce.sharedsettings.errorDeviceNotProvisioned",
                answer.getStringExtra("com.motorola.cce.sharedsettings.error"));
        // When the phone is not provisioned, the answer carries no map at all, not an empty one.
        assertNull(answer.getSerializableExtra("com.motorola.cce.sharedsettings.settingsValues"));
    }

    @Test
    public void aPatternThatIsNoRegularExpressionIsRefused() {
        phone.send(new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS")
                .putExtra("com.motorola.cce.sharedsettings.appName", "Checkin")
                .putExtra("com.motorola.cce.sharedsettings.defaultsOk", true)
                .putExtra("com.motorola.cce.sharedsettings.settingsPattern", "blur.service.checkin.(privacy"));

        assertTrue(phone.runUntil(() -> !answers.isEmpty(), 3000));
        assertEquals("com.motorola.cce.sharedsettings.errorInvalidParam",
                answers.get(0).getStringExtra("com.motorola.cce.sharedsettings.error"));
    }
}

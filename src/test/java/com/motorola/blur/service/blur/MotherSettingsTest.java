/*
 * Drives BlurServiceMother's settings on a freshly booted phone. A value set with update on must
 * broadcast the config-updated action. A reset intent must put defaults back and clear values that
 * have none. A device-info request must be answered with JSON and its extra echoed back. A privacy
 * selection must be stored as given. Broadcasts are collected in heard, and the tests step the
 * phone's loopers with run or runUntil.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class MotherSettingsTest {
    private Phone phone;
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    /**
     * Each test gets its own phone, so settings changed in one test do not carry over to the next.
     */
    @Before
    public void bootedPhone() throws Exception {
        phone = new Phone();
        phone.boot();
    }

    private void listen(String action) {
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
    }

    @Test
    public void settingAValueWithUpdateBroadcastsTheConfigUpdate() {
        listen(BlurServiceMother.CCE_CONFIG_UPDATED_ACTION);

        // The true argument is what asks for the update broadcast awaited below.
        BlurServiceMother.setConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName(), "DEBUG", true);

        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 2000));
        assertEquals("DEBUG", BlurServiceMother.getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));
    }

    @Test
    public void resetDbPutsTheDefaultsBack() {
        // Set without an update broadcast; only the reset intent should change them back.
        BlurServiceMother.setConfigValue(Configuration.CHECKIN_INTERVAL.dbName(), "5", false);
        BlurServiceMother.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), "dev-1", false);

        phone.send(new Intent("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB"));
        // Running the phone for 300 ms lets the reset intent be handled before the settings are
        // read.
        phone.run(300);

        assertEquals("360", BlurServiceMother.getConfigValue(Configuration.CHECKIN_INTERVAL.dbName()));
        // A setting with no default is gone after the reset, not left at its old value.
        assertEquals(null, BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()));
    }

    @Test
    public void deviceInfoRequestIsAnsweredWithItsJson() throws Exception {
        listen("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");

        phone.send(new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO")
                .putExtra("com.motorola.cce.Actions.KEY_EXTRA", "ticket-7"));

        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 2000));
        JSONObject info = new JSONObject(heard.get(0).getStringExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO"));
        // Only the presence of these keys is checked, since their values depend on the phone.
        assertTrue(info.has("hwType") && info.has("region") && info.has("carrier"));
        assertEquals("ticket-7", heard.get(0).getStringExtra("com.motorola.cce.Actions.KEY_EXTRA"));
    }

    @Test
    public void privacySelectionIsStored() {
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE")
                .putExtra("com.motorola.cce.Actions.KEY_EXTRA", "5"));
        phone.run(300);

        assertEquals("5", BlurServiceMother.getConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName()));
    }
}

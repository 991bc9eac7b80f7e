/*
 * Drives personalization on a booted, provisioned phone. A provisioning-response broadcast starts
 * the flow. Each test waits until both the receiver and the service components are disabled and
 * the installed personalization app has received an intent. It then checks the delivered intent,
 * the acknowledgement recorded by the content service, and the integer state kept in the "p13n"
 * shared preferences. The setup creates the bootstrap with a known secret, so a test installs the
 * app with a matching or differing secret to take the success or failure path.
 */
package com.motorola.blur.service.blur.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.standin.DeviceRegistry;
import com.motorola.standin.DigitalPersonalizationApp;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.UserContentService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class PersonalizationTest {
    private Phone phone;
    private DeviceRegistry.Device device;
    private UserContentService.Bootstrap bootstrap;

    @Before
    public void provisionedPhone() throws Exception {
        phone = new Phone();
        phone.boot();
        device = phone.provision();
        // The bootstrap is made before any test installs the app, since install needs its id. Its
        // info carries wallpaper "blue", which the success test reads back out of the delivered
        // payload.
        bootstrap = UserContentService.get().makeBootstrap("s3cret", new JSONObject().put("wallpaper", "blue"));
    }

    private void provisioned() {
        // Simulates the provisioning response with the ERROR_OK extra. Tests send it only after
        // installing the app, so the flow can find the app.
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")
                .putExtra("com.motorola.blur.service.blur.deviceprovisioning.error", "ERROR_OK"));
    }

    private int state() {
        // Falls back to 0 when the key was never written, so an untouched flow reads 0, the value
        // the services-started test labels INIT.
        return phone.app.getSharedPreferences("p13n", 0).getInt("state", 0);
    }

    private boolean disabled() {
        PackageManager pm = phone.app.getPackageManager();
        // True only when both components are disabled. The tests take this as the end of the flow,
        // whichever way it ended.
        return pm.getComponentEnabledSetting(new ComponentName(phone.app, PersonalizationReceiver.class))
                        == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && pm.getComponentEnabledSetting(new ComponentName(phone.app, PersonalizationService.class))
                        == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    @Test
    public void provisioningDeliversTheBootstrapInfoAndAcknowledgesIt() throws Exception {
        DigitalPersonalizationApp dp = DigitalPersonalizationApp.install(phone.app, bootstrap.id, "s3cret");

        provisioned();
        // Both conditions are waited on, so the state and the delivery are read only after the
        // flow ends and the intent arrives. 15000 is the runUntil limit.
        assertTrue(phone.runUntil(() -> disabled() && !dp.received.isEmpty(), 15000));

        assertEquals(1, dp.received.size());
        Intent info = dp.received.get(0);
        assertEquals(200, info.getIntExtra("statusCode", 0));
        assertEquals("blue", new JSONObject(info.getStringExtra("payload")).getJSONObject("info").getString("wallpaper"));
        // The acknowledgement is recorded under the provisioned device's id.
        assertEquals(device.id, bootstrap.ackedBy.get(0));
        assertEquals("ACK_RECEIVED", 4, state());
    }

    @Test
    public void aWrongSecretEndsInTheFailureState() throws Exception {
        DigitalPersonalizationApp dp = DigitalPersonalizationApp.install(phone.app, bootstrap.id, "guess");

        provisioned();
        assertTrue(phone.runUntil(() -> disabled() && !dp.received.isEmpty(), 15000));

        // A secret mismatch still delivers a payload carrying the error. No ack request for this
        // bootstrap ever reaches the cloud, and none is recorded.
        assertEquals("ERROR_WRONG_SECRET", -3, state());
        assertEquals("BS_WRONG_SECRET", new JSONObject(dp.received.get(0).getStringExtra("payload")).getString("error"));
        assertTrue(bootstrap.ackedBy.isEmpty());
        assertTrue(phone.cloud.requests().stream().noneMatch(r -> r.path.contains("/ack.json/") && r.path.endsWith(bootstrap.id)));
    }

    @Test
    public void withoutThePersonalizationAppTheServicesStartTurnsItOff() {
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.SERVICES_STARTED"));

        assertTrue(phone.runUntil(() -> disabled(), 5000));
        assertEquals("INIT", 0, state());
    }
}

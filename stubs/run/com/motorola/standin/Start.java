/*
 * The start: boots the app on the stand-in phone, against the stand-in cloud, lets it run for a
 * while (-Dphone.seconds, 30 by default) and prints the app's log, at debug level. In the checkin
 * package the device is provisioned already, and the first checkin goes up.
 */
package com.motorola.standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(PhoneRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Phone phone = new Phone();
        // a tester's phone logs at debug level
        phone.app.getSharedPreferences("blur_services_config", 0).edit()
                .putString("blur.service.checkin.log_level", "DEBUG").commit();
        // the personalization app holds a bootstrap its user made on the web
        UserContentService.Bootstrap bootstrap = UserContentService.get().makeBootstrap("start-secret",
                new org.json.JSONObject().put("wallpaper", "default"));
        DigitalPersonalizationApp.install(phone.app, bootstrap.id, "start-secret");
        boolean checkin = !DeviceManagementRunner.PACKAGE.equals(phone.app.getPackageName());
        if (checkin) {
            // here the device-management app provisioned the device: its settings hold the cloud
            // and the device id and session token the cloud issued, which checkin uploads with
            DeviceRegistry.Device device = phone.cloud.devices.issue("START-1");
            phone.app.getSharedPreferences("blur_services_config", 0).edit()
                    .putString("blur.service.mmapi.url", StandInCloud.HOST)
                    .putString("blur.service.mmapi.urlOverride", "true")
                    .putString("blur.service.mmapi.cred.deviceID", device.id)
                    .putString("blur.service.mmapi.cred.sessionToken", device.sessionToken).commit();
        }
        phone.boot();
        // the setup wizard asks for the device to be provisioned (only the device-management
        // package does it)
        phone.send(new android.content.Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
        if (checkin) {
            // the first checkin is due 2 minutes after checkin has handled its settings, which may
            // come after boot on a busy machine
            phone.awaitCheckinSettings(20000);
            phone.pass(java.time.Duration.ofMinutes(2));
        }
        phone.run(Long.getLong("phone.seconds", 30) * 1000);
    }
}

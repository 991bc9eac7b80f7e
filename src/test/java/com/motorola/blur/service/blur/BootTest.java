/*
 * Boots a fresh phone and checks the settings its first start writes to blur_services_config, that
 * the service is running, and that checkin is launched by broadcast. A second test shows that a
 * cloud override file on external storage that sets only the service URL is not applied.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;

import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(PhoneRunner.class)
public class BootTest {

    @Test
    public void bootStartsTheServiceAndLaunchesCheckin() throws Exception {
        Phone phone = new Phone();
        final List<Intent> launches = new ArrayList<>();
        // Registered before boot, so launch broadcasts sent during boot are caught.
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                launches.add(intent);
            }
        }, new IntentFilter("com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN"));

        phone.boot();

        SharedPreferences prefs = phone.app.getSharedPreferences("blur_services_config", 0);
        assertEquals("NONMOTO", prefs.getString(Configuration.DEVICE_TYPE.dbName(), null));
        assertNotNull(phone.service(BlurServiceMother.class));
        // By default the service points at the local cloud host.
        assertEquals(StandInCloud.HOST, prefs.getString(Configuration.MMAPI_URL.dbName(), null));
        assertEquals("INFO", prefs.getString(Configuration.CHECKIN_LOG_LEVEL.dbName(), null));
        // Boot may launch checkin more than once, so only at least one launch is required.
        assertTrue(launches.size() >= 1);
    }

    @Test
    public void anOverrideNamingOnlyPartOfAValidCloudIsIgnored() throws Exception {
        Phone phone = new Phone();
        // The file is written before boot, so the override is read at start-up; it names a URL
        // alone, and the assertion below shows that is not taken up.
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "cloud_override.prop"))) {
            w.write("blur.service.mmapi.url=localhost\n");
        }

        phone.boot();

        SharedPreferences prefs = phone.app.getSharedPreferences("blur_services_config", 0);
        assertNotEquals("localhost", prefs.getString(Configuration.MMAPI_URL.dbName(), null));
    }
}

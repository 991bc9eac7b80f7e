/*
 * Boots a phone whose package is the default checkin package, with single-parent mode on and
 * checkin logging at DEBUG. Both settings are committed to "blur_services_config" before boot, so
 * boot already sees them. After the phone runs, the test checks that no /v1/gdi/ request reached
 * the cloud and that the provisioning service logged its refusal.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/** The default package (com.motorola.ccc.checkin) does not provision or log in. */
@RunWith(PhoneRunner.class)
public class CheckinPackageProvisioningTest {

    @Test
    public void singleParentBootSendsNoProvisioningRequestAndLogsWhy() throws Exception {
        Phone phone = new Phone();
        phone.app.getSharedPreferences("blur_services_config", 0).edit()
                .putString(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "1")
                .putString(Configuration.CHECKIN_LOG_LEVEL.dbName(), "DEBUG").commit();
        // Drops requests recorded before this boot, so that the path check sees only this boot's
        // traffic.
        phone.cloud.clearRequests();

        phone.boot();
        phone.run(1000);

        assertEquals("com.motorola.ccc.checkin", phone.app.getPackageName());
        for (StandInCloud.Request r : phone.cloud.requests()) {
            assertFalse(r.path, r.path.startsWith("/v1/gdi/"));
        }
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MMApiProvisionService.LOG_TAG)) {
            // Is true once any log item under the tag matches the message exactly.
            logged |= item.msg.equals("Not DM app. so login/provision not allowed.");
        }
        assertTrue(logged);
    }
}

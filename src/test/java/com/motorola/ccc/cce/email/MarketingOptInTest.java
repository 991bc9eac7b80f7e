/*
 * Tests the marketing opt-in flow on a simulated phone that has booted, been provisioned and has
 * user-7 signed in. Each test sends the broadcast that starts the work: a provisioning response, a
 * connectivity change or a submit action. It then runs the phone until a condition holds or the
 * time limit runs out. UserContentService holds the per-country defaults and per-user opt-ins,
 * while phone.cloud records every request, so tests can count the GETs and POSTs to
 * /v1/gui/marketingoptin.json. A disabled getter receiver is read as the country-default fetch
 * having ended, whether it stored a value or not.
 */
package com.motorola.ccc.cce.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.UserContentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class MarketingOptInTest {
    private Phone phone;
    private UserContentService cloud;
    /**
     * Filled by the receiver in the first test and polled by the runUntil condition; a
     * copy-on-write list keeps those reads free of ConcurrentModificationException if the two
     * overlap.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    /** A provisioned phone of a US build, with a user signed in. */
    @Before
    public void provisionedPhone() throws Exception {
        phone = new Phone();
        phone.boot();
        phone.provision();
        phone.signIn("user-7", "user-token-7");
        cloud = UserContentService.get();
    }

    /**
     * Imitates the device-provisioning service answering ERROR_OK; in these tests this broadcast
     * is what starts the fetch of the country's opt-in default.
     */
    private void provisioned() {
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")
                .putExtra("com.motorola.blur.service.blur.deviceprovisioning.error", "ERROR_OK"));
    }

    /**
     * Reads the receiver's enabled state from PackageManager; the tests wait on DISABLED as the
     * sign that the getter is done.
     */
    private boolean getterDisabled() {
        return phone.app.getPackageManager().getComponentEnabledSetting(new ComponentName(phone.app,
                MarketingOptInGetterReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Counts recorded requests by method and exact path; a null country matches every request,
     * which is how the POST counts ignore countrycode, while sent("GET", "FR") counts only GETs
     * whose countrycode query is FR.
     */
    private long sent(String method, String country) {
        return phone.cloud.requests().stream().filter(r -> r.method.equals(method) && r.path.equals("/v1/gui/marketingoptin.json")
                && (country == null || country.equals(r.query.get("countrycode")))).count();
    }

    @Test
    public void provisioningFetchesTheCountryDefaultOnce() throws Exception {
        // The phone's default build is a US one, so the US default is the one the fetch should
        // meet.
        cloud.putCountryOptIn("US", true);
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED"));

        provisioned();
        // CCE_SETTINGS_UPDATED is taken as the sign that the default was stored; the checks below
        // run only after it.
        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 10000));

        assertEquals("true", BlurServiceMother.getConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName()));
        assertEquals("US", phone.cloud.last("/v1/gui/marketingoptin.json").query.get("countrycode"));
        // After a successful fetch the getter has also switched itself off, so it does not ask
        // again.
        assertTrue(getterDisabled());
    }

    @Test
    public void withoutNetworkTheGetterWaitsForConnectivity() throws Exception {
        cloud.putCountryOptIn("DE", false);
        // The build version string is replaced so that the country sent is DE, the code the GET
        // count below filters on.
        ShadowSystemProperties.override("ro.build.version.full", "Blur_Version.1.0.8.MB200.Telekom.de.DE");
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored once the phone has been
        // offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, so the phone behaves as if offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        provisioned();
        phone.run(1000);
        // One second offline with no GET for DE shows the getter did not try without a network.
        assertEquals(0, sent("GET", "DE"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, this broadcast with the extra set to true is what lets the
        // waiting getter run.
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true));
        assertTrue(phone.runUntil(() -> getterDisabled(), 10000));
        assertEquals("false", BlurServiceMother.getConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName()));
    }

    @Test
    public void aDefaultTheCloudLacksIsAskedForSixTimesThenGivenUp() throws Exception {
        // No default is put for FR, so every GET for FR finds nothing in the cloud.
        ShadowSystemProperties.override("ro.build.version.full", "Blur_Version.1.0.8.MB200.Orange.fr.FR");

        provisioned();
        // A 15-second limit here, against 10 elsewhere, leaves room for all the attempts to run
        // before the getter disables itself.
        assertTrue(phone.runUntil(() -> getterDisabled(), 15000));

        // Exactly six GETs: the getter gives up after six unanswered attempts rather than asking
        // forever.
        assertEquals(6, sent("GET", "FR"));
        // Nothing was stored, so the configured default stays empty or null, which
        // TextUtils.isEmpty both accept.
        assertTrue(TextUtils.isEmpty(BlurServiceMother.getConfigValue(Configuration.EMAIL_MARKETING_OPTIN_DEFAULT.dbName())));
    }

    @Test
    public void aSubmittedOptInIsKeptByTheCloud() throws Exception {
        phone.send(new Intent("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE").putExtra("optin", false));

        // Boolean.FALSE.equals also copes with a null, which the cloud gives until it holds a
        // value for user-7.
        assertTrue(phone.runUntil(() -> Boolean.FALSE.equals(cloud.userOptIn("user-7")), 10000));
    }

    @Test
    public void aSubmissionTheCloudRefusesIsSentAgain() throws Exception {
        // POSTs already recorded before this test's submission are counted first, so the check
        // below sees only the ones this submission causes.
        long before = sent("POST", null);
        // The path is a regular expression, hence the escaped dot; the refusal comes with HTTP 200
        // and an error body, so the app must treat the body's error as a failure.
        phone.cloud.failNext("POST", "/v1/gui/marketingoptin\\.json", 200, "{\"error\":\"TRY_LATER\"}");

        phone.send(new Intent("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE").putExtra("optin", true));

        assertTrue(phone.runUntil(() -> Boolean.TRUE.equals(cloud.userOptIn("user-7")), 10000));
        // Two POSTs: the refused one and the retry that the cloud accepted.
        assertEquals(before + 2, sent("POST", null));
    }
}

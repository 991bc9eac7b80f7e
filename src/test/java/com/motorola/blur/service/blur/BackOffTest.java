/*
 * Checks how the service handles rate limits and failed connections on a booted, provisioned
 * phone. A 403 RATE_LIMITED reply blocks later requests to the same URL, which are answered
 * locally with status 0 and do not reach the cloud. A nonce block stored before boot must still
 * start a login once it has passed, even if its timer has not fired. A reported connection failure
 * must be followed by a try-now broadcast naming the app. Broadcasts the test waits for are
 * collected in one list that ask() and the tests read.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;
import com.motorola.blur.service.blur.deviceprovisioning.Nonce;
import com.motorola.blur.service.blur.ws.MMApiBlockService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class BackOffTest {
    /**
     * A GET on v1/test/quota, answered as JSON, sent securely and with OAuth.
     */
    private static final String REQUEST = "{\"request\":{\"httpMethod\":\"GET\",\"baseUrl\":\"v1/test/quota\","
            + "\"requestFormat\":\"json\",\"isSecure\":true,\"useOAuth\":true}}";

    private Phone phone;
    /**
     * Fixed when the test object is made; the block stored before boot ends 8 s later.
     */
    private final long nonceUnblocked = System.currentTimeMillis() + 8000;
    /**
     * Receivers add to this list while the test thread reads it, and the copy-on-write list lets
     * both happen without locking.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    @Before
    public void provisionedPhone() throws Exception {
        phone = new Phone();
        // Written before boot so the service reads these back-off times when it starts.
        phone.app.getSharedPreferences("blur_services_config", 0).edit()
                .putString(Configuration.MMAPI_BACKOFF_TIMES.dbName(), "300,600").commit();
        // before this boot the cloud blocked logins' nonces until a few seconds on
        phone.app.getSharedPreferences("blocked_requests", 0).edit()
                .putString(Nonce.getRequestRootUrl(), nonceUnblocked + " true").commit();
        phone.boot();
        phone.provision();
    }

    private void listen(String action) {
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * Each call clears the earlier answers, sends one request naming com.test.QUOTA as the reply
     * action, waits up to 5 s and returns the response object of the first reply.
     */
    private JSONObject ask() throws Exception {
        heard.clear();
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION")
                .putExtra("wsRequest", REQUEST).putExtra("respondTo", "com.test.QUOTA"));
        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 5000));
        return new JSONObject(heard.get(0).getStringExtra("wsResponse")).getJSONObject("response");
    }

    @Test
    public void rateLimitedRequestsAreBlockedUntilTheTimePasses() throws Exception {
        listen("com.test.QUOTA");
        phone.cloud.route("GET", "/v1/test/quota\\.json", req -> StandInCloud.Response.json(200, "{\"left\":1}"));
        // Only the first request gets the 403 with a 120 s blocking timeout; any later one would
        // reach the 200 route.
        phone.cloud.failNext("GET", "/v1/test/quota\\.json", 403, "{\"error\":\"RATE_LIMITED\",\"blocking_timeout\":120}");

        assertEquals(403, ask().getInt("statusCode"));
        // Counts the cloud's requests so far, so that the next assertion can show the blocked call
        // added none.
        int sent = phone.cloud.requests().size();

        assertEquals("a blocked request gets no answer", 0, ask().getInt("statusCode"));
        assertEquals("blocked requests do not reach the cloud", sent, phone.cloud.requests().size());

        long left = MMApiBlockService.getInstance(BlurServiceMother.getInstance().getPlatform())
                .getBlockingTimeoutMillis("v1/test/quota");
        // The block must still be close to the cloud's 120 s, allowing up to 10 s for the time the
        // test has taken.
        assertTrue("blocked for the cloud's 120 s: " + left, left > 110000 && left <= 120000);
    }

    @Test
    public void aBlockFoundOverBeforeItsTimerRunsStillStartsTheLogin() throws Exception {
        listen("com.motorola.blur.service.mmapi.force.login");
        MMApiBlockService blocks = MMApiBlockService.getInstance(BlurServiceMother.getInstance().getPlatform());
        // the phone sleeps past the block's end: its loopers, and so the block's timer, wait
        Thread.sleep(Math.max(0, nonceUnblocked - System.currentTimeMillis()) + 100);

        // The block is judged over by the clock alone, before any timer has run.
        assertFalse(blocks.isBlocked(Nonce.getRequestRootUrl()));
        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 3000));
    }

    @Test
    public void aFailedConnectionIsRetriedAfterItsBackOff() {
        listen(MMApiBackOffService.MMAPI_TRY_NOW_ACTION);

        // Reports a failed connection for TestApp, which should lead, after its back-off, to the
        // broadcast heard below.
        MMApiBackOffService.getInstance(BlurServiceMother.getInstance().getPlatform()).connectStatus("TestApp", false);

        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 3000));
        assertEquals("TestApp", heard.get(0).getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname"));
    }
}

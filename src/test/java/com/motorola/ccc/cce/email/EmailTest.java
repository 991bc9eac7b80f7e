/*
 * Tests the send-email broadcast on a provisioned, signed-in phone. A request carries an id, a
 * JSON payload and the action to answer on. The service posts the mail to the cloud and broadcasts
 * a result with the request id and a status. Results are collected in arrival order, and tests
 * wait on the list's size, so the order of answers is checked as well as their status. Scripted
 * cloud replies reach the refused, retried and rate-limited cases.
 */
package com.motorola.ccc.cce.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.UserContentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class EmailTest {
    private Phone phone;
    private final List<Intent> results = new CopyOnWriteArrayList<>();

    /** A provisioned phone of a US build, with a user signed in. */
    @Before
    public void provisionedPhone() throws Exception {
        phone = new Phone();
        phone.boot();
        phone.provision();
        // The stored mail is filed under this user id and carries this token.
        phone.signIn("user-7", "user-token-7");
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.test.MAIL_SENT"));
    }

    private void send(String requestId, String payload) {
        // responseAction names the broadcast the result comes back on, and it matches the test
        // receiver's filter.
        phone.send(new Intent("com.motorola.ccc.cce.email.action.SEND_EMAIL").putExtra("requestId", requestId)
                .putExtra("payload", payload).putExtra("responseAction", "com.test.MAIL_SENT"));
    }

    @Test
    public void theMailReachesTheCloudAndTheRequesterHearsOfIt() throws Exception {
        send("m1", "{\"template\":\"welcome\"}");
        assertTrue(phone.runUntil(() -> !results.isEmpty(), 10000));

        assertEquals("m1", results.get(0).getStringExtra("requestId"));
        // The default is 99, so a missing status extra fails the check instead of reading as 0.
        assertEquals(0, results.get(0).getIntExtra("status", 99));
        UserContentService.Mail mail = UserContentService.get().mails("user-7").get(0);
        assertEquals("welcome", mail.body.getString("template"));
        // The service adds a carrier field to the JSON payload before posting it.
        assertEquals("T-Mobile", mail.body.getString("carrier"));
        assertEquals("user-token-7", mail.token);
    }

    @Test
    public void aPayloadThatIsNotJsonAndARepeatedPendingIdAreRefused() throws Exception {
        send("m2", "not json");
        assertTrue(phone.runUntil(() -> results.size() == 1, 5000));
        // A payload that is not JSON is refused with status -1.
        assertEquals(-1, results.get(0).getIntExtra("status", 99));

        int mails = UserContentService.get().mails("user-7").size();
        send("m3", "{}");
        send("m3", "{}");
        assertTrue(phone.runUntil(() -> results.size() == 3, 10000));
        // Sent back to back, the second m3 is answered -2 at once while the first is still
        // pending. The first then succeeds, and only one mail is stored.
        assertEquals("the repeat, while the first is pending", -2, results.get(1).getIntExtra("status", 99));
        assertEquals(0, results.get(2).getIntExtra("status", 99));
        assertEquals(mails + 1, UserContentService.get().mails("user-7").size());
    }

    @Test
    public void aMailTheCloudRefusesIsReportedAsABadResponse() throws Exception {
        // A 200 reply carrying an error field is answered with -3, not success.
        phone.cloud.failNext("POST", "/v1/ges/email\\.json/.*", 200, "{\"error\":\"QUOTA_EXCEEDED\"}");

        send("m4", "{}");
        assertTrue(phone.runUntil(() -> !results.isEmpty(), 10000));

        assertEquals(-3, results.get(0).getIntExtra("status", 99));
    }

    @Test
    public void overlappingMailsAreEachAnswered() throws Exception {
        phone.cloud.failNext("POST", "/v1/ges/email\\.json/.*", 500, "{}");
        send("m5", "{}");
        assertTrue(phone.runUntil(() -> phone.cloud.last("/v1/ges/email.json") != null, 10000));
        // The 500 leaves m5 waiting for a retry, so no result has been broadcast yet.
        phone.run(1000); // the first fails and waits for its retry

        // the second is rate-limited: answered at once, while the first still waits
        phone.cloud.failNext("POST", "/v1/ges/email\\.json/.*", 403, "{\"error\":\"RATE_LIMITED\",\"blocking_timeout\":60}");
        send("m6", "{}");
        // The rate-limited m6 is answered first, while m5 still waits.
        assertTrue(phone.runUntil(() -> results.size() == 1, 10000));
        phone.run(500);
        // the network comes back: the first is tried again and meets the block
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")
                .putExtra("com.motorola.blur.service.blur.pm.connectivity", true));

        // The connectivity broadcast sets off m5's retry, which meets the block and is answered
        // second.
        assertTrue(phone.runUntil(() -> results.size() == 2, 10000));
        assertEquals("m6", results.get(0).getStringExtra("requestId"));
        assertEquals("m5", results.get(1).getStringExtra("requestId"));
    }
}

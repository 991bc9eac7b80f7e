/*
 * Tests how the user-auth service turns sign-on broadcasts into cloud calls and answers. Login
 * requests become login or user-creation calls and come back as LOGIN_RESPONSE. Logout requests
 * delete the device association, and user-device requests register a new device and store its id
 * and session. The setup provisions the phone, clears the cloud's request log so each test sees
 * only its own calls, and records every LOGIN_RESPONSE and LOGOUT_RESPONSE in a shared list. Tests
 * script the cloud's next reply with failNext to reach error codes, rate limiting and the
 * placeholder account.
 */
package com.motorola.blur.service.blur.userauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.standin.DeviceRegistry;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.SignOnService;
import com.motorola.standin.StandInCloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The sign-on requests UserAuthService hands on, against the stand-in sign-on service. */
@RunWith(PhoneRunner.class)
public class UserAuthServiceTest {
    /**
     * Prefix of the sign-on request and response actions.
     */
    private static final String SSO = "com.motorola.ccc.sso.";
    /**
     * Prefix of the account user-data keys that phoneAccount writes.
     */
    private static final String DATA = "com.motorola.blur.service.bsutils.MOTOID_";
    /**
     * The uid and ssoToken a rate-limited login answers with. The user-device request refuses to
     * send this uid.
     */
    private static final String DUMMY = "s0medUMmyvAluE1SusEDhERe";

    private Phone phone;
    private SignOnService signOn;
    private DeviceRegistry.Device device;
    /**
     * Filled by the receiver registered in setup and cleared before each request, so heard.get(0)
     * is the answer to the latest request.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    @Before
    public void provisionedPhone() throws Exception {
        phone = new Phone();
        signOn = SignOnService.get();
        phone.boot();
        device = phone.provision();
        // Provisioning sends its own requests. Clearing them leaves last() and the request counts
        // with only this test's calls.
        phone.cloud.clearRequests();
        IntentFilter f = new IntentFilter(SSO + "LOGIN_RESPONSE");
        f.addAction(SSO + "LOGOUT_RESPONSE");
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, f);
    }

    private static String newEmail() {
        // nanoTime makes every address distinct, so the sign-on service never already holds a user
        // the test expects to be new.
        return "jane" + System.nanoTime() + "@example.com";
    }

    private Intent login(String email, String token) {
        heard.clear();
        // Returns the first response heard and fails the test if none comes within the limit.
        // Callers that expect more than one answer read heard themselves.
        phone.send(new Intent(SSO + "LOGIN_REQUEST").putExtra("login", email).putExtra("accessToken", token));
        assertTrue("no LOGIN_RESPONSE", phone.runUntil(() -> !heard.isEmpty(), 10000));
        return heard.get(0);
    }

    /** The user's account on the phone, as the sign-on app keeps it after a Google login. */
    private void phoneAccount(SignOnService.User u) {
        Bundle data = new Bundle();
        // The provider, the Google token and the user id are stored under the keys the logout and
        // user-device requests read. The unlink test shows this token signing the DELETE.
        data.putString(DATA + "USER_CREDS_PROVIDER", "GOOGLE");
        data.putString(DATA + "GOOGLE_ACCESS_TOKEN", u.googleToken);
        data.putString(DATA + "USER_ACCOUNT_ID", u.userId);
        // The account is named by the email, which is what a logout request names; a different
        // address finds no account.
        AccountManager.get(phone.app).addAccountExplicitly(
                new Account(u.email, "com.motorola.blur.service.bsutils.motorola"), null, data);
    }

    private String setting(Configuration c) {
        // Reads from the same configuration store that setConfigValue writes, by the setting's
        // database name.
        return BlurServiceMother.getConfigValue(c.dbName());
    }

    @Test
    public void knownUserLogsInWithAGoogleToken() throws Exception {
        SignOnService.User u = signOn.add(newEmail(), "g-old");

        // The upper-cased email checks that the lookup ignores case. The user is still found, and
        // the response carries the server's form of the login, not the one sent.
        Intent resp = login(u.email.toUpperCase(), "g-new");

        // The body sent to login carries the token from this request, not the token the user was
        // added with.
        JSONObject sent = new JSONObject(phone.cloud.last("/v1/gui/login.json").bodyText());
        assertEquals("g-new", sent.getString("token"));
        assertEquals("GOOGLE", sent.getString("providerType"));
        assertEquals(device.id, sent.getString("deviceId"));
        assertTrue(resp.getBooleanExtra("success", false));
        assertEquals(u.userId, resp.getStringExtra("uid"));
        assertEquals(u.authToken, resp.getStringExtra("ssoToken"));
        assertEquals("the server's login replaces the one sent", u.email, resp.getStringExtra("login"));
        assertEquals(u.name, resp.getStringExtra("name"));
        assertEquals("g-new", resp.getStringExtra("accessToken"));
        // Login also links the provisioned device to the user.
        assertTrue(u.devices.contains(device.id));
    }

    @Test
    public void unknownUserIsCreatedAndLoggedIn() throws Exception {
        String email = newEmail();

        // With no user for this address, the service creates one holding the given Google token
        // and logs it in.
        Intent resp = login(email, "g1");

        SignOnService.User made = signOn.find(email);
        assertEquals("g1", made.googleToken);
        assertTrue(resp.getBooleanExtra("success", false));
        assertEquals(made.userId, resp.getStringExtra("uid"));
        assertEquals(made.authToken, resp.getStringExtra("ssoToken"));
        assertEquals(email, resp.getStringExtra("login"));
        assertEquals(made.name, resp.getStringExtra("name"));
        assertEquals("g1", resp.getStringExtra("accessToken"));
        // Exactly one response, so creation and login together answer once.
        assertEquals(1, heard.size());
    }

    @Test
    public void failedCreationIsReportedWithItsError() throws Exception {
        // A 200 reply with an error body still fails creation, with errorCode 50. The 400 reply
        // below gives 130; the two replies differ in both status and error.
        phone.cloud.failNext("POST", "/v1/gui/user\\.json", 200, "{\"error\":\"UM_ACCOUNT_EXISTS\"}");
        Intent resp = login(newEmail(), "g1");
        assertFalse(resp.getBooleanExtra("success", true));
        assertEquals(50, resp.getIntExtra("errorCode", -1));

        phone.cloud.failNext("POST", "/v1/gui/user\\.json", 400, "{\"error\":\"BAD_REQUEST\"}");
        assertEquals(130, login(newEmail(), "g1").getIntExtra("errorCode", -1));
    }

    @Test
    public void rateLimitedLoginGivesAPlaceholderAccountUntilTheBlockEnds() throws Exception {
        String email = newEmail();
        // A 403 that carries blocking_timeout 30 turns into a successful answer with the
        // placeholder account instead of a failure.
        phone.cloud.failNext("POST", "/v1/gui/login\\.json", 403, "{\"error\":\"RATE_LIMITED\",\"blocking_timeout\":30}");

        long before = System.currentTimeMillis();
        Intent resp = login(email, "g1");

        assertTrue(resp.getBooleanExtra("success", false));
        assertEquals(DUMMY, resp.getStringExtra("uid"));
        assertEquals(DUMMY, resp.getStringExtra("ssoToken"));
        assertEquals(email, resp.getStringExtra("login"));
        assertEquals("g1", resp.getStringExtra("accessToken"));
        long until = resp.getLongExtra("dummyExpirationTime", 0);
        // The expiry is the reply time plus the 30-second block. A request started at time t must
        // give an expiry between t+30000 and now+30000 ms.
        assertTrue(until >= before + 30000 && until <= System.currentTimeMillis() + 30000);

        // blocked: the next login does not reach the cloud and gets the placeholder again
        int sent = phone.cloud.requests().size();
        assertEquals(DUMMY, login(email, "g1").getStringExtra("uid"));
        assertEquals(sent, phone.cloud.requests().size());
    }

    @Test
    public void forbiddenLoginWithoutABlockingTimeoutIsAFailure() {
        // A 403 without blocking_timeout is a plain failure with errorCode 120 and no placeholder
        // expiry.
        phone.cloud.failNext("POST", "/v1/gui/login\\.json", 403, "{\"error\":\"ACCESS_DENIED\"}");
        Intent resp = login(newEmail(), "g1");
        assertFalse(resp.getBooleanExtra("success", true));
        assertEquals(120, resp.getIntExtra("errorCode", -1));
        assertFalse(resp.hasExtra("dummyExpirationTime"));
    }

    @Test
    public void requestsAreNoLongerTakenOnceTheServiceStops() {
        phone.app.stopService(new Intent(phone.app, BlurServiceMother.class));
        // Waiting until the service instance is gone keeps the request below from racing the
        // shutdown.
        assertTrue(phone.runUntil(() -> phone.service(BlurServiceMother.class) == null, 5000));

        phone.send(new Intent(SSO + "LOGIN_REQUEST").putExtra("login", newEmail()).putExtra("accessToken", "g1"));
        phone.run(2000);
        assertTrue(heard.isEmpty());
        // No response and no /v1/gui/ request: once the service stops, the login request is
        // dropped entirely.
        assertNull(phone.cloud.last("/v1/gui/"));
    }

    @Test
    public void unlinkRemovesTheDeviceAssociation() throws Exception {
        SignOnService.User u = signOn.add(newEmail(), "g-token");
        // The device is linked first, so the unlink has an association to remove.
        u.devices.add(device.id);
        phoneAccount(u);

        heard.clear();
        phone.send(new Intent(SSO + "LOGOUT_REQUEST").putExtra("login", u.email));
        assertTrue(phone.runUntil(() -> !heard.isEmpty(), 10000));

        assertEquals(SSO + "LOGOUT_RESPONSE", heard.get(0).getAction());
        assertFalse(u.devices.contains(device.id));
        // The unlink is a DELETE on the association path. The request carries only the login, so
        // the token in the authorization header comes from the phone account.
        StandInCloud.Request sent = phone.cloud.last("/v1/gui/association.json/");
        assertEquals("DELETE", sent.method);
        assertTrue("signed with the Google token the sign-on app keeps",
                sent.header("authorization").contains("oauth_token=\"g-token\""));
    }

    @Test
    public void unlinkAnswersWithoutADeviceIdOrAPhoneAccountAndSendsNothing() {
        // Counted first, so both early answers can be checked against it at the end.
        int sent = phone.cloud.requests().size();
        phone.send(new Intent(SSO + "LOGOUT_REQUEST").putExtra("login", newEmail()));
        assertTrue("no account on the phone", phone.runUntil(() -> !heard.isEmpty(), 10000));

        heard.clear();
        // Clearing the stored device id reaches the second early answer. The first came from the
        // fresh address having no account on the phone.
        BlurServiceMother.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), "", false);
        phone.send(new Intent(SSO + "LOGOUT_REQUEST").putExtra("login", newEmail()));
        assertTrue("no device id", phone.runUntil(() -> !heard.isEmpty(), 10000));
        // Both requests are answered without any call leaving the phone.
        assertNull(phone.cloud.last("/v1/gui/association.json/"));
        assertEquals(sent, phone.cloud.requests().size());
    }

    @Test
    public void userDeviceStoresTheIssuedDeviceAndSession() throws Exception {
        SignOnService.User u = signOn.add(newEmail(), "g-token");
        phoneAccount(u);

        phone.send(new Intent(SSO + "USER_DEVICE_REQUEST").putExtra("uid", u.userId).putExtra("accessToken", "g-token"));
        // The stored device id moving off the provisioned one marks the request as done.
        assertTrue(phone.runUntil(() -> !device.id.equals(setting(Configuration.MMAPI_DEVICE_ID)), 10000));

        DeviceRegistry.Device issued = phone.cloud.devices.find(setting(Configuration.MMAPI_DEVICE_ID));
        assertTrue(u.devices.contains(issued.id));
        assertEquals(issued.sessionToken, setting(Configuration.MMAPI_SESSION_TOKEN));
        // The expiration is stored as the sign-on service's session length in seconds, written as
        // a decimal string.
        assertEquals(String.valueOf(SignOnService.SESSION_SECONDS), setting(Configuration.MMAPI_SESSION_EXPIRATION));
        StandInCloud.Request sent = phone.cloud.last("/v1/gdi/user/devices.json");
        // The user id goes in the query, and the device serial goes in the JSON body.
        assertEquals(u.userId, sent.query.get("userid"));
        assertEquals(issued.serial, new JSONObject(sent.bodyText()).getString("serialNumber"));
    }

    @Test
    public void userDeviceFailuresKeepTheStoredDevice() throws Exception {
        SignOnService.User u = signOn.add(newEmail(), "g-token");
        phoneAccount(u);

        // the placeholder uid of a rate-limited login is refused before it leaves the phone
        phone.send(new Intent(SSO + "USER_DEVICE_REQUEST").putExtra("uid", DUMMY).putExtra("accessToken", "g-token"));
        // an unknown user is refused by the cloud
        phone.send(new Intent(SSO + "USER_DEVICE_REQUEST").putExtra("uid", "nobody").putExtra("accessToken", "g-token"));
        // Waits for the one request that does reach the cloud. The extra 1000 lets the refusal be
        // handled before the settings are read.
        assertTrue(phone.runUntil(() -> phone.cloud.last("/v1/gdi/user/devices.json") != null, 10000));
        phone.run(1000);

        // Only one /v1/gdi/ request is sent, and it is for the unknown user, so the placeholder
        // uid never left the phone.
        assertEquals(1, phone.cloud.requests().stream().filter(r -> r.path.startsWith("/v1/gdi/")).count());
        assertEquals("nobody", phone.cloud.last("/v1/gdi/user/devices.json").query.get("userid"));
        // Neither failure replaces the provisioned device id or session token.
        assertEquals(device.id, setting(Configuration.MMAPI_DEVICE_ID));
        assertEquals(device.sessionToken, setting(Configuration.MMAPI_SESSION_TOKEN));
    }
}

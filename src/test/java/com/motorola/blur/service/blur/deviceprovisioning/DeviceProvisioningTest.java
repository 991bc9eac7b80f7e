/*
 * Drives the provisioning and login jobs of the device-management package against StandInCloud and
 * DeviceService. Each test makes a fresh phone, clears recorded cloud requests, seeds
 * "blur_services_config" through set, boots, and then waits for broadcasts gathered by listen or
 * requests counted by sent. The provisioned helpers write the settings a provisioned device keeps.
 * A test can thus start new, or already provisioned with a fresh or long-expired session. The
 * tests cover first provisioning, refusal once provisioned, nonces, login on boot, backoff, GCM id
 * updates, accessories, activation-location uploads and AIDL requests.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.standin.DeviceManagementRunner;
import com.motorola.standin.DeviceRegistry;
import com.motorola.standin.DeviceService;
import com.motorola.standin.Phone;
import com.motorola.standin.StandInCloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The provisioning jobs, which run in the device-management package only. */
@RunWith(DeviceManagementRunner.class)
public class DeviceProvisioningTest {
    private static final String PROVISION = "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE";
    /**
     * The provision action with "_RESPONSE" appended.
     */
    private static final String PROVISION_RESPONSE = PROVISION + "_RESPONSE";
    private static final String LOGIN = "com.motorola.blur.service.mmapi.succesful.login";
    private static final String SETTINGS_UPDATED = "com.motorola.cce.Actions.CCE_SETTINGS_UPDATED";
    private static final String ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";
    /**
     * Used as a prefix by sent, so it also matches the per-device login path DEVICES + "/" + id.
     */
    private static final String DEVICES = "/v1/gdi/devices.json";
    private static final String NONCE = "/v1/gdi/nonce.json";
    /**
     * An https URL on the cloud host, written into ACTIVATION_LOCATION_URL before boot by the
     * tests that upload a location.
     */
    private static final String LOCATION_URL = "https://" + StandInCloud.HOST + DeviceService.ACTIVATION_LOCATION_PATH;

    private Phone phone;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Mode 0 is Context.MODE_PRIVATE. The file name is the one checked and written by set and
        // get.
        prefs = phone.app.getSharedPreferences("blur_services_config", 0);
        // Ensures that sent counts only the requests made by this test.
        phone.cloud.clearRequests();
    }

    @Test
    public void singleParentBootProvisionsTheDevice() {
        // The cloud is given a checkin interval of 720, which provisioning must copy into the
        // local CHECKIN_INTERVAL setting.
        DeviceService.get().putSetting(Configuration.CHECKIN_INTERVAL.dbName(), "720");
        // Registered before boot so that broadcasts sent during boot are caught.
        List<Intent> seen = listen(PROVISION_RESPONSE, LOGIN, SETTINGS_UPDATED);
        set(Configuration.MOTHER_SINGLE_PARENT_MODE, "1");

        phone.boot();

        // Waits until at least three broadcasts have been seen; only then checks that each awaited
        // action occurred exactly once where it matters.
        assertTrue(phone.runUntil(() -> seen.size() >= 3, 10000));
        DeviceRegistry.Device device = phone.cloud.devices.find(get(Configuration.MMAPI_DEVICE_ID));
        assertEquals("unknown", device.serial); // Robolectric's serial number, signed with the nonce
        assertEquals(device.sessionToken, get(Configuration.MMAPI_SESSION_TOKEN));
        // The session expiration is taken from what the cloud issued.
        assertEquals("86400", get(Configuration.MMAPI_SESSION_EXPIRATION));
        assertNotNull(get(Configuration.PROVISION_TIME));
        assertEquals("720", get(Configuration.CHECKIN_INTERVAL));
        assertEquals("ERROR_OK", only(seen, PROVISION_RESPONSE).getStringExtra(ERROR));
        assertTrue(only(seen, SETTINGS_UPDATED).hasCategory(Configuration.Category.Checkin.name()));
    }

    @Test
    public void provisionRequestSetsSingleParentModeAndIsRefusedOnceProvisioned() {
        List<Intent> seen = listen(PROVISION_RESPONSE);
        phone.boot();
        // After a plain boot the mode reads "0", so the provision request itself must switch it to
        // "1".
        assertEquals("0", get(Configuration.MOTHER_SINGLE_PARENT_MODE));

        phone.send(new Intent(PROVISION));
        assertTrue(phone.runUntil(() -> seen.size() == 1, 10000));
        assertEquals("1", get(Configuration.MOTHER_SINGLE_PARENT_MODE));
        assertEquals("ERROR_OK", seen.get(0).getStringExtra(ERROR));
        assertNotNull(phone.cloud.devices.find(get(Configuration.MMAPI_DEVICE_ID)));

        // A second request is answered ERROR_ALREADY without another POST, leaving exactly one
        // device creation.
        phone.send(new Intent(PROVISION));
        assertTrue(phone.runUntil(() -> seen.size() == 2, 5000));
        assertEquals("ERROR_ALREADY", seen.get(1).getStringExtra(ERROR));
        assertEquals(1, sent("POST", DEVICES).size());
    }

    @Test
    public void aNonceGivenToANewDeviceGoesOnToProvisionIt() throws Exception {
        phone.boot();
        // A nonce and signature handed in directly carry provisioning on: the POST body must
        // contain nonce n1.
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_CONTINUE_PROVISION_DEVICE")
                .putExtra("nonce", "n1").putExtra("signature", "s1"));

        assertTrue(phone.runUntil(() -> sent("POST", DEVICES).size() == 1, 5000));
        assertEquals("n1", new JSONObject(sent("POST", DEVICES).get(0).bodyText()).getString("nonce"));
    }

    @Test
    public void nextBootLogsInWithTheStoredCredentials() {
        // provisioned(false) stores PROVISION_TIME "0", so the session counts as expired and boot
        // must log in.
        DeviceRegistry.Device device = provisioned(false);
        String oldToken = device.sessionToken;

        phone.boot();

        // The login is done once the stored token changes. It is a single PUT to the device's own
        // path whose body holds the old token.
        assertTrue(phone.runUntil(() -> !oldToken.equals(get(Configuration.MMAPI_SESSION_TOKEN)), 10000));
        assertEquals(device.sessionToken, get(Configuration.MMAPI_SESSION_TOKEN));
        List<StandInCloud.Request> puts = sent("PUT", DEVICES + "/" + device.id);
        assertEquals(1, puts.size());
        assertTrue(puts.get(0).bodyText().contains(oldToken));
    }

    @Test
    public void invalidCredentialsProvisionTheDeviceAgainWithoutAResponse() {
        List<Intent> seen = listen(PROVISION_RESPONSE);
        // These are credentials the cloud never issued, so the login PUT fails and the device is
        // provisioned anew with a POST.
        provisioned("dev-this-cloud-never-issued", "stale");

        phone.boot();

        assertTrue(phone.runUntil(() -> phone.cloud.devices.find(get(Configuration.MMAPI_DEVICE_ID)) != null, 10000));
        assertEquals(1, sent("PUT", DEVICES).size());
        assertEquals(1, sent("POST", DEVICES).size());
        // Extra time for a late broadcast. None may come, since no one asked for provisioning.
        phone.run(500);
        assertTrue(seen.isEmpty());
    }

    @Test
    public void serverErrorBacksOffThenTryNowRepeatsTheLogin() {
        DeviceRegistry.Device device = provisioned(false);
        String oldToken = device.sessionToken;
        // The first login attempt gets a server error, which puts the service into backoff.
        DeviceService.get().serverErrorNext(3);
        List<Intent> seen = listen(LOGIN);

        phone.boot();
        assertTrue(phone.runUntil(() -> sent("PUT", DEVICES).size() == 1, 5000));
        phone.run(300);
        // A forced login sent during the backoff must be refused. Only the first attempt's nonce
        // GET is recorded, and the old token stays.
        phone.send(new Intent(MMApiProvisionService.MMAPI_FORCED_LOGIN_ACTION)
                .putExtra(MMApiProvisionService.MMAPI_FORCED_LOGIN_REASON, "invalid_session"));
        phone.run(500);
        assertEquals("a login while backing off is refused", 1, sent("GET", NONCE).size());
        assertEquals(oldToken, get(Configuration.MMAPI_SESSION_TOKEN));

        // the login is over (and told) before the next test's phone boots
        assertTrue(phone.runUntil(() -> device.sessionToken.equals(get(Configuration.MMAPI_SESSION_TOKEN))
                && !oldToken.equals(device.sessionToken) && seen.size() == 1, 8000));
        // Two PUTs: the failed one and the retry after the backoff.
        assertEquals(2, sent("PUT", DEVICES).size());
    }

    @Test
    public void gcmRegistrationIdIsStoredAndALoginCarriesIt() throws Exception {
        // A session marked valid now means boot makes no login PUT.
        DeviceRegistry.Device device = provisioned(true);
        phone.boot();
        assertTrue(sent("PUT", DEVICES).isEmpty());

        HashMap<String, String> other = new HashMap<>();
        other.put("locale", "fr_FR");
        phone.send(new Intent(MMApiProvisionService.UPDATE_DEVICE_INFO).putExtra("map", other));
        phone.run(500);
        // After the locale-only update there is one nonce GET and still no PUT.
        assertTrue(sent("GET", NONCE).size() == 1 && sent("PUT", DEVICES).isEmpty());

        HashMap<String, String> map = new HashMap<>();
        map.put("gcmRegistrationId", "reg-42");
        // A gcmRegistrationId update does lead to a login: the id is stored as C2DM_REG_ID and
        // sent in the PUT's deviceInfo.
        phone.send(new Intent(MMApiProvisionService.UPDATE_DEVICE_INFO).putExtra("map", map));

        assertTrue(phone.runUntil(() -> sent("PUT", DEVICES).size() == 1, 5000));
        assertEquals("reg-42", get(Configuration.C2DM_REG_ID));
        JSONObject body = new JSONObject(sent("PUT", DEVICES).get(0).bodyText());
        assertEquals("reg-42", body.getJSONObject("deviceInfo").getString("gcmRegistrationId"));
        assertTrue(phone.runUntil(() -> device.sessionToken.equals(get(Configuration.MMAPI_SESSION_TOKEN)), 5000));
    }

    @Test
    public void accessoryIsProvisionedToThisDevice() {
        DeviceRegistry.Device device = provisioned(true);
        List<Intent> seen = listen("com.motorola.ccc.AccProvisionResponse");
        phone.boot();

        // The accessory with serial ACC-7 is answered OK, echoing the serial, and is tied to this
        // device's id.
        phone.send(new Intent("com.motorola.ccc.AccProvisionRequest").putExtra("serial", "ACC-7"));
        assertTrue(phone.runUntil(() -> seen.size() == 1, 5000));
        assertEquals("ACC-7", seen.get(0).getStringExtra("serial"));
        assertEquals("OK", seen.get(0).getStringExtra("error"));
        assertEquals(device.id, DeviceService.get().accessoryDevice("ACC-7"));

        // An empty serial is answered InvalidParamsError without reaching the cloud, so only one
        // accessory POST is recorded.
        phone.send(new Intent("com.motorola.ccc.AccProvisionRequest").putExtra("serial", ""));
        assertTrue(phone.runUntil(() -> seen.size() == 2, 5000));
        assertEquals("InvalidParamsError", seen.get(1).getStringExtra("error"));
        assertEquals(1, sent("POST", "/v1/gdi/accessories.json").size());
    }

    @Test
    public void accessoryRequestStartsTheServiceAndIsHandled() {
        DeviceRegistry.Device device = provisioned(true);
        List<Intent> seen = listen("com.motorola.ccc.AccProvisionResponse");

        // There is no boot here: the request intent alone must start the service and still be
        // handled.
        phone.send(new Intent("com.motorola.ccc.AccProvisionRequest").putExtra("serial", "ACC-8"));

        assertTrue(phone.runUntil(() -> seen.size() == 1, 5000));
        assertEquals("OK", seen.get(0).getStringExtra("error"));
        assertEquals(device.id, DeviceService.get().accessoryDevice("ACC-8"));
    }

    @Test
    public void activationLocationIsSignedAndPosted() {
        set(Configuration.ACTIVATION_LOCATION_URL, LOCATION_URL);
        phone.boot();
        String body = "{\"latitude\":41.88,\"longitude\":-87.63}";

        // On success the service sends the body and removes the stored "data" key.
        uploadActivationLocation(body);

        assertTrue(DeviceService.get().locations().contains(body));
        assertNull(location().getString("data", null));

        // A place name with non-ASCII letters must arrive intact.
        String place = "{\"place\":\"Łódź\"}";
        uploadActivationLocation(place);
        assertTrue(DeviceService.get().locations().contains(place));
    }

    @Test
    public void activationLocationClientErrorEndsAtOnceServerErrorIsRetried() {
        set(Configuration.ACTIVATION_LOCATION_URL, LOCATION_URL);
        phone.boot();

        // The cloud rejects this body with a client error. It is posted once and dropped, with no
        // retry.
        uploadActivationLocation("not json");
        assertEquals(1, sent("POST", DeviceService.ACTIVATION_LOCATION_PATH).size());
        assertNull(location().getString("data", null));

        // Five 503 answers are queued. The service makes five attempts in this run, and the stored
        // body stays for a later attempt: 1 earlier POST plus 5 makes 6.
        for (int i = 0; i < 5; i++) {
            phone.cloud.failNext("POST", DeviceService.ACTIVATION_LOCATION_PATH, 503, "{}");
        }
        uploadActivationLocation("{}");
        assertEquals(6, sent("POST", DeviceService.ACTIVATION_LOCATION_PATH).size());
        assertEquals("{}", location().getString("data", null));
    }

    @Test
    public void deviceMessagesRequestOverAidlReachesTheCloud() throws Exception {
        // The route answers 200 "{}" so that the request completes.
        phone.cloud.route("POST", "/v2/ns/devices/messages\\.json", req -> StandInCloud.Response.json(200, "{}"));
        phone.boot();
        phone.provision();
        IMMApiWebService proxy = IMMApiWebService.Stub.asInterface(phone.bind("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC"));

        // This request has no payload or wsReqId; it is still accepted and sent with OAuth.
        assertTrue(proxy.wsRequest("com.test.app", "{\"request\":{\"httpMethod\":\"POST\",\"baseUrl\":\"v2/ns/devices/messages\","
                + "\"requestFormat\":\"json\",\"isSecure\":true,\"useOAuth\":true}}", null));
        assertTrue(phone.runUntil(() -> sent("POST", "/v2/ns/devices/messages.json").size() == 1, 5000));
    }

    private void uploadActivationLocation(String body) {
        // commit writes synchronously, so the service reads this body when it starts.
        location().edit().putString("data", body).commit();
        phone.app.startService(new Intent(phone.app, ActivationLocationService.class));
        phone.run(100);
        // A short run lets the service start; the helper then waits up to 10000 for the service to
        // stop itself.
        assertTrue(phone.runUntil(() -> phone.service(ActivationLocationService.class) == null, 10000));
    }

    private SharedPreferences location() {
        return phone.app.getSharedPreferences("activation_location", 0);
    }

    /** A device the cloud has provisioned, its session still valid or long expired. */
    private DeviceRegistry.Device provisioned(boolean sessionValid) {
        // Serial "unknown" matches what the phone reports, so the cloud's record agrees with the
        // device.
        DeviceRegistry.Device device = phone.cloud.devices.issue("unknown");
        provisioned(device.id, device.sessionToken);
        set(Configuration.PROVISION_TIME, sessionValid ? Long.toString(System.currentTimeMillis()) : "0");
        return device;
    }

    /** The settings a device keeps once provisioned (its cloud is read from the override file before). */
    private void provisioned(String id, String token) {
        set(Configuration.MMAPI_URL, StandInCloud.HOST);
        set(Configuration.MMAPI_URL_OVERRIDE, "true");
        set(Configuration.MMAPI_DEVICE_ID, id);
        set(Configuration.MMAPI_SESSION_TOKEN, token);
        set(Configuration.MMAPI_SESSION_EXPIRATION, "86400");
    }

    /**
     * Recorded requests with the given method and a path starting with the prefix, in the order
     * they were made.
     */
    private List<StandInCloud.Request> sent(String method, String pathPrefix) {
        List<StandInCloud.Request> found = new ArrayList<>();
        for (StandInCloud.Request r : phone.cloud.requests()) {
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    /**
     * One receiver for all the given actions. The returned list fills as broadcasts arrive and is
     * safe to read while receivers add.
     */
    private List<Intent> listen(String... actions) {
        final List<Intent> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /**
     * Asserts exactly one intent with the action: a second match fails on assertNull, none fails
     * on assertNotNull.
     */
    private static Intent only(List<Intent> seen, String action) {
        Intent found = null;
        for (Intent i : seen) {
            if (i.getAction().equals(action)) {
                assertNull("one " + action, found);
                found = i;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    /**
     * commit writes synchronously, so the value is in place before the next step or boot.
     */
    private void set(Configuration c, String value) {
        prefs.edit().putString(c.dbName(), value).commit();
    }

    private String get(Configuration c) {
        // Returns null when the setting was never written.
        return prefs.getString(c.dbName(), null);
    }
}

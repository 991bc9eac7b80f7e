/*
 * Stand-in for the cloud's device-provisioning service and the activation location server: it
 * hands out nonces, creates devices whose request is signed with the device certificate, logs
 * devices in, provisions accessories to them and takes activation locations signed with the
 * shared HMAC key. It keeps what it issues and is sent (nonces, devices in the cloud's registry,
 * settings, accessories, locations) and answers from that.
 */
package com.motorola.standin;

import com.motorola.standin.StandInCloud.Request;
import com.motorola.standin.StandInCloud.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceService {
    /** Where this cloud takes activation locations (the app's activation location URL names it). */
    public static final String ACTIVATION_LOCATION_PATH = "/v1/activation/location";
    /** The HMAC-SHA256 key activation locations are signed with, as the app has it. */
    private static final byte[] LOCATION_KEY = new byte[32];
    /** Seconds a session lasts. */
    private static final String SESSION_EXPIRATION = "86400";

    private static DeviceService sInstance;

    private final StandInCloud mCloud;
    private final SecureRandom mRandom = new SecureRandom();
    /** Nonces issued and not yet used, with the serial number each was issued for. */
    private final Map<String, String> mNonces = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mSettings = new LinkedHashMap<String, String>();
    private int mSettingsVersion;
    /** Accessory serial number to the id of the device it was provisioned to. */
    private final Map<String, String> mAccessories = new ConcurrentHashMap<String, String>();
    private final List<String> mLocations = new CopyOnWriteArrayList<String>();
    /** retry_after of the DM_SERVER_ERROR the next create or login gets; -1 for none. */
    private final AtomicInteger mServerErrorRetryAfter = new AtomicInteger(-1);

    private DeviceService(StandInCloud cloud) {
        mCloud = cloud;
    }

    static void install(StandInCloud cloud) {
        DeviceService s = new DeviceService(cloud);
        sInstance = s;
        cloud.route("GET", "/v1/gdi/nonce\\.json/([^/]+)", s::nonce);
        cloud.route("POST", "/v1/gdi/devices\\.json", s::create);
        cloud.route("PUT", "/v1/gdi/devices\\.json/([^/]+)", s::login);
        cloud.route("POST", "/v1/gdi/accessories\\.json/([^/]+)", s::accessory);
        cloud.route("POST", ACTIVATION_LOCATION_PATH, s::location);
    }

    /** The service of this process's stand-in cloud. */
    public static DeviceService get() {
        return sInstance;
    }

    /** Sets a device setting; devices get it with their next create or login. */
    public synchronized void putSetting(String name, String value) {
        mSettings.put(name, value);
        mSettingsVersion++;
    }

    /** Answers the next create or login with DM_SERVER_ERROR and this retry_after (seconds). */
    public void serverErrorNext(int retryAfterSecs) {
        mServerErrorRetryAfter.set(retryAfterSecs);
    }

    /** The id of the device the accessory was provisioned to, or null. */
    public String accessoryDevice(String serial) {
        return mAccessories.get(serial);
    }

    /** The activation locations taken, oldest first. */
    public List<String> locations() {
        return new ArrayList<String>(mLocations);
    }

    private Response nonce(Request req) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        mNonces.put(nonce, req.param(0));
        return Response.json(200, "{\"nonce\":\"" + nonce + "\"}");
    }

    private Response create(Request req) throws JSONException {
        Response told = toldServerError();
        if (told != null) {
            return told;
        }
        JSONObject body = new JSONObject(req.bodyText());
        String serial = body.getJSONObject("deviceInfo").optString("serialNumber");
        if (!signedByDevice(serial, body)) {
            return error("DM_INVALID_CREDENTIALS", "nonce or signature not valid");
        }
        return session(mCloud.devices.issue(serial), null);
    }

    private Response login(Request req) throws JSONException {
        Response told = toldServerError();
        if (told != null) {
            return told;
        }
        JSONObject body = new JSONObject(req.bodyText());
        DeviceRegistry.Device d = mCloud.devices.find(req.param(0));
        if (d == null || !d.id.equals(body.optString("deviceId"))
                || !mCloud.devices.checkToken(d.id, body.optString("sessionToken"))
                || !signedByDevice(d.serial, body)) {
            return error("DM_INVALID_CREDENTIALS", "unknown device or session");
        }
        d.sessionToken = DeviceRegistry.newToken();
        String config = body.getJSONObject("deviceInfo").optString("config", "{}");
        return session(d, new JSONObject(config).optString("version"));
    }

    private Response accessory(Request req) throws Exception {
        DeviceRegistry.Device d = mCloud.devices.find(req.param(0));
        if (d == null || !d.sessionToken.equals(req.oauthToken())) {
            return error("DM_INVALID_CREDENTIALS", "unknown device or session");
        }
        String serial = new JSONObject(req.bodyText()).optString("serialNumber");
        if (serial.isEmpty()) {
            return Response.json(400, "{\"error\":\"MISSING_PARAMETER\",\"error_text\":\"serialNumber\"}");
        }
        mAccessories.put(serial, d.id);
        return Response.json(200, "{\"error\":\"OK\"}");
    }

    private Response location(Request req) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(LOCATION_KEY, "HmacSHA256"));
        String expected = "Motorola " + Base64.getEncoder().encodeToString(mac.doFinal(req.body));
        if (!expected.equals(req.header("authorization"))) {
            return Response.json(401, "{\"error\":\"SIGNATURE_INVALID\"}");
        }
        try {
            new JSONObject(req.bodyText());
        } catch (JSONException e) {
            return Response.json(400, "{\"error\":\"PAYLOAD_PARSING_ERROR\"}");
        }
        mLocations.add(req.bodyText());
        return Response.json(200, "{}");
    }

    /**
     * Whether the body holds a nonce this cloud issued for the serial number (used up here) and
     * the SHA256withRSA signature of serial + nonce by the key of the certificate sent.
     */
    private boolean signedByDevice(String serial, JSONObject body) {
        String nonce = body.optString("nonce");
        if (!serial.equals(mNonces.remove(nonce))) {
            return false;
        }
        try {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(body.optString("certificate"))));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update((serial + nonce).getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(body.optString("signature")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The device's session, with the settings when the device's version is not the current. */
    private synchronized Response session(DeviceRegistry.Device d, String deviceSettingsVersion) throws JSONException {
        JSONObject config = new JSONObject();
        String version = Integer.toString(mSettingsVersion);
        if (!mSettings.isEmpty() && !version.equals(deviceSettingsVersion)) {
            config.put("version", version);
            config.put("settings", new JSONObject(mSettings));
        }
        JSONObject json = new JSONObject();
        json.put("error", "OK");
        json.put("deviceId", d.id);
        json.put("sessionToken", d.sessionToken);
        json.put("sessionExpiration", SESSION_EXPIRATION);
        json.put("config", config);
        return Response.json(200, json);
    }

    private Response toldServerError() throws JSONException {
        int retryAfter = mServerErrorRetryAfter.getAndSet(-1);
        if (retryAfter < 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("error", "DM_SERVER_ERROR");
        json.put("error_text", "busy");
        json.put("retry_after", retryAfter);
        return Response.json(200, json);
    }

    /** A provisioning error: the app reads the "error" field of a 200 answer only. */
    private static Response error(String error, String text) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("error", error);
        json.put("error_text", text);
        return Response.json(200, json);
    }
}

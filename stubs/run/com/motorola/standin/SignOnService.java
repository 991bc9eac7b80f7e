/*
 * Stand-in for the MMApi cloud's sign-on service (Google-token users), on the stand-in cloud:
 * POST /v1/gui/login.json and /v1/gui/user.json (e-mail and Google token; the token is kept, not
 * checked with Google), DELETE /v1/gui/association.json/{deviceId}/{login} and
 * POST /v1/gdi/user/devices.json. Users, their tokens, sessions and device associations are kept
 * in memory and every answer comes from them. A request without an OAuth header is refused.
 */
package com.motorola.standin;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignOnService {
    /** Seconds a device session issued here lasts, as the cloud states it. */
    public static final long SESSION_SECONDS = 24 * 60 * 60;

    /** A user: ids, the name (the e-mail's local part: Google's profile is out of reach) and state. */
    public static final class User {
        public final String userId;
        public final String email;
        public final String name;
        public volatile String googleToken;
        public volatile String authToken;
        /** The device ids associated with the user. */
        public final Set<String> devices = ConcurrentHashMap.newKeySet();

        User(String email, String googleToken) {
            this.userId = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            this.email = email;
            this.name = email.substring(0, Math.max(0, email.indexOf('@')));
            this.googleToken = googleToken;
        }
    }

    private static SignOnService sInstance;

    private final StandInCloud mCloud;
    private final Map<String, User> mByEmail = new ConcurrentHashMap<>();

    private SignOnService(StandInCloud cloud) {
        mCloud = cloud;
    }

    static void install(StandInCloud cloud) {
        final SignOnService s = new SignOnService(cloud);
        sInstance = s;
        cloud.route("POST", "/v1/gui/login\\.json", req -> s.signed(req, () -> s.login(new JSONObject(req.bodyText()))));
        cloud.route("POST", "/v1/gui/user\\.json", req -> s.signed(req, () -> s.create(new JSONObject(req.bodyText()))));
        cloud.route("DELETE", "/v1/gui/association\\.json/([^/]+)/([^/]+)",
                req -> s.signed(req, () -> s.unlink(req.param(0), req.param(1))));
        cloud.route("POST", "/v1/gdi/user/devices\\.json",
                req -> s.signed(req, () -> s.device(req.query.get("userid"), new JSONObject(req.bodyText()))));
    }

    /** The service of the stand-in cloud of this process. */
    public static SignOnService get() throws Exception {
        StandInCloud.get();
        return sInstance;
    }

    /** The user with the e-mail, or null. */
    public User find(String email) {
        return email == null ? null : mByEmail.get(email.toLowerCase(Locale.US));
    }

    /** A user who signed up elsewhere (another phone, the web). */
    public User add(String email, String googleToken) {
        User u = new User(email, googleToken);
        mByEmail.put(email.toLowerCase(Locale.US), u);
        return u;
    }

    private interface Answer {
        StandInCloud.Response get() throws Exception;
    }

    private StandInCloud.Response signed(StandInCloud.Request req, Answer answer) throws Exception {
        String auth = req.header("authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return error(400, "BAD_REQUEST", "no OAuth header");
        }
        return answer.get();
    }

    private static StandInCloud.Response error(int status, String name, String text) throws Exception {
        return StandInCloud.Response.json(status, new JSONObject().put("error", name).put("error_text", text));
    }

    private StandInCloud.Response login(JSONObject body) throws Exception {
        User u = find(body.optString("email", null));
        if (u == null) {
            return StandInCloud.Response.json(200, new JSONObject().put("error", "UM_ACCOUNT_NOT_FOUND"));
        }
        signIn(u, body);
        JSONObject info = new JSONObject().put("login", u.email).put("email", u.email)
                .put("profile", new JSONObject().put("userName", u.name));
        return session(u, info);
    }

    private StandInCloud.Response create(JSONObject body) throws Exception {
        String email = body.optString("email", "");
        if (!email.contains("@") || body.optString("token", "").isEmpty()) {
            return error(400, "BAD_REQUEST", "email and token are required");
        }
        if (find(email) != null) {
            return StandInCloud.Response.json(200, new JSONObject().put("error", "UM_ACCOUNT_EXISTS"));
        }
        User u = add(email, body.getString("token"));
        signIn(u, body);
        return session(u, new JSONObject().put("email", u.email).put("name", u.name));
    }

    /** A sign-in keeps the token, makes a new session and associates the device it names. */
    private void signIn(User u, JSONObject body) {
        u.googleToken = body.optString("token", u.googleToken);
        u.authToken = DeviceRegistry.newToken();
        String deviceId = body.optString("deviceId", "");
        if (!deviceId.isEmpty()) {
            u.devices.add(deviceId);
        }
    }

    private static StandInCloud.Response session(User u, JSONObject userInfo) throws Exception {
        JSONObject session = new JSONObject().put("userId", u.userId).put("authToken", u.authToken)
                .put("userInfo", userInfo);
        return StandInCloud.Response.json(200, new JSONObject().put("error", "OK").put("session", session));
    }

    private StandInCloud.Response unlink(String deviceId, String login) throws Exception {
        User u = find(login);
        if (u == null || !u.devices.remove(deviceId)) {
            return error(400, "NOT_FOUND", "no association of " + deviceId + " with " + login);
        }
        return StandInCloud.Response.json(200, new JSONObject().put("error", "OK"));
    }

    private StandInCloud.Response device(String userId, JSONObject body) throws Exception {
        User u = null;
        for (User each : mByEmail.values()) {
            if (each.userId.equals(userId)) {
                u = each;
            }
        }
        String serial = body.optString("serialNumber", "");
        if (u == null || serial.isEmpty()) {
            return error(400, "BAD_REQUEST", "unknown user or no serial number");
        }
        DeviceRegistry.Device d = mCloud.devices.issue(serial);
        u.devices.add(d.id);
        return StandInCloud.Response.json(200, new JSONObject().put("deviceId", d.id)
                .put("sessionToken", d.sessionToken).put("sessionExpiration", String.valueOf(SESSION_SECONDS)));
    }
}

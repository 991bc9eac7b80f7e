/*
 * Stand-in for the cloud's legal text, personalization bootstrap, e-mail and marketing opt-in
 * services. It keeps what it is given and sent (legal texts per type, bootstraps made on the web
 * with their secret and personalization info, the mails sent per user, the opt-in default per
 * country and each user's opt-in) and answers from that.
 */
package com.motorola.standin;

import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.motorola.standin.StandInCloud.Request;
import com.motorola.standin.StandInCloud.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UserContentService {

    private static UserContentService sInstance;

    /** A bootstrap a user made on the web: what it unlocks and which devices fetched it. */
    public static final class Bootstrap {
        public final String id = "bs-" + UUID.randomUUID();
        public final String secret;
        public final JSONObject info;
        public final List<String> infoSentTo = new CopyOnWriteArrayList<String>();
        public final List<String> ackedBy = new CopyOnWriteArrayList<String>();

        Bootstrap(String secret, JSONObject info) {
            this.secret = secret;
            this.info = info;
        }
    }

    /** A mail the cloud was asked to send: whose it is, its body and the token it came with. */
    public static final class Mail {
        public final String userId;
        public final String token;
        public final JSONObject body;

        Mail(String userId, String token, JSONObject body) {
            this.userId = userId;
            this.token = token;
            this.body = body;
        }
    }

    private final StandInCloud mCloud;
    private final Map<LegalProtocol.TextRequest.Type, String> mLegalTexts =
            new ConcurrentHashMap<LegalProtocol.TextRequest.Type, String>();
    private final Map<String, Bootstrap> mBootstraps = new ConcurrentHashMap<String, Bootstrap>();
    private final List<Mail> mMails = new CopyOnWriteArrayList<Mail>();
    private final Map<String, Boolean> mCountryOptIn = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Boolean> mUserOptIn = new ConcurrentHashMap<String, Boolean>();

    private UserContentService(StandInCloud cloud) {
        mCloud = cloud;
    }

    static void install(StandInCloud cloud) {
        final UserContentService s = new UserContentService(cloud);
        sInstance = s;
        cloud.route("POST", "/v1/dp/legaltext\\.pb", req -> s.legalText(req));
        cloud.route("POST", "/v1/dm/devices/bootstrap\\.json/([^/]+)/([^/]+)", req -> s.bootstrap(req, false));
        cloud.route("POST", "/v1/dm/devices/bootstrap/ack\\.json/([^/]+)/([^/]+)", req -> s.bootstrap(req, true));
        cloud.route("POST", "/v1/ges/email\\.json/([^/]+)", req -> s.email(req));
        cloud.route("GET", "/v1/gui/marketingoptin\\.json", req -> s.optInDefault(req));
        cloud.route("POST", "/v1/gui/marketingoptin\\.json", req -> s.submitOptIn(req));
    }

    /** The service of the running stand-in cloud. */
    public static UserContentService get() throws Exception {
        StandInCloud.get();
        return sInstance;
    }

    /** Publishes the legal text of a type. */
    public void putLegalText(LegalProtocol.TextRequest.Type type, String text) {
        mLegalTexts.put(type, text);
    }

    /** A bootstrap as a user makes one on the web, holding the personalization info. */
    public Bootstrap makeBootstrap(String secret, JSONObject info) {
        Bootstrap b = new Bootstrap(secret, info);
        mBootstraps.put(b.id, b);
        return b;
    }

    /** The marketing opt-in default of a country (e.g. "US"). */
    public void putCountryOptIn(String country, boolean optIn) {
        mCountryOptIn.put(country, optIn);
    }

    /** The opt-in a user submitted last, or null. */
    public Boolean userOptIn(String userId) {
        return mUserOptIn.get(userId);
    }

    /** The mails sent for a user, oldest first. */
    public List<Mail> mails(String userId) {
        List<Mail> found = new CopyOnWriteArrayList<Mail>();
        for (Mail m : mMails) {
            if (m.userId.equals(userId)) {
                found.add(m);
            }
        }
        return found;
    }

    private Response legalText(Request req) {
        LegalProtocol.TextResponse.Builder resp = LegalProtocol.TextResponse.newBuilder();
        try {
            String text = mLegalTexts.get(LegalProtocol.TextRequest.parseFrom(req.body).getType());
            if (text != null) {
                resp.setText(text);
            } else {
                resp.setError(LegalProtocol.TextResponse.Error.NOT_FOUND);
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            resp.setError(LegalProtocol.TextResponse.Error.BAD_PARAM);
        }
        return Response.bytes(200, resp.build().toByteArray());
    }

    /**
     * The info request and its acknowledgement: both name the device and the bootstrap in the
     * path, are signed with the device's session and carry the bootstrap's secret.
     */
    private Response bootstrap(Request req, boolean ack) throws JSONException {
        String deviceId = req.param(0);
        if (!mCloud.devices.checkToken(deviceId, req.oauthToken())) {
            return Response.json(401, new JSONObject().put("error", "INVALID_SESSION"));
        }
        Bootstrap b = mBootstraps.get(req.param(1));
        JSONObject answer = new JSONObject();
        if (b == null) {
            answer.put("error", "BS_NOT_EXIST");
        } else if (!b.secret.equals(new JSONObject(req.bodyText()).optString("secret"))) {
            answer.put("error", "BS_WRONG_SECRET");
        } else if (ack) {
            b.ackedBy.add(deviceId);
            answer.put("error", "OK");
        } else {
            b.infoSentTo.add(deviceId);
            answer.put("error", "OK").put("info", b.info);
        }
        return Response.json(200, answer);
    }

    private Response email(Request req) throws JSONException {
        JSONObject body;
        try {
            body = new JSONObject(req.bodyText());
        } catch (JSONException e) {
            return Response.json(400, new JSONObject().put("error", "BAD_REQUEST").put("error_text", "not JSON"));
        }
        mMails.add(new Mail(req.param(0), req.oauthToken(), body));
        return Response.json(200, new JSONObject().put("error", "OK"));
    }

    private Response optInDefault(Request req) throws JSONException {
        Boolean optIn = mCountryOptIn.get(String.valueOf(req.query.get("countrycode")));
        if (optIn == null) {
            return Response.json(200, new JSONObject().put("error", "NOT_FOUND"));
        }
        return Response.json(200, new JSONObject().put("error", "OK").put("optin", optIn.toString()));
    }

    private Response submitOptIn(Request req) throws JSONException {
        String userId = req.query.get("userid");
        String optIn = new JSONObject(req.bodyText()).optString("optin");
        if (userId == null || !("true".equals(optIn) || "false".equals(optIn))) {
            return Response.json(400, new JSONObject().put("error", "BAD_REQUEST"));
        }
        mUserOptIn.put(userId, Boolean.valueOf(optIn));
        return Response.json(200, new JSONObject().put("error", "OK"));
    }

}

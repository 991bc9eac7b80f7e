/*
 * Tests the web-service proxy through both of its entry points. One is a bound AIDL interface
 * whose answers come back through registered callbacks. The other is a broadcast request intent
 * whose answer is broadcast on the action named in "respondTo". Each test starts from a booted,
 * provisioned phone whose cloud echoes note POSTs back under "kept". The test runs the phone's
 * clock until an answer lands in responses, then checks the request the cloud recorded: its
 * method, security, query, OAuth header and body. Requests with a missing field, an empty method
 * and file payloads are covered as well.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.standin.DeviceRegistry;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class WsProxyTest {
    /**
     * A secure, OAuth-signed POST to v1/test/notes in json format with id r1. Its query value
     * contains a space, and its json payload's data is itself a JSON string. Tests derive variants
     * by text replacement; renaming "baseUrl" to "base", for example, drops a required field.
     */
    private static final String REQUEST = "{\"request\":{\"httpMethod\":\"POST\",\"baseUrl\":\"v1/test/notes\","
            + "\"requestFormat\":\"json\",\"isSecure\":true,\"useOAuth\":true,\"wsReqId\":\"r1\","
            + "\"queryParams\":{\"lang\":\"en US\"},\"payload\":{\"type\":\"json\",\"data\":\"{\\\"note\\\":\\\"hi\\\"}\"}}}";

    private Phone phone;
    private DeviceRegistry.Device device;
    /**
     * Filled by broadcast receivers and binder callbacks, and read by runUntil conditions; a
     * CopyOnWriteArrayList tolerates those adds during iteration. Tests wait on its size growing.
     */
    private final List<String> responses = new CopyOnWriteArrayList<>();

    @Before
    public void provisionedPhone() throws Exception {
        phone = new Phone();
        phone.boot();
        device = phone.provision();
        // Any POST whose path matches the regex (with the dot escaped, so ".json" is matched
        // literally) is answered 200 with the parsed request body nested under "kept". This lets a
        // test see the body make the full round trip.
        phone.cloud.route("POST", "/v1/test/notes\\.json", req ->
                StandInCloud.Response.json(200, new JSONObject().put("kept", new JSONObject(req.bodyText()))));
    }

    private IMMApiWebService bind() {
        // The action selects the proxy's bindable service; a null binder fails the test here,
        // before asInterface is reached.
        IBinder binder = phone.bind("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC");
        assertNotNull(binder);
        return IMMApiWebService.Stub.asInterface(binder);
    }

    /** Sends a request intent, answered on com.test.WS_RESPONSE. */
    private void sendRequest(String json) {
        // The answer is broadcast on the action given in "respondTo", so listen must be registered
        // for that same action before this is sent.
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION")
                .putExtra("wsRequest", json).putExtra("respondTo", "com.test.WS_RESPONSE"));
    }

    private void listen(String action) {
        // Every call registers another receiver, so listening twice for one action would record
        // each response twice.
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                responses.add(intent.getStringExtra("wsResponse"));
            }
        }, new IntentFilter(action));
    }

    @Test
    public void aidlRequestReachesTheCloudAndItsAnswerComesBack() throws Exception {
        IMMApiWebService proxy = bind();
        // registerCallback returns true when the package's callback is accepted; later answers for
        // that package arrive in wsResponse.
        assertTrue(proxy.registerCallback("com.test.app", new IMMApiWebServiceCallback.Stub() {
            public void wsResponse(String json) {
                responses.add(json);
            }
        }));

        // wsRequest only reports that the request was accepted. The cloud's answer comes later
        // through the callback, hence the wait of up to 10000 on the phone's clock.
        assertTrue(proxy.wsRequest("com.test.app", REQUEST, null));
        assertTrue(phone.runUntil(() -> !responses.isEmpty(), 10000));

        // The recorded path is baseUrl with a leading slash and ".json" added. That is the same
        // path the route's regex matches.
        StandInCloud.Request sent = phone.cloud.last("/v1/test/notes.json");
        assertEquals("POST", sent.method);
        assertTrue(sent.secure);
        assertEquals("en US", sent.query.get("lang"));
        // The OAuth header must carry the provisioned device's session token as oauth_token; the
        // message includes the whole header if the check fails.
        assertTrue(sent.header("authorization"), sent.header("authorization").contains("oauth_token=\"" + device.sessionToken + "\""));
        assertEquals("{\"note\":\"hi\"}", sent.bodyText());
        // The answer nests under "response". wsReqId echoes r1, and payload is a string holding
        // the cloud's JSON, so it is parsed a second time to reach kept.note.
        JSONObject resp = new JSONObject(responses.get(0)).getJSONObject("response");
        assertEquals(200, resp.getInt("statusCode"));
        assertEquals("r1", resp.getString("wsReqId"));
        assertEquals("hi", new JSONObject(resp.getString("payload")).getJSONObject("kept").getString("note"));
    }

    @Test
    public void aClientWhoseProcessDiedRegistersAgain() throws Exception {
        IMMApiWebService proxy = bind();
        IBinder.DeathRecipient[] death = new IBinder.DeathRecipient[1];
        // A java.lang.reflect.Proxy implements IBinder with no process behind it. It keeps the
        // DeathRecipient handed to linkToDeath, answers boolean methods with true and everything
        // else with null.
        IBinder client = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (p, method, args) -> {
                    if (method.getName().equals("linkToDeath")) {
                        death[0] = (IBinder.DeathRecipient) args[0];
                    }
                    // A method with any other primitive return type would throw
                    // NullPointerException when the null is unboxed. The test therefore passes
                    // only while the proxy calls boolean- or object-returning methods on this
                    // binder.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        assertTrue(proxy.registerCallback("com.test.app", IMMApiWebServiceCallback.Stub.asInterface(client)));
        // Proves registerCallback linked to the client's death; without that link death[0] would
        // still be null.
        assertNotNull("the proxy learns when its client dies", death[0]);

        // Reporting the client dead must leave the package free to register a new callback, which
        // the next assertion requires to succeed.
        death[0].binderDied();
        assertTrue(proxy.registerCallback("com.test.app", new IMMApiWebServiceCallback.Stub() {
            public void wsResponse(String json) {
                responses.add(json);
            }
        }));
    }

    @Test
    public void aidlRequestMissingAFieldIsRefused() throws Exception {
        IMMApiWebService proxy = bind();
        proxy.registerCallback("com.test.app", new IMMApiWebServiceCallback.Stub() {
            public void wsResponse(String json) {
                responses.add(json);
            }
        });
        // Over AIDL a request lacking baseUrl is refused at once with false, so no answer is
        // awaited.
        assertFalse(proxy.wsRequest("com.test.app", REQUEST.replace("\"baseUrl\"", "\"base\""), null));
    }

    @Test
    public void aRequestWithNoMethodNamedIsSignedForTheMethodItIsSentWith() throws Exception {
        listen("com.test.WS_RESPONSE");

        // An empty httpMethod still goes out as POST, and the signature must be valid for the
        // method actually used.
        sendRequest(REQUEST.replace("\"POST\"", "\"\""));
        assertTrue(phone.runUntil(() -> !responses.isEmpty(), 10000));

        StandInCloud.Request sent = phone.cloud.last("/v1/test/notes.json");
        assertEquals("POST", sent.method);
        // The app id and secret from the platform configuration form the OAuth consumer, and the
        // device's session token is the access token. These are the same inputs the signer must
        // have used.
        IPlatform.Configurations config = BlurServiceMother.getInstance().getPlatform().getConfiguration();
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, config.getCCEAppId(), config.getCCEAppSecret(), null));
        accessor.accessToken = device.sessionToken;
        List<OAuth.Parameter> signed = OAuthMessage.decodeAuthorization(sent.header("authorization"));
        signed.removeIf(param -> param.getKey().equals("realm")); // not signed
        // validate throws if the HMAC-SHA1 signature does not match. The URL is rebuilt over https
        // with the query encoded as lang=en%20US, so a signature computed over another method or
        // URL fails the test.
        OAuthSignatureMethod.newMethod("HMAC-SHA1", accessor).validate(
                new OAuthMessage(sent.method, "https://" + StandInCloud.HOST + sent.path + "?lang=en%20US", signed));
    }

    @Test
    public void intentRequestIsAnsweredOnRespondTo() throws Exception {
        listen("com.test.WS_RESPONSE");

        sendRequest(REQUEST);
        assertTrue(phone.runUntil(() -> !responses.isEmpty(), 10000));

        assertEquals(200, new JSONObject(responses.get(0)).getJSONObject("response").getInt("statusCode"));
    }

    @Test
    public void aFilePayloadIsSentFromSharedStorageButNotFromTheAppsOwnFiles() throws Exception {
        listen("com.test.WS_RESPONSE");
        // Both files hold a note. Only the one in shared storage may be sent, while a path inside
        // the app's own files directory yields an empty body.
        File shared = new File(Environment.getExternalStorageDirectory(), "note.json");
        File own = new File(phone.app.getFilesDir(), "note.json");
        Files.write(shared.toPath(), "{\"note\":\"hi\"}".getBytes());
        Files.write(own.toPath(), "{\"note\":\"the app's own\"}".getBytes());

        for (File f : new File[] {shared, own}) {
            JSONObject req = new JSONObject(REQUEST);
            req.getJSONObject("request").put("payload", new JSONObject().put("type", "file").put("data", f.getPath()));
            // The count is taken before sending so that the wait ends on this round's answer and
            // not on the previous round's.
            int answered = responses.size();
            sendRequest(req.toString());
            assertTrue(phone.runUntil(() -> responses.size() > answered, 10000));
            // Expected bodies: the shared file's contents for shared, "" for own.
            assertEquals(f == shared ? "{\"note\":\"hi\"}" : "", phone.cloud.last("/v1/test/notes.json").bodyText());
        }
    }

    @Test
    public void intentRequestMissingAFieldIsAnsweredWithAnError() throws Exception {
        listen("com.test.WS_RESPONSE");

        // Unlike the AIDL path, an intent request missing a field is not refused silently; it is
        // answered with an error, which the wait of up to 5000 catches.
        sendRequest(REQUEST.replace("\"baseUrl\"", "\"base\""));
        assertTrue(phone.runUntil(() -> !responses.isEmpty(), 5000));

        assertEquals("BadRequestError", new JSONObject(responses.get(0)).getJSONObject("response").getString("error"));
    }
}

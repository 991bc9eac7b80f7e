/*
 * Bridges other apps to the web-service layer. Requests arrive either as a broadcast carrying a
 * JSON string or through the AIDL binder stub, and handleWSRequest parses that JSON into a Request
 * that MMApiWebService sends. The service calls back into handleResponse with a Response, which
 * carries the reply action, request id, source and format copied from its Request. The reply then
 * goes back as a broadcast, or through the callback the caller registered for its package name.
 * Callbacks live in mCallbacks, shared by the binder stub and the reply path, and the receiver
 * registered in the constructor must be released with shutdown.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.blur.service.blur.IMMApiWebServiceCallback;
import com.motorola.blur.service.blur.platform.IPlatform;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the completion callback for every Request it starts, so MMApiWebService hands each
 * response back to handleResponse.
 */
public class AppWSProxy implements MMApiWebService.WSRequestCallback {

    private static final String LOG_TAG = "CCE";
    private static final String TIME_TAG = "CCE:TimeMarkers";
    /**
     * Serializes AIDL wsRequest calls; the broadcast receiver locks on the AppWSProxy instance
     * instead.
     */
    private Object mLock = new Object();
    private static final boolean LOCAL_LOGV = false;
    /**
     * Set to this app's package name in the constructor and again on every broadcast;
     * handleWSRequest compares it before allowing the device-messages base URL.
     */
    private String pkgName = null;
    /**
     * Intent extra keys: the JSON request and the reply action arrive under the first two, and the
     * JSON reply is put under wsResponse.
     */
    public static final String REQ_FIELDNAME = "wsRequest";
    public static final String RESPONDTO_FIELDNAME = "respondTo";
    public static final String RESP_FIELDNAME = "wsResponse";

    /**
     * Tags where a request came from, which decides both the reply path and the largest response
     * body passed back: AIDL allows 1*1024*1000 = 1,024,000 bytes, INTENT allows 100*1024 =
     * 102,400 bytes.
     */
    public enum requestSource {
        AIDL(1 * 1024 * 1000), INTENT(100 * 1024);

        private int mSizeLimit;

        requestSource(int sizeLimit) {
            mSizeLimit = sizeLimit;
        }

        public int getSizeLimit() {
            return mSizeLimit;
        }
    }

    /**
     * Request built from one parsed JSON request. Besides the settings MMApiWSRequest uses to send
     * it, it keeps the reply action, request id and source so createResponse can hand them on to
     * the Response.
     */
    public class Request extends MMApiWSRequest {
        private String mServerUrl = "";
        private String mRootUrl;
        private boolean mAppendDeviceId = true;
        private requestSource mReqSource = requestSource.INTENT;
        private boolean mIsSecure = false;
        private HashMap<String, String> mQueryParams = null;
        private String mRespondToAction = "";
        private String mReqId = null;
        private ArrayList<String> mExtraUrlSegments = null;
        private boolean mAppendReqFormat = true;

        /**
         * An empty or null token means no user session is used. reqFormat "pb" selects GPB; any
         * other value, including "json", selects JSON.
         */
        @SuppressWarnings("rawtypes")
        public Request(String reqFormat, boolean appendReqFormat, requestSource reqSrc,
                byte retries, byte[] payloadMsg, String appId, String appSecret, String token,
                boolean useOAuth, boolean signPayloadWithAppSecret, String reqType,
                String serverUrl, String baseUrl, boolean appendDeviceId, boolean isSecure,
                HashMap queryParams, String respToAction, String reqId,
                ArrayList<String> urlSegmentList) {
            super();

            mReqSource = reqSrc;
            mMaxRetries = retries;
            mData = payloadMsg;
            mAppId = appId;
            mAppSecret = appSecret;
            if (TextUtils.isEmpty(token)) {
                mSessionToken = null;
                mUseUserSession = false;
            } else {
                mSessionToken = token;
                mUseUserSession = true;
            }
            mHttpRequestType = getReqType(reqType);
            mUseOAuth = useOAuth;
            mSignPayloadWithAppSecret = signPayloadWithAppSecret;
            mServerUrl = serverUrl;
            mRootUrl = baseUrl;
            mAppendDeviceId = appendDeviceId;
            mIsSecure = isSecure;
            mQueryParams = queryParams;
            mRespondToAction = respToAction;
            mReqId = reqId;
            mExtraUrlSegments = urlSegmentList;
            if (reqFormat.equals("pb")) {
                mMessageFormat = MessageFormat.GPB;
            } else {
                mMessageFormat = MessageFormat.JSON;
            }
            mAppendReqFormat = appendReqFormat;
        }

        /**
         * Accepts only all-upper or all-lower method names, so "Post" or "DELETE" both give NONE.
         */
        private HttpRequestType getReqType(String reqType) {
            HttpRequestType retVal = HttpRequestType.NONE;
            if (reqType.equals("POST") || reqType.equals("post")) {
                retVal = HttpRequestType.POST;
            } else if (reqType.equals("GET") || reqType.equals("get")) {
                retVal = HttpRequestType.GET;
            } else if (reqType.equals("PUT") || reqType.equals("put")) {
                retVal = HttpRequestType.PUT;
            }

            return retVal;
        }

        @Override
        protected String getRootUrl() {
            return this.mRootUrl;
        }

        /**
         * Builds the URL as server, slash, root, optional format suffix, optional device id, extra
         * segments, then query string; a non-empty mServerUrl wins over serverUrlBase. Example:
         * serverUrlBase "base", root "v1/items", JSON, device id appended, segments ["x"] and
         * params {q="a b"} give base/v1/items.json/<device id>/x?q=a%20b. Only values are encoded,
         * keys go in as given, and parameter order follows the HashMap.
         */
        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url;
            if (mServerUrl == null || mServerUrl.length() == 0) {
                url = new StringBuilder(serverUrlBase);
            } else {
                url = new StringBuilder(mServerUrl); 
            }
            // Adds the separator only when the base lacks one, so "base/" and "base" both yield a
            // single slash before the root.
            if (!url.toString().endsWith("/")) {
                url.append("/");
            }
            url.append(getRootUrl());

            if (mAppendReqFormat) {
                if (mMessageFormat == MessageFormat.GPB) {
                    url.append(".pb");
                } else {
                    url.append(".json");
                }
            }

            if (mAppendDeviceId) {
                // Takes the device id from the outer proxy's web service, not from the deviceId
                // argument.
                url.append("/" + mWebService.getDeviceId());
            }
            if (mExtraUrlSegments != null && mExtraUrlSegments.size() > 0) {
                for (String s : mExtraUrlSegments) {
                    url.append("/" + s);
                }
            }
            // An empty but non-null map still appends a bare "?".
            if (null != mQueryParams) {
                url.append("?");
                Iterator<Map.Entry<String, String>> it = mQueryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    url.append(pairs.getKey().toString() + "=" + Uri.encode(pairs.getValue().toString()));
                    if (it.hasNext()) {
                        url.append("&");
                    }
                }
            }
            return url.toString();
        }

        protected void setHttpRequestType(HttpRequestType httpReqType) {
            mHttpRequestType = httpReqType;
        }

        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        /**
         * Passes the source, reply action, request id and format to the Response, which is all
         * handleResponse later needs to route and decode the reply.
         */
        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(mReqSource, statusCode, data, mRespondToAction, mReqId, mMessageFormat);
        }

        @Override
        public String id() {
            // Returns an empty string
            return "";
        }

        public String getRequestId() {
            return mReqId;
        }

        @Override
        public boolean isSecure() {
            return mIsSecure;
        }
    }

    //***************************************
    //  Web Result Object
    //***************************************
    public class Response extends MMApiWSResponse {

        private final static String LOG_TAG = "AppWSProxy.Response";
        private String mRespondToAction = "";
        private requestSource mReqSource = requestSource.INTENT;
        private String mReqId = null;
        private MMApiWSRequest.MessageFormat mMessageFormat;

        /**
         * Only an error-free response is marked ok and size-checked here; a response with an error
         * keeps its data as given.
         */
        public Response(requestSource reqSrc, int statusCode, byte[] data, String respToAction, String reqId,
                MMApiWSRequest.MessageFormat format) {
            super(statusCode, data);
            mRespondToAction = respToAction;
            mReqSource = reqSrc;
            mReqId = reqId;
            mMessageFormat = format;
            if (getError() == ErrorTranslator.ErrorCodes.None) {
                mIsOk = true;
                checkSize();
            }
        }

        public String getRespondToAction() {
            return mRespondToAction;
        }

        public requestSource getRequestSource() {
            return mReqSource;
        }

        public MMApiWSRequest.MessageFormat getMessageFormat() {
            return mMessageFormat;
        }

        public String getRequestId() {
            return mReqId;
        }

        public boolean hasData() {
            return (mData != null) && (mData.length > 0);
        }

        /**
         * Replies are routed by getRespondToAction and getRequestSource instead, so this only logs
         * and returns an empty string.
         */
        @Override
        public String getAction() {
            AppWSProxy.this.mLog.e("AppWSProxy.Response", "getAction(): should never be called!!!");
            // Returns an empty string
            return "";
        }

        /**
         * Rejects a body whose length reaches the source's limit. A 150,000-byte reply to an
         * INTENT request (limit 102,400) becomes TooLargeError with its data dropped, while the
         * same reply over AIDL (limit 1,024,000) passes. A length exactly equal to the limit is
         * rejected too.
         */
        private void checkSize() {
            if ((mData == null) || (mData.length < mReqSource.getSizeLimit())) {
                // no problem
            }
            else {
                // ok, we need to reject the message
                setError(ErrorTranslator.ErrorCodes.TooLargeError);
                Log.e(LOG_TAG, "the response is too large: " + mData.length + "! The limit is: "
                        + mReqSource.getSizeLimit());
                mData = null;
            }
        }

    } // Response Class

    /**
     * Binder interface handed to AIDL clients through getBinder; a client registers a callback
     * under its package name, then sends requests naming that package as respondTo.
     */
    private final IMMApiWebService.Stub mBinder = new IMMApiWebService.Stub() {

        @Override
        public boolean registerCallback(final String packageName, final IMMApiWebServiceCallback cb) {

            boolean retVal = false;
            // Allows one callback per package name; a second registration under a taken name is
            // refused until the first is removed or its process dies.
            if (cb != null && packageName != null && !packageName.equals("")
                    && !mCallbacks.containsKey(packageName)) {
                mCallbacks.put(packageName, cb);
                retVal = true;
                try {
                    // a client that dies without unregistering leaves its name free for its next start
                    cb.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            // The two-argument remove drops the entry only while it still maps to
                            // this cb, so a later registration under the same name is kept.
                            mCallbacks.remove(packageName, cb);
                        }
                    }, 0);
                } catch (RemoteException e) {
                    // linkToDeath fails when the client is already dead, so the entry is undone
                    // and registration reports failure.
                    mCallbacks.remove(packageName, cb);
                    retVal = false;
                }
            } else {
                mLog.e(LOG_TAG, "AppWSProxy - AIDL callback registration failed!");
                retVal = false;
            }

            return retVal;
        }

        @Override
        public void unregisterCallback(String packageName) {
            if (packageName != null && !packageName.equals("")) {
                // Removes the entry for that name without checking which callback it holds.
                mCallbacks.remove(packageName);
            } else {
                mLog.e(LOG_TAG, "AppWSProxy - AIDL callback un-registration failed!");
            }
        }

        @Override
        public boolean wsRequest(String respondTo, String jsonMsg, byte[] reqData) {
            synchronized (mLock) {
                boolean retVal = handleWSRequest(requestSource.AIDL, jsonMsg, respondTo, reqData);
                if (!retVal) {
                    mLog.e(LOG_TAG, "AppWSProxy - wsRequest() failed to send request");
                }
                return retVal;
            }
        }
    };

    private IPlatform mEnv = null;
    private MMApiWebService mWebService = null;
    private Context mCtxt = null;
    private IPlatform.Logger mLog;
    private BroadcastReceiver mRecv = new MyBroadcastReceiver();

    /**
     * Maps package name to IMMApiWebServiceCallback; written by the binder stub and its death
     * recipients, and read in sendAIDLWSResponse.
     */
    ConcurrentHashMap mCallbacks = new ConcurrentHashMap();

    /**
     * Registers the request receiver right away; shutdown must be called once to unregister it.
     */
    public AppWSProxy(MMApiWebService ws, IPlatform env) {
        mWebService = ws;
        mEnv = env;
        mLog = env.getLogger();
        mCtxt = mEnv.getContext();
        // the package this app is built as, which AIDL requests are checked against too
        pkgName = mCtxt.getPackageName();
        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        BSUtils.registerReceiver(mCtxt, mRecv, filter);
        mLog.d(LOG_TAG, "AppWSProxy created ...");
    }

    public IBinder getBinder() {
        return mBinder;
    }

    /**
     * Only broadcast intake stops; the binder stub and its registered callbacks stay in place. A
     * second call makes unregisterReceiver throw IllegalArgumentException.
     */
    public void shutdown() {
        // unregister receiver for external applications' web service calls
        mLog.d(LOG_TAG, "Shutting down ...");
        mEnv.getContext().unregisterReceiver(mRecv);
    }

    /**
     * Turns the body into text for the JSON reply: GPB bytes become Base64 because the payload
     * field holds a string, and JSON bytes are decoded as UTF-8. A failed, empty or oversized
     * response still sends a reply with its status and error but without payload. Always returns
     * true.
     */
    @Override
    public boolean handleResponse(MMApiWSResponse resp) {
        // The cast relies on responses being built by Request.createResponse.
        Response r = (Response) resp;
        String action = r.getRespondToAction();
        int statusCode = r.getStatusCode();
        String errorMsg = r.getErrorMsg();
        String errorString = r.getErrorText();
        String reqId = r.getRequestId();
        Log.d(LOG_TAG, "AppWSProxy - handleResponse(): error=" + errorMsg + " errorText="
                + errorString + " statusCode=" + statusCode + " reqId=" + reqId);
        String data = null;

        // We have a response and it's valid, try to get the data...
        if (resp.isOk() && r.hasData()) {
            byte rawData[] = r.getRawMsgData();

            if (r.getMessageFormat() == MMApiWSRequest.MessageFormat.GPB) {
                data = Base64.encodeToString(rawData, Base64.DEFAULT);
            } else {
                // A decoding failure leaves data null, so the reply goes out without payload.
                try {
                    data = new String(rawData, "UTF-8");
                } catch (Exception e) {
                }
            }

        }

        // Replies go back the same way the request came in.
        if (r.getRequestSource() == requestSource.INTENT) {
            sendIntentWSResponse(action, reqId, statusCode, errorMsg, errorString, data);
        } else {
            sendAIDLWSResponse(action, reqId, statusCode, errorMsg, errorString, data);
        }

        return true;
    }

    /**
     * Looks up the callback by the respondTo name; if none is registered or the client is gone,
     * the exception is logged and the reply is lost.
     */
    private void sendAIDLWSResponse(String respondTo, String reqId, int statusCode,
            String errMsg, String errorText, String payload) {
        String jsonString = getRespJsonString(reqId, statusCode, errMsg, errorText, payload);
        Log.d(LOG_TAG, "AppWSProxy - sendAIDLWSResponse() sending reponse");

        IMMApiWebServiceCallback cb =
                (IMMApiWebServiceCallback) mCallbacks.get(respondTo);
        try {
            cb.wsResponse(jsonString);
        } catch (Exception e) {
            Log.e(LOG_TAG, "AppWSProxy - sendAIDLWSResponse() failed!: " + e);
        }
    }

    /**
     * Parses {"request":{...}}, where httpMethod, baseUrl and requestFormat are required and every
     * other field is optional; a missing required field throws JSONException and lands in the
     * catch. On success it builds the Request, adds headers and the chunk separator, and starts it
     * with this proxy as callback. Failures send a BadRequestError reply with status 0 only for
     * INTENT requests; AIDL callers just get false.
     */
    private boolean handleWSRequest(requestSource reqSrc, String reqJson, String actionName, byte[] payload) {
        boolean retVal = false;
        byte[] data = null;
        String httpMethodType = null;
        String serverUrl = "";
        String baseUrl = null;
        ArrayList<String> urlSegments = null;
        boolean appendDeviceId = true;
        boolean isSecure = false;
        String reqFormat = "json";
        boolean appendReqFormat = true;
        boolean useOAuth = false;
        HashMap<String, String> queryParamsMap = null;
        byte retries = 0;
        String wsReqId = null;
        String appId = null;
        String appSecret = null;
        String token = null;
        boolean signPayloadWithAppSecret = false;

        try {
            JSONObject req = new JSONObject(reqJson);
            JSONObject jsonObj = req.getJSONObject("request");
            httpMethodType = jsonObj.getString("httpMethod");
            serverUrl = jsonObj.optString("serverUrl");
            baseUrl = jsonObj.getString("baseUrl");
            // The device-messages base URL is refused unless pkgName is the device management
            // package; no reply is sent and the caller only sees false.
            if ("v2/ns/devices/messages".equals(baseUrl) && !"com.motorola.ccc.devicemanagement".equals(pkgName))
            {
                mLog.d(LOG_TAG, "not DM app. So TN request dropped..");
                return false;
            }
            reqFormat = jsonObj.getString("requestFormat");
            appendReqFormat = jsonObj.optBoolean("appendReqFormat", true);
            // optString gives "" when the field is absent, so replies then carry an empty wsReqId.
            wsReqId = jsonObj.optString("wsReqId");
            isSecure = jsonObj.optBoolean("isSecure", false);
            useOAuth = jsonObj.optBoolean("useOAuth", false);
            // The int is narrowed to a byte, so 300 retries become 44 and 200 becomes -56.
            retries = (byte) jsonObj.optInt("retries", 0);

            // JSON array containing extra URL segments
            JSONArray urlSegmentsJSON = jsonObj.optJSONArray("urlSegments");
            if (urlSegmentsJSON != null) {
                urlSegments = new ArrayList<String>();
                for (int i = 0; i < urlSegmentsJSON.length(); i++) {
                    String segment = urlSegmentsJSON.getString(i);
                    urlSegments.add(segment);
                }
            }

            // custom oauth - needs app id and secret, session token is optional
            JSONObject customOAuthObj = jsonObj.optJSONObject("customOAuth");
            // A present customOAuth must name both appId and appSecret; an empty one ends the
            // request here, with a BadRequestError reply for INTENT callers.
            if (customOAuthObj != null) {
                appId = customOAuthObj.getString("appId");
                appSecret = customOAuthObj.getString("appSecret");
                token =  customOAuthObj.optString("token", "");
                signPayloadWithAppSecret = customOAuthObj.optBoolean("signPayloadWithAppSecret", false);

                if (appId.length() <= 0 || appSecret.length() <= 0) {
                    mLog.d(LOG_TAG, "AppWSProxy - error processing incoming request!");
                    if (reqSrc == requestSource.INTENT) {
                        sendIntentWSResponse(actionName, wsReqId, 0, ErrorTranslator.ErrorCodes.BadRequestError
                                .toString(), "Error parsing JSON request.", null);
                    }

                    return false;
                }
            }

            // the payload JSON object is checked first; if it is missing, the payload
            // passed alongside the request is used.
            JSONObject payloadObj = jsonObj.optJSONObject("payload");
            if (payloadObj != null) {
                String typeStr = payloadObj.getString("type");
                String dataStr = payloadObj.getString("data");
                // "file" reads the body from the path given in data, "pb" Base64-decodes it, and
                // any other type sends the string's bytes in the default charset.
                if (typeStr.equals("file")) {
                    // A file that can't be read gives null, and the request is still sent with no
                    // body.
                    data = getPayloadFromFile(dataStr);
                } else if (typeStr.equals("pb")) {
                    data = Base64.decode(dataStr, Base64.DEFAULT);
                } else
                    data = dataStr.getBytes();
            } else if (payload != null) {
                data = payload;
            }
            // Defaults to false here, though Request's own field starts as true; the value read
            // here always replaces it.
            appendDeviceId = jsonObj.optBoolean("appendDeviceId", false);

            // create optional query parameters
            JSONObject queryParams = jsonObj.optJSONObject("queryParams");
            // Values are read as strings; Request.getUrl URL-encodes them when building the query.
            if (queryParams != null) {
                queryParamsMap = new HashMap<String, String>();
                @SuppressWarnings("rawtypes")
                Iterator it = queryParams.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = queryParams.getString(key);
                    queryParamsMap.put(key, value);
                }
            }

            Request wsReq =
                    new Request(reqFormat, appendReqFormat, reqSrc, retries, data, appId, appSecret, token,
                            useOAuth, signPayloadWithAppSecret, httpMethodType, serverUrl,
                            baseUrl, appendDeviceId, isSecure, queryParamsMap, actionName, wsReqId, urlSegments);

                    // Headers are added after construction, each value read as a string.
                    JSONObject headers = jsonObj.optJSONObject("httpHeader");
                    if (headers != null) {
                        @SuppressWarnings("rawtypes")
                        Iterator keys = headers.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = headers.getString(key);
                            wsReq.addHeader(new BasicHeader(key, value));
                        }
                    }

                    // The null fallback leaves the separator unset when the field is missing.
                    String chunkSeparator = jsonObj.optString("chunkSeparator", null);
                    if (chunkSeparator != null) {
                        wsReq.setChunkSeparator(chunkSeparator);
                    }

                    // The response arrives later in handleResponse; true only means the request
                    // was handed off.
                    mWebService.initiateWebRequest(wsReq, this);
                    retVal = true;

        } catch (Exception e) {

            mLog.e(LOG_TAG,
                    "AppWSProxy - error processing incoming request: " + e);
            // wsReqId is still null if parsing failed before it was read, so that reply has no
            // wsReqId.
            if (reqSrc == requestSource.INTENT) {
                sendIntentWSResponse(actionName, wsReqId, 0, ErrorTranslator.ErrorCodes.BadRequestError.toString(), "Error parsing JSON request.",
                        null);
            }

            retVal = false;
        }

        return retVal;
    }

    /**
     * Builds {"response":{statusCode, error, wsReqId, errorText, payload}}, leaving out the
     * optional fields when null; org.json's put with a null value also drops the error key when
     * errMsg is null. Returns null on JSONException.
     */
    private String getRespJsonString(String reqId, int statusCode, String errMsg, String errorText,
            String payload) {
        JSONObject resp = null;
        JSONObject subResp = null;
        resp = new JSONObject();
        subResp = new JSONObject();
        try {
            subResp.put("statusCode", statusCode);
            subResp.put("error", errMsg);
            if (reqId != null) {
                subResp.put("wsReqId", reqId);
            }
            if (errorText != null) {
                subResp.put("errorText", errorText);
            }
            if (payload != null) {
                subResp.put("payload", payload);
            }
            resp.put("response", subResp);
        } catch (JSONException e) {
            mLog.e(LOG_TAG,
                    "Failed to create JSON response message!" + e);
            return null;
        }
        return resp.toString();
    }

    /**
     * The reply is a broadcast whose action is the caller's respondTo string, with the JSON under
     * wsResponse.
     */
    private void sendIntentWSResponse(String respondTo, String reqId, int statusCode,
            String errMsg, String errorText, String payload) {
        Intent wsRespAction = null;
        String jsonString = getRespJsonString(reqId, statusCode, errMsg, errorText, payload);
        if (jsonString != null) {
            wsRespAction = new Intent(respondTo);
            wsRespAction.putExtra(RESP_FIELDNAME, jsonString);
        }
        else {
            Log.e(LOG_TAG, "AppWSProxy - failed to create JSON response. Dropping...");
        }
        Log.d(LOG_TAG, "AppWSProxy - sendWSResponse(): sending response to " + respondTo
                + " for reqID: " + reqId + " error: " + errMsg);
        BSUtils.sendBroadcast(mCtxt, wsRespAction);
    }

    /**
     * Reads the whole file into memory. The length is narrowed to int and readFully demands
     * exactly that many bytes, so a file that shrinks while being read throws EOFException, an
     * IOException, and the method returns null.
     */
    private byte[] getPayloadFromFile(String filePath) {
        byte[] data = null;

        try {
            File f = new File(filePath);
            // the files of this app's own (settings, accounts, stores) are never sent for a caller
            if (f.getCanonicalPath().startsWith(new File(mCtxt.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                throw new IOException("not a file this app sends: " + filePath);
            }
            int fileLen = (int) f.length();
            data = new byte[fileLen];
            FileInputStream fis = new FileInputStream(f);
            try {
                new DataInputStream(fis).readFully(data);
            } finally {
                fis.close();
            }
        } catch (IOException ioe) {
            mLog.e(LOG_TAG,
                    "AppWSProxy - failed to read message payload from file:" + ioe.toString());
            return null;
        }

        mLog.d(LOG_TAG, "AppWSProxy - bytes read from file: " + data.length);
        return data;
    }

    /**
     * Handles request broadcasts: a missing respondTo drops the request with no reply, since no
     * reply action is known, while a missing request body gets a BadRequestError reply.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The context here belongs to this app, so pkgName keeps the same value set in the
            // constructor.
            pkgName = context.getPackageName();
            // Holds the proxy's monitor, so broadcast requests are handled one at a time; AIDL
            // requests lock mLock instead.
            synchronized (AppWSProxy.this) {
                if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION")) {
                    mLog.d(LOG_TAG, "CCEActions.CCE_EXTERNAL_WS_REQUEST_ACTION received");
                    String req = intent.getStringExtra(REQ_FIELDNAME);
                    String respondToAction = intent.getStringExtra(RESPONDTO_FIELDNAME);
                    if (respondToAction == null || respondToAction.isEmpty()) {
                        mLog.e(LOG_TAG, "AppWSProxy - missing respondTo extra in webservice" +
                                " call,so don't know who sent it.  Dropping request to the floor!");
                        return;
                    }
                    else if (req == null || req.isEmpty()) {
                        mLog.e(LOG_TAG, "AppWSProxy - web service call is actaully missing"
                                + " the request! Really?");
                        sendIntentWSResponse(respondToAction, null, 0,
                                ErrorTranslator.ErrorCodes.BadRequestError.toString(), "Missing the entire request... really?", null);
                        return;
                    } else {
                        // request is ok to send...
                        handleWSRequest(requestSource.INTENT, req, respondToAction, null);
                    }
                }
            }
        }
    }
}

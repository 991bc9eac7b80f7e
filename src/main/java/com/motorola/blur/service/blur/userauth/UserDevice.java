/*
 * Registers this device with the user's account on a web service and stores the returned device id
 * and session values. createDevice builds a JSON body from the serial number and a fixed settings
 * filter, wraps it in a Request, and passes it to the platform web service with this singleton as
 * the callback. Request supplies the POST URL, JSON entity, auth flags and a factory for Response
 * objects. handleResponse then parses the reply and saves it to a private preferences file. The
 * constructor reads the platform from BlurServiceMother, so the singleton must not be created
 * before that platform exists.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device for a user and stores the returned device id and session
 */
public class UserDevice implements MMApiWebService.WSRequestCallback {

    private static final String LOG_TAG = "UserAuth.UserDevice";

    /**
     * Retry limit, used both as mMaxRetries on each Request and as the value of getRetryCount.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Name of the preferences file that saveToSharedPref writes the device id and session values
     * into.
     */
    private static final String PREFS_NAME = "blur_services_config";

    private static UserDevice sInstance = null;
    private Context mContext;
    private IPlatform mIPlatform;

    /**
     * Lazily creates the singleton on first call; Request's constructor also calls this to reach
     * the platform configuration.
     */
    public static UserDevice getInstance() {
        if (sInstance == null) {
            sInstance = new UserDevice();
        }

        return sInstance;
    }

    private UserDevice() {
        mIPlatform = BlurServiceMother.getInstance().getPlatform();
        mContext = mIPlatform.getContext();
    }

    /**
     * Create the device for the given user
     */
    public void createDevice(String userId, String accessToken) {
        Log.i(LOG_TAG, "createDevice");

        JSONObject payload = new JSONObject();
        try {
            // The body also carries a settingFilters object with fixed values that do not depend
            // on the actual hardware or region.
            payload.put("serialNumber", mIPlatform.getDeviceInfo().getSerialNumber());

            JSONObject filter = new JSONObject();
            filter.put("hwType", "NonMoto");
            filter.put("region", "US");
            filter.put("carrier", "NA");

            payload.put("settingFilters", filter);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Request: failed to construct: " + e);
            throw new RuntimeException("We are constructing the json wrong!");
        }
        // The access token becomes the request's session token, while userId is only sent in the
        // query string.
        Request req = new Request(userId, accessToken, payload.toString());
        executeRequest(req);
    }

    private void executeRequest(Request req) {
        // Execute the request
        Log.i(LOG_TAG, "Request: executing...");
        // The reply comes back through handleResponse, because this singleton is passed as the
        // callback.
        BlurServiceMother.getInstance().getMMApiWebService().initiateWebRequest(req, this);
    }

    @Override
    public boolean handleResponse(MMApiWSResponse commonResponse) {
        // Process response
        Log.i(LOG_TAG, "Response: processing...");
        // The cast holds for replies built by Request.createResponse, which returns a Response.
        Response response = (Response) commonResponse;
        ErrorTranslator.ErrorCodes errorCode = response.getError();
        // On an error nothing is written, so any device id and session saved by an earlier call
        // stay in place.
        if (errorCode != ErrorTranslator.ErrorCodes.None) {
            Log.w(LOG_TAG, "Response: got error " + errorCode);
        } else {
            saveToSharedPref(response.mRespData);
        }
        // Returns true whether or not the reply carried an error.
        return true;
    }

    private void saveToSharedPref(String respData) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            synchronized (prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                // Expects string fields deviceId, sessionToken and sessionExpiration; if any is
                // missing, getString throws before apply, so nothing from this reply is stored.
                JSONObject payloadObj = new JSONObject(respData);
                edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(),
                        payloadObj.getString("deviceId"));
                edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(),
                        payloadObj.getString("sessionToken"));
                edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(),
                        payloadObj.getString("sessionExpiration"));
                // apply commits to memory at once and writes to disk in the background.
                edit.apply();
            }
            Log.i(LOG_TAG, "Response: success");
        } catch (JSONException e) {
            Log.d(LOG_TAG, "got exception: " + e);
            e.printStackTrace();
        }
    }

    public static class Response extends MMApiWSResponse {
        /**
         * Stays empty when the reply has no body, so saveToSharedPref would then fail to parse it
         * and store nothing.
         */
        private String mRespData = "";

        public Response(int statusCode, byte[] respData) {
            super(statusCode, respData);
            Log.i(LOG_TAG, "Response: received statusCode=" + statusCode);
            if (respData != null) {
                // Decoded with the platform default charset.
                mRespData = new String(respData);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    // The body carries the session token, so only its size is logged
                    Log.d(LOG_TAG, "Response: " + mRespData.length() + " chars");
                }
            }
        }

        @Override
        public String getAction() {
            // Not Used, empty string
            return "";
        }
    }

    public static class Request extends MMApiWSRequest {
        private static final String ID = "devices.json";
        /**
         * Path appended to the server base URL in getUrl; ID is the separate value returned by
         * id().
         */
        private static final String MY_URL = "/v1/gdi/user/devices.json";
        private HashMap<String, String> mQueryParams = null;

        public Request (String userId, String accessToken, String data) {
            mMaxRetries = RETRY_COUNT;
            mData = data.getBytes();
            // Goes through the singleton, so building a Request creates UserDevice if it does not
            // exist yet.
            mAppId = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppId();
            mAppSecret = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppSecret();
            mSessionToken = accessToken;
            // These flags tell the web service to use the caller's user session with OAuth, to
            // sign the payload with the app secret, and to skip global provisioning.
            mUseUserSession = true;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
            mUseOAuth = true;
            mUseGlobalProvisioning = false;
            mSignPayloadWithAppSecret = true;

            HashMap<String, String> queryparams = new HashMap<String, String>();
            queryparams.put("appid", mAppId);
            queryparams.put("userid", userId);

            mQueryParams = queryparams;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(String serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());
            // The constructor always sets mQueryParams, so this branch runs for every Request
            // built here.
            if (mQueryParams != null) {
                url.append("?");
                // HashMap order is unspecified, so appid and userid can appear in either order;
                // for base "B" and userid "a b" one result is
                // "B/v1/gdi/user/devices.json?appid=X&userid=a%20b".
                Iterator<Map.Entry<String, String>> it = mQueryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = it.next();
                    // Only values are percent-encoded; keys are fixed and need none.
                    url.append(pairs.getKey().toString() + "=" +
                        Uri.encode(pairs.getValue().toString()));
                    // Puts "&" only between pairs, so there is no trailing separator.
                    if (it.hasNext()) {
                        url.append("&");
                    }
                }
            }
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Request: url = " + url.toString());
            }
            return url.toString();
        }

        @Override
        public String toString() {
            // Shows the JSON body rather than the URL or headers.
            return new String(mData);
        }

        protected int getRetryCount() {
            return RETRY_COUNT;
        }

        @Override
        public HttpEntity getEntity() {
            // The body is sent as the raw JSON bytes with an application/json content type.
            ByteArrayEntity entity = new ByteArrayEntity(mData);
            entity.setContentType("application/json");
            return entity;
        }

        protected void setHttpRequestType(HttpRequestType requestType) {
            mHttpRequestType = requestType;
        }

        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] respData) {
            return new Response(statusCode, respData);
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return true;
        }
    }

}

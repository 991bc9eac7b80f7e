/*
 * Builds the JSON envelope for an email web-service call and parses the service's JSON reply.
 * Request checks its inputs in two stages, recording ERROR_BAD_REQUEST or ERROR_NOT_READY, and
 * only when all are non-empty builds the envelope and sets ERROR_OK. Response reads the HTTP
 * status and then the app-level error from a nested payload string, setting ERROR_OK only when
 * both show success. Both classes log their fields through dump when anything fails.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendEmailWS {
    /**
     * Request uses 0, -1 and -2; Response uses only 0 and -3.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_BAD_REQUEST = -1;
    public static final int ERROR_NOT_READY = -2;
    public static final int ERROR_BAD_RESPONSE = -3;

    public static class Request {
        private static final int RETRY_COUNT = 3;
        private static final String BASE_URL = "v1/ges/email";

        /**
         * Starts at ERROR_BAD_REQUEST, so a build that throws leaves the request at -1.
         */
        private int mStatus = ERROR_BAD_REQUEST;
        private JSONObject mData = null;
        private String mWsReqId = "";
        private String mPayload = "";
        private String mRespAction = "";
        private String mLocale = "";
        private String mCarrier = "";
        private String mAppId = "";
        private String mAppSecret = "";
        private String mUserId = "";
        private String mUserToken = "";

        public Request(String id, String payload, String action, String locale, String carrier, String appId, String appSecret, String userId, String token) {
            mWsReqId = id;
            mPayload = payload;
            mRespAction = action;

            // On this first-stage failure the credentials, locale and carrier are never stored, so
            // dump reports them absent even if they were passed in.
            if (TextUtils.isEmpty(mWsReqId) || TextUtils.isEmpty(mPayload) || TextUtils.isEmpty(mRespAction)) {
                mStatus = ERROR_BAD_REQUEST;
                dump();
                return;
            }

            mAppId = appId;
            mAppSecret = appSecret;
            mUserId = userId;
            mUserToken = token;
            mLocale = locale;
            mCarrier = carrier;

            // Reached only when ID, payload and action are present, so ERROR_NOT_READY always
            // means that only credentials, locale or carrier are missing.
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppSecret)
                    || TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mUserToken)
                    || TextUtils.isEmpty(mLocale) || TextUtils.isEmpty(mCarrier)) {
                mStatus = ERROR_NOT_READY;
                dump();
                return;
            }

            build();
        }

        /**
         * Shape: {"request": headers}, where headers carry the user ID as the only URL segment,
         * appid as a query parameter, the OAuth credentials, and a payload whose data is the
         * caller's JSON plus locale and carrier.
         */
        private void build() {
            try {
                JSONObject headers = new JSONObject();
                headers.put("wsReqId", mWsReqId);
                headers.put("requestFormat", "json");
                headers.put("httpMethod", "post");
                headers.put("baseUrl", BASE_URL);
                headers.put("isSecure", true);
                headers.put("useOAuth", true);
                headers.put("retries", RETRY_COUNT);
                headers.put("appendDeviceId", false);

                JSONArray urlSegments = new JSONArray();
                urlSegments.put(mUserId);
                headers.put("urlSegments", urlSegments);

                JSONObject queryParams = new JSONObject();
                queryParams.put("appid", mAppId);
                headers.put("queryParams", queryParams);

                JSONObject customOAuth = new JSONObject();
                customOAuth.put("signPayloadWithAppSecret", false);
                customOAuth.put("token", mUserToken);
                customOAuth.put("appId", mAppId);
                customOAuth.put("appSecret", mAppSecret);
                headers.put("customOAuth", customOAuth);

                // The caller's payload must parse as a JSON object; otherwise the JSONException is
                // caught, mData stays null and status stays -1. locale and carrier replace any
                // keys of the same name already in the payload.
                JSONObject data = new JSONObject(mPayload);
                data.put("locale", mLocale);
                data.put("carrier", mCarrier);

                JSONObject payload = new JSONObject();
                payload.put("type", "json");
                payload.put("data", data);

                headers.put("payload", payload);

                mData = new JSONObject();
                mData.put("request", headers);

                // Set only after every put has succeeded, so ERROR_OK implies mData holds the full
                // envelope.
                mStatus = ERROR_OK;
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);

                dump();
            }
        }

        /**
         * Both parts are checked; mData is assigned only inside a build that got this far.
         */
        public boolean isValid() {
            return (mStatus == ERROR_OK) && (mData != null);
        }

        public int getStatus() {
            return mStatus;
        }

        public String getId() {
            return mWsReqId;
        }

        public String getResponseAction() {
            return mRespAction;
        }

        @Override
        public String toString() {
            return mData == null ? null : mData.toString();
        }

        /**
         * Payload, action and credentials are logged only as present or absent; locale and carrier
         * are logged as text.
         */
        private void dump() {
            Log.d(TAG, "Request:");
            Log.d(TAG, "    status: " + mStatus);
            Log.d(TAG, "    id: " + mWsReqId);
            Log.d(TAG, "    payload: " + !TextUtils.isEmpty(mPayload));
            Log.d(TAG, "    action: " + !TextUtils.isEmpty(mRespAction));
            Log.d(TAG, "    app: " + (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)));
            Log.d(TAG, "    sso: " + (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mUserToken)));
            Log.d(TAG, "    locale: " + mLocale);
            Log.d(TAG, "    carrier: " + mCarrier);
        }
    }

    /**
     * Expects {"response": {wsReqId, statusCode, error, errorText, payload}}, with payload itself
     * a JSON string holding an "error" field.
     */
    public static class Response {
        public static final String APP_ERROR_OK = "OK";

        /**
         * Starts at ERROR_BAD_RESPONSE and is changed only to ERROR_OK, so any parse failure or
         * error leaves -3.
         */
        private int mStatus = ERROR_BAD_RESPONSE;
        private JSONObject mResponse = null;
        private String mWsReqId = "";
        private int mHttpStatusCode = -1;
        private String mHttpError = "";
        private String mHttpErrorText = "";
        private String mAppError = "";

        public Response(String result) {
            parse(result);
        }

        private void parse(String result) {
            try {
                JSONObject data = new JSONObject(result);

                mResponse = data.getJSONObject("response");
                // getString and getInt throw when wsReqId or statusCode is missing; optString
                // returns "" for the optional error fields.
                mWsReqId = mResponse.getString("wsReqId");
                mHttpStatusCode = mResponse.getInt("statusCode");
                mHttpError = mResponse.optString("error");
                mHttpErrorText = mResponse.optString("errorText");

                // On a non-200 code parsing stops here, leaving mAppError empty so hasAppError is
                // also true.
                if (hasHttpError()) {
                    dump();
                    return;
                }

                // A missing payload gives "", which fails to parse; the exception is caught and
                // status stays -3.
                String payload = mResponse.optString("payload");
                JSONObject payloadData = new JSONObject(payload);
                mAppError = payloadData.getString("error");

                // Example: statusCode 200 and payload {"error":"ok"} give mAppError "ok", which
                // matches "OK" ignoring case, so status becomes 0.
                if (!hasAppError())
                    mStatus = ERROR_OK;
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);

                dump();
            }
        }

        public boolean hasHttpError() {
            // The -1 default left by a failed parse also counts as an HTTP error.
            return !(mHttpStatusCode == 200);
        }

        public boolean hasAppError() {
            // The empty default counts as an error, so success needs an explicit "OK" in any case.
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
        }

        public int getStatus() {
            return mStatus;
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            return mResponse == null ? null : mResponse.toString();
        }

        private void dump() {
            Log.d(TAG, "Response:");
            Log.d(TAG, "    status: " + mStatus);
            Log.d(TAG, "    id: " + mWsReqId);
            Log.d(TAG, "    http:");
            Log.d(TAG, "        status code: " + mHttpStatusCode);
            Log.d(TAG, "        error: " + mHttpError);
            Log.d(TAG, "        error text: " + mHttpErrorText);
            Log.d(TAG, "    app:");
            Log.d(TAG, "        error: " + mAppError);
        }
    }

    /**
     * Shared by both nested classes for all their logging.
     */
    private static final String TAG = "EmailService.SendEmailWS";

    private static final boolean DEBUG = false;
}

/*
 * Builds the JSON envelope that sets a user's marketing opt-in through a web service and parses
 * the reply. Request stamps each request with an ID from the millisecond clock and builds the
 * envelope only when the opt-in value and all four credentials are non-empty; isValid reports
 * whether that happened. Response extracts the request ID, HTTP status and app-level error,
 * leaving the caller to combine hasHttpError and hasAppError. MarketingOptInSetterReceiver uses
 * the ID to match replies to its one outstanding request.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class SetOptInWS {
    public static class Request {
        private static final int RETRY_COUNT = 3;
        private static final String BASE_URL = "v1/gui/marketingoptin";

        private JSONObject mData = null;
        private String mWsReqId = "";
        private String mOptIn = "";
        private String mAppId = "";
        private String mAppSecret = "";
        private String mUserId = "";
        private String mUserToken = "";

        public Request(String optIn, String appId, String appSecret, String userId, String token) {
            // The current time in milliseconds as a decimal string; the receiver records it and
            // drops replies carrying any other ID.
            mWsReqId = Long.toString(System.currentTimeMillis());
            mOptIn = optIn;
            mAppId = appId;
            mAppSecret = appSecret;
            mUserId = userId;
            mUserToken = token;

            // If any of the five is empty the build is skipped, mData stays null and isValid
            // returns false, which makes the receiver abandon the attempt.
            if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppSecret)
                    || TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mUserToken)
                    || TextUtils.isEmpty(mOptIn)) {
                dump();
                return;
            }

            build();
        }

        /**
         * Unlike the email request, the user ID goes as the userid query parameter beside appid,
         * with no URL segments, and the data holds only the opt-in.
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

                JSONObject queryParams = new JSONObject();
                queryParams.put("userid", mUserId);
                queryParams.put("appid", mAppId);
                headers.put("queryParams", queryParams);

                JSONObject customOAuth = new JSONObject();
                customOAuth.put("signPayloadWithAppSecret", false);
                customOAuth.put("token", mUserToken);
                customOAuth.put("appId", mAppId);
                customOAuth.put("appSecret", mAppSecret);
                headers.put("customOAuth", customOAuth);

                JSONObject data = new JSONObject();
                // Sent as a string, e.g. "true", not as a JSON boolean.
                data.put("optin", mOptIn);

                JSONObject payload = new JSONObject();
                payload.put("type", "json");
                payload.put("data", data);

                headers.put("payload", payload);

                mData = new JSONObject();
                mData.put("request", headers);
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);

                dump();
            }
        }

        /**
         * mData is assigned only at the end of a build that reached it, so this alone marks
         * success.
         */
        public boolean isValid() {
            return (mData != null);
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            return mData == null ? null : mData.toString();
        }

        private void dump() {
            Log.d(TAG, "Request:");
            Log.d(TAG, "    id: " + mWsReqId);
            Log.d(TAG, "    optin: " + mOptIn);
            Log.d(TAG, "    app: " + (!TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)));
            Log.d(TAG, "    sso: " + (!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mUserToken)));
        }
    }

    /**
     * Keeps no status field; success means both hasHttpError and hasAppError return false.
     */
    public static class Response {
        public static final String APP_ERROR_OK = "OK";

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

                // getJSONObject, getString and getInt throw when response, wsReqId or statusCode
                // is missing; the catch then leaves the remaining defaults in place.
                mResponse = data.getJSONObject("response");
                mWsReqId = mResponse.getString("wsReqId");
                mHttpStatusCode = mResponse.getInt("statusCode");
                mHttpError = mResponse.optString("error");
                mHttpErrorText = mResponse.optString("errorText");

                // Stops on a non-200 code, leaving mAppError empty so hasAppError is true as well.
                if (hasHttpError()) {
                    dump();
                    return;
                }

                // A missing payload gives "", which fails to parse; the exception is caught and
                // mAppError stays empty, which counts as an app error.
                String payload = mResponse.optString("payload");
                JSONObject payloadData = new JSONObject(payload);
                mAppError = payloadData.getString("error");
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);

                dump();
            }
        }

        public boolean hasHttpError() {
            // The default -1 left by a failed parse also counts as an HTTP error.
            return !(mHttpStatusCode == 200);
        }

        public boolean hasAppError() {
            // Example: payload {"error":"ok"} matches ignoring case, so no app error; an empty
            // value does not match.
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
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
    private static final String TAG = "EmailService.SetOptInWS";

    private static final boolean DEBUG = false;
}

/*
 * Builds the JSON envelope of a bootstrap web-service request and parses the matching reply
 * envelope. A request gets a millisecond-timestamp id and, through abstract getters, the
 * subclass's endpoint path and retry count. Its JSON is sent as a string, and the reply carries
 * the same id back. A response starts with status -1 and app error BS_NOT_EXIST, and keeps these
 * defaults when parsing stops early.
 */
package com.motorola.blur.service.blur.personalization;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationWS {
    private static final boolean DEBUG = false;

    private static final String TAG = PersonalizationService.TAG;

    public static abstract class Request {
        private String mWsReqId;
        private JSONObject mData;

        public Request(String bootstrapId, String bootstrapSecret, String appId) {
            // Set before build, which writes it into the JSON; two requests made in the same
            // millisecond share an id.
            mWsReqId = Long.toString(System.currentTimeMillis());
            // build calls the abstract getters from the constructor, before subclass fields are
            // initialized, so overrides must not depend on instance state. The shown subclasses
            // return static constants.
            build(bootstrapId, bootstrapSecret, appId);
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            // mData is created first in build, so if a later put throws, this still returns "{}"
            // rather than failing.
            return mData.toString();
        }

        private void build(String bootstrapId, String bootstrapSecret, String appId) {
            try {
                mData = new JSONObject();

                JSONObject req = new JSONObject();
                req.put("wsReqId", mWsReqId);
                req.put("requestFormat", "json");
                req.put("httpMethod", "post");
                req.put("baseUrl", getBaseUrl());
                req.put("isSecure", true);
                req.put("useOAuth", true);
                req.put("retries", Integer.toString(getRetryCount()));
                req.put("appendDeviceId", true);

                JSONArray segments = new JSONArray();
                // The bootstrap id is sent as the only URL segment.
                segments.put(bootstrapId);
                req.put("urlSegments", segments);

                JSONObject params = new JSONObject();
                params.put("appid", appId);
                req.put("queryParams", params);

                // The secret is escaped by the JSON encoder.
                String data = new JSONObject().put("secret", bootstrapSecret).toString();

                JSONObject payload = new JSONObject();
                payload.put("type", "json");
                payload.put("data", data);
                req.put("payload", payload);

                mData.put("request", req);
            } catch (Exception e) {
                Log.e(TAG, "Request: got exception: " + e);
            }
        }

        protected abstract String getBaseUrl();

        protected abstract int getRetryCount();
    }

    public static class Response {
        public static final String APP_ERROR_OK = "OK";
        public static final String APP_ERROR_BS_NOT_EXIST = "BS_NOT_EXIST";
        public static final String APP_ERROR_BS_WRONG_SECRET = "BS_WRONG_SECRET";

        private String mWsReqId;
        private int mStatusCode;
        private String mHttpError;
        private String mHttpErrorText;
        private String mPayload;
        private String mAppError;

        public Response(String httpResponse) {
            // Defaults that describe a failed reply; parse overwrites them only as far as it gets.
            mStatusCode = -1;
            mWsReqId = "";
            mHttpError = "";
            mHttpErrorText = "";
            mPayload = "";
            mAppError = APP_ERROR_BS_NOT_EXIST;
            parse(httpResponse);
        }

        private void parse(String httpResponse) {
            try {
                JSONObject json = new JSONObject(httpResponse);
                JSONObject response = json.getJSONObject("response");

                mWsReqId = response.getString("wsReqId");
                mStatusCode = response.getInt("statusCode");
                mHttpError = response.optString("error");
                mHttpErrorText = response.optString("errorText");

                // A non-200 reply stops here, keeping the payload empty and the app error
                // BS_NOT_EXIST.
                if (!isSuccessful()) {
                    Log.e(TAG, "Response: got HTTP error: statusCode=" + mStatusCode
                            + " error=" + mHttpError
                            + " errorText=" + mHttpErrorText);
                    return;
                }
                mPayload = response.optString("payload");
                if (TextUtils.isEmpty(mPayload)) {
                    Log.e(TAG, "Response: missing mandatory message data");
                    return;
                }
                JSONObject data = new JSONObject(mPayload);
                // A payload with no error field throws and is logged, leaving BS_NOT_EXIST.
                mAppError = data.getString("error");

            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);
            }
        }

        public boolean isValid(String reqId) {
            // An empty id from a failed parse never matches; a null reqId never matches either.
            return !TextUtils.isEmpty(mWsReqId) && mWsReqId.equals(reqId);
        }

        public boolean isSuccessful() {
            // Only 200 counts, and -1 marks a reply that never parsed.
            return mStatusCode == 200;
        }

        public String getId() {
            return mWsReqId;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getPayload() {
            return mPayload;
        }

        public String getAppError() {
            // Any value outside the three known codes is replaced and stored as BS_NOT_EXIST; for
            // example, "TIMEOUT" becomes BS_NOT_EXIST.
            if (!APP_ERROR_OK.equals(mAppError)
                    && !APP_ERROR_BS_WRONG_SECRET.equals(mAppError)
                    && !APP_ERROR_BS_NOT_EXIST.equals(mAppError)) {
                Log.e(TAG, "Response: got unexpected app error: " + mAppError);
                mAppError = APP_ERROR_BS_NOT_EXIST;
            }
            return mAppError;
        }
    }
}

/*
 * Builds the JSON that the external web service layer expects for the marketing opt-in GET call,
 * and parses the JSON reply. A request is the "request" object holding method, URL, security
 * flags, retry count, and query parameters countrycode and appid. A response is read from
 * "response": first the HTTP status, then, only when that status is 200, the "payload" string
 * parsed as nested JSON for the app error and the optin value. The id written into the request is
 * the value the caller compares against the response's wsReqId.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * Request and response of the GetOptIn webservice.
 */
public class GetOptInWS {
    static public class Request {
        private static final String TAG = EmailUtils.LOG_TAG + ".GetOptInWS";

        private static final String BASE_URL = "v1/gui/marketingoptin";

        private static final int RETRY_COUNT = 3;

        private JSONObject mData = null;

        private String mWsReqId = "";

        private String mAppId = "";
        private String mCountryCode = "";

        public Request(String countryCode, String appId) {
            // The id is the current time in milliseconds as decimal text, so two requests built in
            // the same millisecond get the same id.
            mWsReqId = Long.toString(System.currentTimeMillis());

            mCountryCode = countryCode;
            mAppId = appId;

            // If either value is missing, mData stays null, so isValid is false and toString
            // returns null.
            if (TextUtils.isEmpty(mCountryCode) || TextUtils.isEmpty(mAppId)) {
                dump();
            } else {
                build();
            }
        }

        private void build() {
            try {
                JSONObject request = new JSONObject();
                request.put("wsReqId", mWsReqId);
                request.put("requestFormat", "json");
                request.put("httpMethod", "get");
                request.put("baseUrl", BASE_URL);
                request.put("isSecure", true);
                request.put("useOAuth", true);
                // Number of retries asked of the web service layer, separate from the receiver's
                // own retry limit.
                request.put("retries", RETRY_COUNT);
                request.put("appendDeviceId", false);

                JSONObject queryParams = new JSONObject();
                queryParams.put("countrycode", mCountryCode);
                queryParams.put("appid", mAppId);
                request.put("queryParams", queryParams);

                mData = new JSONObject();
                mData.put("request", request);
            } catch (Exception e) {
                // Any failure before mData is assigned leaves the request invalid.
                Log.e(TAG, "Request: got exception: " + e);
                dump();
            }
        }

        public boolean isValid() {
            return mData != null;
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            return mData != null ? mData.toString() : null;
        }

        private void dump() {
            Log.d(TAG, "Request:");
            Log.d(TAG, "    id: " + mWsReqId);
            Log.d(TAG, "    countrycode: " + mCountryCode);
            // Logs only whether an app id is present, never its value.
            Log.d(TAG, "    app: " + !TextUtils.isEmpty(mAppId));
        }
    }

    static public class Response {
        private static final String TAG = EmailUtils.LOG_TAG + ".GetOptInWS";

        public static final String APP_ERROR_OK = "OK";

        private JSONObject mResponse = null;

        private String mWsReqId = "";

        /**
         * The defaults encode failure. Status -1 makes hasHttpError true, and an empty app error
         * is not "OK", so hasAppError is also true unless parsing gets further.
         */
        private int mHttpStatusCode = -1;
        private String mHttpError = "";
        private String mHttpErrorText = "";

        private String mAppError = "";

        private String mOptIn = "";

        public Response(String message) {
            parse(message);
        }

        private void parse(String message) {
            try {
                // The message must be a JSON object with a "response" object. A null or malformed
                // message throws, the exception is caught below, and the failure defaults stay in
                // place.
                mResponse = new JSONObject(message)
                        .getJSONObject("response");

                // wsReqId is required; when it is absent the exception leaves the id as "", which
                // callers treat as no id.
                mWsReqId = mResponse.getString("wsReqId");

                // get HTTP info
                mHttpStatusCode = mResponse.getInt("statusCode");
                mHttpError = mResponse.optString("error");
                mHttpErrorText = mResponse.optString("errorText");

                if (hasHttpError()) {
                    dump();
                } else {
                    // extract the relevant payload
                    JSONObject payload = new JSONObject(
                            mResponse.optString("payload"));

                    // get app-side error
                    mAppError = payload.getString("error");
                    // get opt-in status
                    if (!hasAppError()) {
                        // optin is read only when the app error equals "OK" in any letter case, so
                        // it stays "" on any failure.
                        mOptIn = payload.getString("optin");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Response: got exception: " + e);
                dump();
            }
        }

        public boolean hasHttpError() {
            // Only exactly 200 counts as success; 204, for example, is reported as an HTTP error.
            return mHttpStatusCode != 200;
        }

        public boolean hasAppError() {
            return !APP_ERROR_OK.equalsIgnoreCase(mAppError);
        }

        public String getOptIn() {
            return mOptIn;
        }

        public String getId() {
            return mWsReqId;
        }

        @Override
        public String toString() {
            return mResponse != null ? mResponse.toString() : null;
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
            Log.d(TAG, "        optin: " + mOptIn);
        }
    }
}

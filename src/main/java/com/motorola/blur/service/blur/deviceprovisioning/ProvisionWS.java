/*
 * Builds the JSON web request that creates or updates a device record and parses the server's JSON
 * reply. Request stores the caller's JSON payload as bytes, picks POST for creation or PUT for
 * update, and adds the device id to the path only for updates. createResponse builds a Response
 * that carries the same request type. Response first reads the error and error_text fields. Only
 * when error equals the OK code does it read the device id, session token, expiry and optional
 * config block. Parse failures become ProtocolError through the overridden setError.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.dp.exception.DPException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionWS {

    /**
     * Returns the same relative path that Request.getRootUrl uses, without needing an instance.
     */
    public static String getRequestRootUrl() {
        return (Request.MY_URL);
    }
    
    public static class Request extends MMApiWSRequest {
        /**
         * Set at construction. It decides both the HTTP method and whether getUrl appends a device
         * id, and it is passed on to each Response.
         */
        private IDeviceProvisioning.request_type mType;
        private String _id;
        private static final String MY_URL = "/v1/gdi/devices.json";
        private static final String ID = "devices.json";
        /**
         * Sentinel stored in mMaxRetries; what -1 means for retries is decided by the base request
         * class.
         */
        private static final int RETRY_FOREVER = -1;
        
        /**
         * @param payloadMsg - Provisioning message (post/Put), in JSON format
         * @param type The type of Request - create or update device
         * @param appId The application ID provided by motorola
         * @param appSecret The secret provided by motorola
         */
        public Request(String payloadMsg, IDeviceProvisioning.request_type type, String appId, String appSecret) {
            mMaxRetries = RETRY_FOREVER;
            // Encodes with the platform default charset; a null payload throws
            // NullPointerException here.
            mData = payloadMsg.getBytes();
            mUseGlobalProvisioning = false; 
            mType = type;
            mAppId = appId;
            mAppSecret = appSecret;

            // Request types other than create_device and update_device leave mHttpRequestType as
            // the base class set it.
            switch(type) {
            case create_device:
                mHttpRequestType = HttpRequestType.POST;
                break;
            case update_device:
                mHttpRequestType = HttpRequestType.PUT;
                break;
            default:
                break;
            }
        }

        @Override
        public HttpEntity getEntity() {
            // Builds a new entity from the payload bytes stored by the constructor and labels it
            // as JSON.
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        @Override
        protected String getRootUrl() {
            return (MY_URL);
        }

        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase);
            url.append(getRootUrl());

            // for now only update requires the device id
            if (mType == IDeviceProvisioning.request_type.update_device) {
                // An update must name a device, so a null id throws here instead of producing a
                // URL without one.
                if (deviceId == null) {
                    throw new IllegalArgumentException();
                }
                url.append("/" + Uri.encode(deviceId));
            }

            // the appId is passed as a URI query parameter
            url.append("?appid=").append(Uri.encode(appId));

            return url.toString();
        }

        /**
         * Lets subclasses replace the method that the constructor chose from the request type.
         */
        protected void setHttpRequestType(HttpRequestType httpReqType) {
            mHttpRequestType = httpReqType;
        }
        
        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }
        
        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // Passes the request type along so the Response can report which operation it answers.
            return new Response(mType, statusCode, data);
        }

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean isSecure() {
            return (true);
        }
    }
    
    public static class Response extends MMApiWSResponse {
        
        private static final String LOG_TAG = "MMApiProvisionService";
        private JSONObject mSettings;
        private String mSettingsVersion;
        private String mDeviceId;
        private String mSessionToken;
        private String mSessionExpiration;
        /**
         * Start empty, so a reply without an error field, or one that is not JSON, leaves these as
         * empty strings rather than null.
         */
        private String mDPError = "";
        private String mDPErrorText = "";
        private IDeviceProvisioning.request_type mType;

        public Response(IDeviceProvisioning.request_type type, int statusCode, byte[] data) {
            super(statusCode, data);
            
            mType = type;

            // The body is parsed only when the base class reports no error; otherwise every parsed
            // field stays null.
            if (getError() == ErrorTranslator.ErrorCodes.None) {
                mIsOk = true;
                // decodeDPMessage and the parse below read the same bytes. If the bytes are not
                // JSON, the first call only logs and the second throws, which ends in
                // ProtocolError.
                if (mData != null) {
                    decodeDPMessage();
                    String respData = new String(mData);
                    try {
                        JSONObject rdata = new JSONObject(respData);
                        
                        Log.d(LOG_TAG, "ProvisionWS.Response: processing response data, length: " + respData.length());
                        
                        // Any error value other than OK, including the empty default when the
                        // field was missing, skips the device fields, which stay null; the error
                        // code is not changed in that case.
                        if (mDPError.equals(DPException.Error.OK.toString())) {
                            mDeviceId = rdata.getString("deviceId");
                            // getString throws when a key is missing, so an OK reply that lacks
                            // any of these three keys ends as ProtocolError, possibly with earlier
                            // fields already set.
                            mSessionToken = rdata.getString("sessionToken");
                            mSessionExpiration = rdata.getString("sessionExpiration");
                            
                            JSONObject config;
                            config = rdata.optJSONObject("config");
                            
                            // An absent or empty config means no settings. A non-empty config must
                            // contain both version and settings, or parsing fails.
                            if ((config != null) && (config.length() > 0)) {
                                mSettingsVersion = config.getString("version");
                                mSettings = config.getJSONObject("settings");
                                Log.d(LOG_TAG, "ProvisionWS.Response: Completed parsing response and found settings");
                            } else {
                                mSettings = null;
                                Log.d(LOG_TAG, "ProvisionWS.Response: Completed parsing response.. no settings sent by server");
                            }

                        } else {
                            Log.e(LOG_TAG, "ProvisionWS.Response: received error code: " + mDPError +
                                    " Extra Info: " + mDPErrorText);
                        }
                    } catch (JSONException ex) {
                        Log.e(LOG_TAG, "ProvisionWS.Response: got JSON exception for data of length: " + respData.length() + " ex: " + ex);
                        // Keeps the parse exception for callers alongside the ProtocolError code.
                        mException = ex;
                        setError(ErrorTranslator.ErrorCodes.ProtocolError);
                    }
                } else {
                    Log.e(LOG_TAG, "ProvisionWS.Response: Missing mandatory message data in response from DM server...");
                    // A reply with no error status but no body is still treated as a protocol
                    // failure.
                    setError(ErrorTranslator.ErrorCodes.ProtocolError);
                }
            }
        }
        
        @Override
        public String getAction() {
            Log.e(LOG_TAG, "ProvisionWS.Response: getAction(): should never be called!!!");
            return "";
        }
        
        /**
         * Fills mDPError, which must be present, and mDPErrorText, which optString defaults to
         * empty. On a parse failure both keep their previous values.
         */
        private void decodeDPMessage() {
            String respData;
            JSONObject rdata;
            try {
                respData = new String(mData);
                rdata = new JSONObject(respData);
                mDPError = rdata.getString("error");
                mDPErrorText = rdata.optString("error_text");
            } catch (JSONException ex) {
                Log.e(LOG_TAG,"ProvisionWS.Response: got JSON exception trying to parse error for data: " + mData + " ex: " + ex);
            }
        }


        @Override
        public void setError(ErrorTranslator.ErrorCodes error) {
            super.setError(error);
            
            // None and ProtocolError leave mIsOk untouched, so a ProtocolError set during parsing
            // keeps the true value assigned in the constructor. Every other code is logged and
            // clears mIsOk.
            switch (error) {
            case None:
            case ProtocolError:
                break;
            default: /* all failures */
                // Log any Servers errors
                Log.e(LOG_TAG, "ProvisionWS.Response.setError: error " + getError());
                mIsOk = false;
                break;
            }
        }
        
        public String getDPError() {
            return mDPError;
        }
        
        public String getDPErrorText() {
            return mDPErrorText;
        }

        public String getDeviceId() {
            return mDeviceId;
        }
        
        public String getSessionToken() {
            return mSessionToken;
        }
        
        public String getSessionExpiration() {
            return mSessionExpiration;
        }
        
        public String getSettingsVersion() {
            return mSettingsVersion;
        }
        
        public IDeviceProvisioning.request_type getType() {
            return mType;
        }

        /**
         * True only when an OK reply carried a non-empty config block.
         */
        public boolean hasSettings() {
            return (mSettings != null);
        }
        
        public JSONObject getSettings() {
            return (mSettings);
        }
    }
}

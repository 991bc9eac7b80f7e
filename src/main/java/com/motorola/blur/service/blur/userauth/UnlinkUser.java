/*
 * Removes the link between an account and this device on the server, then broadcasts
 * LOGOUT_RESPONSE with no extras. unlink reads the device id; when it is empty, no request is made
 * and the broadcast goes out at once. Otherwise a DELETE Request is sent through the shared
 * MMApiWebService, with this singleton as the callback. handleResponse only logs an error code
 * before broadcasting, so the broadcast reports that the attempt has finished, not whether it
 * succeeded. The Request reads a stored access token through the singleton's Context.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

public class UnlinkUser implements MMApiWebService.WSRequestCallback {
    private static String LOG_TAG = "UserAuth.UnlinkUser";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static UnlinkUser sInstance = null;

    private Context mContext = null;
    private IPlatform mIPlatform = null;

    private static final int RETRY_COUNT = 3;

    public static UnlinkUser getInstance() {
        if (sInstance == null) {
            sInstance = new UnlinkUser();
        }
        return sInstance;
    }

    private UnlinkUser() {
        mIPlatform =  BlurServiceMother.getInstance().getPlatform();
        mContext = mIPlatform.getContext();
    }

    public void unlink(String account) {
        String deviceId = mIPlatform.getConfiguration().getMMApiDeviceID();
        Log.d(LOG_TAG, "deviceId is " + deviceId);
        // TextUtils.isEmpty treats both null and the empty string as having no device id.
        if (TextUtils.isEmpty(deviceId)) {
            sendResult();
        } else {
            Request req = new Request(account, deviceId);
            
            // execute the request
            executeRequest(req);
        }
    }


    private void executeRequest(Request req) {
        Log.i(LOG_TAG, "Request: executing...");

        // execute the request
        BlurServiceMother.getInstance().getMMApiWebService().initiateWebRequest(req, this);
        return;
    }
    
    public boolean handleResponse(MMApiWSResponse resp) {

        Log.i(LOG_TAG, "Response: processing...");

        Response unlinkUserResp = (Response) resp;
        
        ErrorTranslator.ErrorCodes errCode;
        // The error goes only to the log; the broadcast below is the same either way.
        if ((errCode = unlinkUserResp.getError()) != ErrorTranslator.ErrorCodes.None) {
            Log.w(LOG_TAG, "Response: got error " + errCode);
        }

        sendResult();
        return true;
    }
    
    /**
     * Both the no-device path in unlink and handleResponse end here, so both produce the same
     * intent, limited to this app's package.
     */
    private void sendResult() {
        Intent intent = new Intent("com.motorola.ccc.sso.LOGOUT_RESPONSE");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
        return;
    }

    // ========== Request =========== //

    public static class Request extends MMApiWSRequest {

        private static String MY_URL = "/v1/gui/association.json";
        
        private String mLogin = "";
        private String mDeviceId = "";

        public Request(String login, String deviceId)
        {
            mLogin = login;
            mDeviceId = deviceId;
            mMaxRetries = RETRY_COUNT;
            // Uses DELETE with global provisioning and OAuth on, unlike the POST requests in
            // LoginUser and CreateUser; no mData is set here.
            mHttpRequestType = HttpRequestType.DELETE;
            mUseGlobalProvisioning = true;
            mUseOAuth = true;
            
            // Reads the stored access token from account data through the singleton's Context;
            // when built from unlink, getInstance returns that same existing instance.
            mSessionToken = AccountHelper.getAccountData(UnlinkUser.getInstance().mContext.getContentResolver(),
            		"com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN",
            		"com.motorola.blur.service.bsutils.motorola");
        	mUseUserSession = true;
        }
        
        public String id() {
            return "";
        }

        protected String getRootUrl()   { return MY_URL; }

        public String getUrl(String serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder uri = new StringBuilder(serverBaseUrl);
            uri.append(getRootUrl());
            uri.append("/" + mDeviceId);
            uri.append("/" + mLogin);
            uri.append("?appid=").append(Uri.encode(appId));
            
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Request: url = " + uri.toString());
            }
            return uri.toString();
        }
        
        public boolean isSecure() {
            return true;
        }

        public MMApiWSResponse createResponse(int responseCode, byte[] respData) {
            return new Response(responseCode, respData, this);
        }
    }  // UnlinkUser.Request


    // =========== Response ============ // 

    public static class Response extends MMApiWSResponse {

        /**
         * Holds the body as text and stays empty when no body came back.
         */
        private String  mRespData = "";

        private Request mRequest;


        public Response(int responseCode, byte[] responseData, Request req) {
            super(responseCode, responseData);

            Log.i(LOG_TAG, "Response: received statusCode=" + responseCode);
            
            mRequest = req;

            if (responseData != null) {
                mRespData = new String(responseData);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Response: " + mRespData);
                }
            }
            return;
        }

        public String getAction() { return ""; }
    }

}  // UnlinkUser

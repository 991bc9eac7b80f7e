/*
 * Signs a user in with an access token and broadcasts the session the web service returns. login
 * sends a JSON body through the shared MMApiWebService, with this singleton as the callback.
 * handleResponse gets back a Response that still points at its Request, which supplies the login
 * and the token. A normal session is broadcast as success. A rate-limited refusal becomes a
 * placeholder session with an expiry time. An unknown account goes to CreateUser, whose own
 * LOGIN_RESPONSE broadcast takes the place of this one. Every other case broadcasts success false
 * with an error code.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser implements MMApiWebService.WSRequestCallback
{
    private static final String LOG_TAG = "UserAuth.LoginUser";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LoginUser sInstance = null;
    private Context mContext = null;

    private static final int RETRY_COUNT = 3;

    /**
     * Cached platform, used for the Context and the device id.
     */
    private IPlatform mIPlatform = null;

    public static LoginUser getInstance() {
        if (sInstance == null) {
            sInstance = new LoginUser();
        }
        return sInstance;
    }

    private LoginUser() {
        mIPlatform =  BlurServiceMother.getInstance().getPlatform();
        mContext = mIPlatform.getContext();
    }

    public void login(String login, String accessToken) {
        JSONObject rootMsg = new JSONObject();
        try {
            rootMsg.put("email", login);
            rootMsg.put("token", accessToken);
            rootMsg.put("providerType", "GOOGLE");
            rootMsg.put("oauthType", "oauth2");
            rootMsg.put("deviceId", mIPlatform.getConfiguration().getMMApiDeviceID());
        } catch (JSONException je) {
            Log.e(LOG_TAG,"Request: failed to construct: " + je);
        }
        
        Request req = new Request(login, accessToken, rootMsg.toString());
        
        // execute the request
        executeRequest(req);
        return;
    }


    private void executeRequest(Request req) {
        Log.i(LOG_TAG, "Request: executing...");

        // execute the request
        BlurServiceMother.getInstance().getMMApiWebService().initiateWebRequest(req, this);
        return;
    }
    
    public boolean handleResponse(MMApiWSResponse resp) {

        Log.i(LOG_TAG, "Response: processing...");

        Response loginUserResp = (Response) resp;
        // Starts from the request's values; a successful reply replaces login with the server's
        // own login field.
        String login = loginUserResp.mRequest.mLogin;
        String token = loginUserResp.mRequest.mAccessToken;
        String uid = "";
        String ssoToken="";
        String name = "";
        // Stays -1 and is sent only with the placeholder session.
        long dummyExpirationTime=-1;
        boolean isFakeAccount=false;
        boolean isOk = false;
        
        ErrorTranslator.ErrorCodes errCode;
        if ((errCode = loginUserResp.getError()) != ErrorTranslator.ErrorCodes.None) {
            Log.w(LOG_TAG, "Response: got error " + errCode);
            // Rate limiting is checked only when the error is ForbiddenError.
            if(errCode == ErrorTranslator.ErrorCodes.ForbiddenError){
                long timeout = loginUserResp.getBlockingTimeout();
                // Only a positive blocking timeout produces the placeholder session; a
                // RATE_LIMITED message with a timeout of 0 or less falls through to a failure
                // broadcast carrying ForbiddenError.
                if("RATE_LIMITED".equalsIgnoreCase(loginUserResp.getErrorMsg()) || timeout>0){
                    if(timeout>0){
                        Log.i(LOG_TAG, "Response: postpone login user for "+timeout+" secs");
                        // The expiry is in milliseconds: with a timeout of 30 and a clock of
                        // 1000000, dummyExpirationTime is 1000000 + 30000 = 1030000.
                        dummyExpirationTime=System.currentTimeMillis()+(1000L*timeout);
                        // This is only a rate limiting situation. Suppress the error.
                        uid="s0medUMmyvAluE1SusEDhERe";
                        ssoToken="s0medUMmyvAluE1SusEDhERe";
                        name="";
                        isFakeAccount=true;
                        isOk=true;
                    }
                }
            }
        } else {
            try {
                JSONObject rootMsg = new JSONObject(loginUserResp.mRespData);
                String errMsg = rootMsg.getString("error");
                if ("OK".equalsIgnoreCase(errMsg)) {
                    JSONObject sessionMsg=rootMsg.getJSONObject("session");
                    JSONObject userInfoMsg=sessionMsg.getJSONObject("userInfo");
                    // Unlike in CreateUser, the name comes from a nested profile object; a missing
                    // session, userInfo or profile key throws into the catch as UnknownError.
                    JSONObject userProfileMsg=userInfoMsg.getJSONObject("profile");
                    uid = sessionMsg.getString("userId");
                    ssoToken = sessionMsg.getString("authToken");
                    login = userInfoMsg.getString("login");
                    name = userProfileMsg.getString("userName");
                    isOk=true;
                } else if("UM_ACCOUNT_NOT_FOUND".equalsIgnoreCase(errMsg)) {
                    CreateUser.getInstance().create(login, token);
                    return true;
                } else {
                    errCode = ErrorTranslator.ErrorCodes.InternalError;
                }
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Response: failed to parse: " + je);
                errCode = ErrorTranslator.ErrorCodes.UnknownError;
            }
        }

        Intent intent = new Intent("com.motorola.ccc.sso.LOGIN_RESPONSE");

        if (isOk) {
            intent.putExtra("uid", uid);
            intent.putExtra("ssoToken", ssoToken);
            intent.putExtra("accessToken", token);
            intent.putExtra("login", login);
            intent.putExtra("name", name);
            // Present only for the placeholder session, so receivers can tell it apart by this
            // extra.
            if (isFakeAccount){
                intent.putExtra("dummyExpirationTime", dummyExpirationTime);
            }
            intent.putExtra("success", true);
        } else {
            intent.putExtra("success", false);
            intent.putExtra("errorCode", errCode.toValue());
        }
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
        return true;
    }

    // ========== Request =========== //
    public static class Request extends MMApiWSRequest {
        private static String MY_URL = "/v1/gui/login.json";
        /**
         * mLogin and mAccessToken travel with the request, so handleResponse can build the
         * broadcast and call CreateUser without other state.
         */
        private String mLogin = "";
        private String mAccessToken = "";

        public Request(String login, String accessToken, String data)
        {
            mLogin = login;
            mAccessToken = accessToken;
            // Retry limit, POST method, no global provisioning, OAuth on, and the JSON body as
            // bytes in the platform default charset.
            mMaxRetries = RETRY_COUNT;
            mHttpRequestType = HttpRequestType.POST;
            mUseGlobalProvisioning = false;
            mUseOAuth = true;
            mData = data.getBytes();
        }

        public String id() {
            return "";
        }

        protected String getRootUrl()   { return MY_URL; }

        public String getUrl(String serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder uri = new StringBuilder(serverBaseUrl);
            uri.append(getRootUrl());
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
    }  // LoginUser.Request


    // =========== Response ============ //
    public static class Response extends MMApiWSResponse {

        /**
         * Stays empty when there is no body, which makes parsing in handleResponse throw and
         * report UnknownError.
         */
        private String  mRespData = "";

        /**
         * Gives handleResponse the login and token that were sent.
         */
        private Request mRequest;

        public Response(int responseCode, byte[] responseData, Request req) {
            super(responseCode, responseData);

            Log.i(LOG_TAG, "Response: received statusCode=" + responseCode);

            mRequest = req;

            if (responseData != null) {
                mRespData = new String(responseData);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    // the body carries the session token, so only its size is logged
                    Log.d(LOG_TAG, "Response: " + mRespData.length() + " chars");
                }
            }
            return;
        }

        public String getAction() {
            return "";
        }
    }
}  // LoginUser

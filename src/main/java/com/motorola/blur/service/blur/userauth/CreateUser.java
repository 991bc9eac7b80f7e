/*
 * Registers a new user with the web service and reports the outcome by broadcast; LoginUser calls
 * create when the server reports no account. create builds a JSON body from the account, the
 * access token and the configured device id. It wraps that body in a Request and hands it to the
 * shared MMApiWebService, with this singleton as the callback. The service turns the HTTP reply
 * into a Response through Request.createResponse and passes it to handleResponse. handleResponse
 * reads the session fields and sends a LOGIN_RESPONSE intent limited to this app's package.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUser implements MMApiWebService.WSRequestCallback
{
    private static String LOG_TAG = "UserAuth.CreateUser";

    /**
     * Built on the first getInstance call and reused afterwards, so the Context is captured once.
     */
    private static CreateUser sInstance = null;
    private Context mContext = null;

    /**
     * Copied into each Request's mMaxRetries.
     */
    private static final int RETRY_COUNT = 3;

    public static CreateUser getInstance() {
        if (sInstance == null) {
            sInstance = new CreateUser();
        }
        return sInstance;
    }

    /**
     * BlurServiceMother's platform must be available before the first getInstance call, because
     * the Context is read here.
     */
    private CreateUser() {
        mContext = BlurServiceMother.getInstance().getPlatform().getContext();
    }

    public void create(String account, String accessToken) {
        JSONObject rootMsg = new JSONObject();
        try {
            rootMsg.put("email", account);
            rootMsg.put("token", accessToken);
            rootMsg.put("providerType", "GOOGLE");
            rootMsg.put("oauthType", "oauth2");
            rootMsg.put("deviceId", BlurServiceMother.getInstance().getPlatform().getConfiguration().getMMApiDeviceID());
        } catch (JSONException je) {
            Log.e(LOG_TAG,"Request: failed to construct: " + je);
        }
        
        Request req = new Request(account, accessToken, rootMsg.toString());
        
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

        // The cast holds because CreateUser.Request.createResponse builds the response handed to
        // this callback.
        Response createUserResp = (Response) resp;
        // The access token comes from the request, because the reply body is read only for session
        // and user fields.
        String token = createUserResp.mRequest.mAccessToken;
        String uid = "";
        String ssoToken="";
        String login = "";
        String name = "";
        boolean isOk = false;
        
        ErrorTranslator.ErrorCodes errCode;
        // A non-None error from getError skips parsing and keeps that code for the failure
        // broadcast.
        if ((errCode = createUserResp.getError()) != ErrorTranslator.ErrorCodes.None) {
            Log.w(LOG_TAG, "Response: got error " + errCode);
        } else {
            try {
                // A null reply body leaves mRespData as the empty string, so this constructor
                // throws and the result becomes UnknownError.
                JSONObject rootMsg = new JSONObject(createUserResp.mRespData);
                // getString throws JSONException when error is missing, which lands in the catch
                // as UnknownError; any value other than OK, compared case-insensitively, becomes
                // InternalError.
                String errMsg = rootMsg.getString("error");
                if ("OK".equalsIgnoreCase(errMsg)) {
                    JSONObject sessionMsg=rootMsg.getJSONObject("session");
                    JSONObject userInfoMsg=sessionMsg.getJSONObject("userInfo");
                    uid = sessionMsg.getString("userId");
                    ssoToken = sessionMsg.getString("authToken");
                    login = userInfoMsg.getString("email");
                    name = userInfoMsg.getString("name");
                    isOk=true;
                } else {
                    errCode = ErrorTranslator.ErrorCodes.InternalError;
                }

            } catch (JSONException je) {
                Log.e(LOG_TAG, "Response: failed to parse: " + je);
                errCode = ErrorTranslator.ErrorCodes.UnknownError;
            }
        }

        // This is the same action that LoginUser broadcasts, so receivers see a newly created
        // account and a logged-in one in the same form.
        Intent intent = new Intent("com.motorola.ccc.sso.LOGIN_RESPONSE");

        if (isOk) {
            intent.putExtra("uid", uid);
            intent.putExtra("ssoToken", ssoToken);
            intent.putExtra("accessToken", token);
            intent.putExtra("login", login);
            intent.putExtra("name", name);
            intent.putExtra("success", true);
        } else {
            intent.putExtra("success", false);
            intent.putExtra("errorCode", errCode.toValue());
        }
        // Limits delivery to components in this app's own package.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
        // Returns true every time, failures included.
        return true;
    }


    // ========== Request =========== //

    public static class Request extends MMApiWSRequest {

        /**
         * Path appended to the server base URL in getUrl.
         */
        private static String MY_URL = "/v1/gui/user.json";
        
        private String mAccessToken = "";

        public Request(String account, String accessToken, String data)
        {
            mAccessToken = accessToken;
            // Sets the base-class fields the web service reads: retry limit, POST method, no
            // global provisioning, OAuth on, and the JSON body as bytes in the platform default
            // charset.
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
    }  // CreateUser.Request


    // =========== Response ============ // 

    public static class Response extends MMApiWSResponse {

        /**
         * Stays empty when the reply has no body.
         */
        private String  mRespData = "";

        /**
         * Lets handleResponse read the access token that was sent with the request.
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

        public String getAction() { return ""; }
    }

}  // CreateUser

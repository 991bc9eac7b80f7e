/*
 * Fetches a server nonce for the device and answers it with a signed proof. getNonce stores the
 * context, platform and web service, then queues a Request through the web service from
 * BlurServiceMother, not the one passed in, with this object as callback. The request is a secure
 * OAuth GET to MY_URL plus the encoded serial number and app id, with its retry limit set to
 * RETRY_FOREVER. When a reply arrives, Response parses the nonce from the JSON body, and
 * handleResponse signs serial number plus nonce and passes both to the provisioning service's
 * testprov. getNonce must run first so the static platform and context are set.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class Nonce implements MMApiWebService.WSRequestCallback {
    private static Nonce objectNonce = null;
    private static String MY_URL = "/v1/gdi/nonce.json";
    private static final int RETRY_FOREVER = -1;
    private MMApiWebService mMMApiWS;

    public static String getRequestRootUrl() {
        return MY_URL;
    }

    private static final String ID = "nonce.json";
    private IPlatform mEnv;
    private String mAppId;
    private String mAppSecret;
    private static Context mContext = null;
    private static IPlatform mIPlatform;

    /**
     * Creates the one instance lazily; getNonce fills it, and handleResponse reads it back.
     */
    public static Nonce getInstance() {
        if (objectNonce == null) {
            objectNonce = new Nonce();
        }

        return objectNonce;
    }

    public void getNonce(Context ctx, IPlatform env, MMApiWebService ws) {

        Log.i(" Nonce ", " Nonce getNonce ");
        mContext = ctx;
        mEnv = env;
        mMMApiWS = ws;

        // mIPlatform is static because the static nested Request reads it in getUrl for the serial
        // number.
        mIPlatform = new AndroidPlatformImpl(mContext,
                "blur_services_config");

        // Empty app id and secret are stored on the request; getUrl builds the query from the
        // appId argument it is given, not from these fields.
        Request request = new Request("", "");

        executeRequest(request);
    }

    /**
     * Passes this as the callback; handleResponse casts the reply to Response, which holds when
     * the reply comes from this Request's createResponse.
     */
    private void executeRequest(Request req) {
        Log.i(" Nonce ", " Nonce execute Request ");
        BlurServiceMother.getInstance().getMMApiWebService()
                .initiateWebRequest(req, this);
    }

    // MMApiWSRequest class for the nonce API
    public static class Request extends MMApiWSRequest {

        public Request(final String appId, final String appSecret) {
            mMaxRetries = RETRY_FOREVER;
            mHttpRequestType = HttpRequestType.GET;
            mUseGlobalProvisioning = false;
            mUseOAuth = true;
            mAppId = appId;
            mAppSecret = appSecret;
            Log.i(" Nonce ", " Nonce Request ");
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        @Override
        public String getUrl(final String serverBaseUrl, final String appId,
                final String deviceId, final String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());
            // Example: base "B", serial "A B" and app id "x" give
            // B/v1/gdi/nonce.json/A%20B?appid=x.
            url.append("/" + Uri.encode(mIPlatform.getDeviceInfo().getSerialNumber()));
            url.append("?appid=").append(Uri.encode(appId));
            Log.d(" Nonce ", " getUrl method url " + url.toString());
            return url.toString();
        }

        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(final int statusCode,
                final byte[] data) {
            return new Response(statusCode, data);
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

    // Response class for the nonce API

    public static class Response extends MMApiWSResponse {
        private String nonce = "";

        /**
         * mIsOk is set only when the base class reports no error. A null body, or a body with no
         * "nonce" key (getString throws, caught below), leaves nonce as the empty string, and
         * handleResponse still signs it.
         */
        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            Log.i(" Nonce ", " Nonce Reponse ");
            if (getError() == ErrorTranslator.ErrorCodes.None) {
                mIsOk = true;

                if (data != null) {
                    String respData = new String(data);
                    Log.d("", "ProvisionWS.Response: processing response data: "
                                    + respData);
                    try {
                        JSONObject json = new JSONObject(respData);
                        this.nonce = json.getString("nonce");

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public String getAction() {
            return "";
        }

        public String getNonce() {
            return nonce;
        }
    }

    @Override
    public boolean handleResponse(MMApiWSResponse resp) {
        String signature = null;
        Log.i(" Nonce ", " Nonce Handle Reponse ");
        // Clears the outstanding-request flag before the response is checked, so it is cleared
        // after a failed reply as well as a good one.
        MMApiProvisionService.getInstance(getInstance().mEnv,
                getInstance().mMMApiWS).setOutstandingReq(false);
        try {

            Response response = (Response) resp;
            if (!response.isOk()) {
                Log.v("Nonce", "Response not OK. Bailing out..");
                return false;
            }

            // A new GDCertificate is made for each response, so the certificate and key are read
            // from resources again each time.
            GDCertificate gdcCert = new GDCertificate(mContext);
            gdcCert.getCertificate();
            String serNo = mIPlatform.getDeviceInfo().getSerialNumber();
            signature = gdcCert.sign(serNo, response.getNonce());
            MMApiProvisionService.getInstance(mEnv, mMMApiWS).testprov(response.getNonce(), signature);
        }  catch (GDCertificate.GDCException e) {
            e.printStackTrace();
        }


        // Returns true whenever the response was OK, even if signing threw; only a non-OK response
        // returns false.
        return true;
    }

}

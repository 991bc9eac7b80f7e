/*
 * Sends an accessory's serial number to the cloud as a POST and turns the reply into a broadcast.
 * provisionAccessory builds a Request and hands it, with this object as callback, to
 * BlurServiceMother. The request's createResponse wraps the reply in a Response, which
 * handleResponse reads. The context saved by the latest provisionAccessory call is state shared
 * with sendResponse, so every reply is broadcast through whichever context came last.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provisions an accessory, named by its serial number, to this provisioned device. The result goes
 * out as the com.motorola.ccc.AccProvisionResponse broadcast: the serial number, and in "error"
 * the server's error name (OK on success) or, when the request itself failed, the error code.
 */
public class AccProvisionWS implements MMApiWebService.WSRequestCallback {
    private static final String LOG_TAG = "AccProvisionWS";
    private static final String ACC_WS_RESPONSE = "com.motorola.ccc.AccProvisionResponse";
    private static final String EXTRA_SERIAL = "serial";
    private static final String EXTRA_ERROR = "error";

    /**
     * Single shared instance, created lazily under the class lock by getInstance.
     */
    private static AccProvisionWS sInstance;
    private Context mContext;

    public static synchronized AccProvisionWS getInstance() {
        if (sInstance == null) {
            sInstance = new AccProvisionWS();
        }
        return sInstance;
    }

    /**
     * An empty serial number is answered with InvalidParamsError at once.
     */
    public void provisionAccessory(Context context, String serial) {
        // Saved before any check, so that even the early empty-serial reply has a context to
        // broadcast through.
        mContext = context;
        if (TextUtils.isEmpty(serial)) {
            Log.e(LOG_TAG, "provisionAccessory(): no serial number");
            sendResponse(serial, ErrorTranslator.ErrorCodes.InvalidParamsError.toString());
            return;
        }
        // The reply arrives later through handleResponse, which relies on this Request producing a
        // Response.
        BlurServiceMother.initiateWebRequest(new Request(serial), this);
    }

    @Override
    public boolean handleResponse(MMApiWSResponse resp) {
        // The cast holds because Request.createResponse always returns a Response.
        Response response = (Response) resp;
        // A parsed reply reports the server's error name. Any other outcome reports the client
        // error code as a string, for example ProtocolError when the reply lacked an error field.
        String result = response.isOk() ? response.getDPError() : response.getError().toString();
        sendResponse(response.mSerial, result);
        return true;
    }

    private void sendResponse(String serial, String error) {
        Intent intent = new Intent(ACC_WS_RESPONSE);
        intent.putExtra(EXTRA_SERIAL, serial);
        intent.putExtra(EXTRA_ERROR, error);
        BSUtils.sendBroadcast(mContext, intent);
    }

    public static class Request extends MMApiWSRequest {
        /**
         * Root path; getUrl appends the device id and the appid query to it.
         */
        private static final String MY_URL = "/v1/gdi/accessories.json";
        private static final String ID = "accessories.json";
        private final String mSerial;

        public Request(String serial) {
            mSerial = serial;
            mHttpRequestType = HttpRequestType.POST;
            JSONObject body = new JSONObject();
            try {
                body.put("serialNumber", serial);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Request: " + e);
            }
            // The body is a JSON object with a single serialNumber member, for example
            // {"serialNumber":"S1"}.
            mData = body.toString().getBytes();
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * The device the accessory joins is named in the path, as a device update does.
         */
        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            // Example: base "B", device id "d 1" and app id "a" give
            // "B/v1/gdi/accessories.json/d%201?appid=a", since Uri.encode escapes the space.
            return serverUrlBase + MY_URL + "/" + Uri.encode(deviceId) + "?appid="
                    + Uri.encode(appId);
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(mSerial, statusCode, data);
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

    public static class Response extends MMApiWSResponse {
        private final String mSerial;
        private String mDPError = "";

        public Response(String serial, int statusCode, byte[] data) {
            super(statusCode, data);
            mSerial = serial;
            // Only a reply the base class found error-free is parsed; otherwise its error stays as
            // set and mDPError stays empty.
            if (getError() == ErrorTranslator.ErrorCodes.None) {
                try {
                    // Null data becomes "", which fails to parse, and a reply without an error
                    // member fails too; both end as ProtocolError with the exception kept.
                    mDPError = new JSONObject(data != null ? new String(data) : "").getString("error");
                    // Marked ok only after the error field was read, so isOk implies getDPError
                    // holds the server's answer.
                    mIsOk = true;
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Response: no error field in the answer: " + e);
                    mException = e;
                    setError(ErrorTranslator.ErrorCodes.ProtocolError);
                }
            }
        }

        @Override
        public String getAction() {
            return "";
        }

        /**
         * The server's error name; DPException.Error.OK when the accessory was provisioned.
         */
        public String getDPError() {
            return mDPError;
        }
    }
}

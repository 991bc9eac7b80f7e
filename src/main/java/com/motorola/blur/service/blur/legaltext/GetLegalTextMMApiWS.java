/*
 * Sends a protobuf request for one type of legal text and decodes the protobuf reply. Request
 * reads the phone number, subscriber id and device id from the telephony service, with fixed
 * placeholders for any that are missing. It wraps them, together with a version string, language,
 * barcode and capability flags, into device and SIM info. The whole message is serialized into
 * mData and sent as a POST in GPB format. createResponse hands the reply bytes to Response, whose
 * constructor runs expand to either map the server's error enum onto an ErrorCodes value or keep
 * the returned text.
 */
package com.motorola.blur.service.blur.legaltext;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

public class GetLegalTextMMApiWS {

    public static class Response extends MMApiWSResponse {
        private static final String LOG_TAG = "GetLegalTextMMApiWS.Response";
        private String mText;
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.getlegaltext.resp";

        @Override
        public String getAction() {
            Log.e(LOG_TAG, "getAction(): should never be called!!!");
            return "";
        }

        public int describeContents() {
            return (0);
        }
        
        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            expand();
        }

        protected void expand() {
            // Nothing is decoded if the base class already reported an error or there is no body,
            // which leaves mText null.
            if ((getError() == ErrorTranslator.ErrorCodes.None) && (mData != null)) {
                LegalProtocol.TextResponse resp = null;
                try {
                    resp = LegalProtocol.TextResponse.parseFrom(mData);
                    // Error and text are handled as exclusive: when the reply carries an error,
                    // any text is ignored.
                    if (resp.hasError()) {
                        LegalProtocol.TextResponse.Error err = resp.getError();
                        mErrorMsg = err.toString();
                        // Only three enum values are mapped. Any other error value keeps the code
                        // set by the base class, while mErrorMsg still gets the enum's name.
                        if (LegalProtocol.TextResponse.Error.NOT_FOUND == err) {
                            mError = ErrorTranslator.ErrorCodes.NotFoundError;
                        } else if (LegalProtocol.TextResponse.Error.INTERNAL_SERVER_ERROR == err) {
                            mError = ErrorTranslator.ErrorCodes.InternalServerError;
                        } else if (LegalProtocol.TextResponse.Error.BAD_PARAM == err) {
                            mError = ErrorTranslator.ErrorCodes.InvalidParamsError;
                        }
                    } else {
                        // A reply with neither an error nor text leaves mText null.
                        mText = resp.hasText() ? resp.getText() : null;
                    }
                } catch (InvalidProtocolBufferException ex) {
                    mException = ex;
                    mError = _getError();
                }
            }
        }

        public String getText() {
            return mText;
        }
    }

    public static class Request extends MMApiWSRequest {

        private static final String LOG_TAG = "GetLegalTextMMApiWS.Request";
        private static final String MY_URL = "/v1/dp/legaltext.pb";
        private static final String ID = "legaltext.pb";
        
        @Override
        protected String getRootUrl() {
            return (MY_URL);
        }

        public Request(Context context, LegalProtocol.TextRequest.Type type) {
            LegalProtocol.TextRequest.Builder req = LegalProtocol.TextRequest.newBuilder();
            req.setType(type);
            
            // Each field falls back on its own, so a missing subscriber id does not affect the
            // phone number or the device id.
            String phoneNum = "NO_PHONE_NUMBER";
            String imsi = "NO_IMSI";
            String sn = "NO_SERIAL_NUMBER";
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String temp = tm.getLine1Number();
                if (temp != null) {
                    phoneNum = temp;
                }
                temp = tm.getSubscriberId();
                if (temp != null) {
                    imsi = temp;
                }
                // The telephony device id is what gets sent as the serial number below.
                temp = tm.getDeviceId();
                if (temp != null) {
                    sn = temp;
                }
            } else {
                Log.e(LOG_TAG,"YOU'RE PROBABLY IN BIG TROUBLE BECAUSE YOU DON'T HAVE A TELEPHONY MANAGER!");
            }
            
            ProvisioningProtocol.ClientDeviceInfo.Builder deviceInfo = ProvisioningProtocol.ClientDeviceInfo.newBuilder();

            String blurVersion = BSUtils.getBlurVersion(); 
            
            // When the build reports no version, one of two fixed strings is used, chosen by
            // whether the subscriber id equals one specific value. With the NO_IMSI placeholder,
            // the second string is chosen.
            if ((blurVersion == null) || blurVersion.equals("")) {
                /* something's wrong, but don't throw
                 * this should handle emulators.
                 */
                if (imsi.equals("310260000000000")) {
                    blurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
                } else {
                    blurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
                }
            }
            
            deviceInfo.setBlurVersion(blurVersion);
            deviceInfo.setSerialNumber(sn);
            deviceInfo.setLanguage(BSUtils.composeLangString());
            deviceInfo.setBarCode(BSUtils.readBarcode());
            deviceInfo.setFlags(getAccountFlags());
            
            ProvisioningProtocol.ClientSimInfo.Builder simInfo = ProvisioningProtocol.ClientSimInfo.newBuilder();
            simInfo.setPhone(phoneNum);
            simInfo.setIMSI(imsi);
            // Protobuf setters that take a builder build it at that moment, so later changes to
            // simInfo would not reach deviceInfo.
            deviceInfo.setSimInfo(simInfo);

            req.setDeviceInfo(deviceInfo);
            
            // The message is serialized only once, here; the request carries just these bytes, so
            // later changes to the builders have no effect.
            mData = req.build().toByteArray();
            mUseGlobalProvisioning = false;
            mHttpRequestType = HttpRequestType.POST;
            mMessageFormat = MessageFormat.GPB;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            return new Response(statusCode, data);
        }
        
        @Override
        public String id() {
            return (ID);
        }


        @Override
        public boolean isSecure() {
            return (true);
        }

        public int describeContents() {
            return (0);
        }
        
        // Capability flags reported for this device.
        public static int getAccountFlags() {
            // Combines ten FlagBit numbers with bitwise OR. The result is a constant that every
            // request sends, whatever the device.
            return (ProvisioningProtocol.ClientDeviceInfo.FlagBit.MULTIPLE_HOME_SCREEN_CAPABILITY.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.NO_GOOGLE_PROVIDER.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.YAHOO_AUTH_CAPABILITY.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.SNP_OAUTH_CAPABILITY.getNumber() |    
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.EMAIL_VERIFICATION_CAPABILITY.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.LOCK_DEVICE_CAPABILITY.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.STATUS_APP_SYNC_SOURCE_CAPABILITY.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.STABLE_4_5_FEATURES_SUPPORT.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.HSS6_FEATURES_SUPPORT.getNumber() |
                   ProvisioningProtocol.ClientDeviceInfo.FlagBit.HSS7_FEATURES_SUPPORT.getNumber());
        }
    }
    
}

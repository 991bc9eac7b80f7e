/*
 * Builds the JSON object that describes this device, using the platform's device info and one
 * stored setting. Every value is read fresh on each call. A null from a getter leaves that key
 * out, because JSONObject.put removes a key given null.
 */
package com.motorola.blur.service.blur;

import com.motorola.blur.service.blur.platform.IPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device description sent to the cloud.
 */
public final class DeviceInfo {
    private static final String LOG_TAG = "DeviceInfo";

    private DeviceInfo() {
    }

    /**
     * Hardware type, region and carrier are always present (the settings filters are built from
     * them), IMEI and IMSI (checkin's metadata is built from them), the push registration id once
     * one is stored; withIdentity adds the other identifiers (serial number, barcode, MEID and phone
     * number) sent when the device is created or updated. Null if the object can't be built.
     */
    public static JSONObject getDeviceInfoJsonObj(boolean withIdentity) {
        // This lookup sits outside the try, so anything it throws reaches the caller instead of
        // becoming a null result.
        IPlatform.DeviceInfo info = BlurServiceMother.getInstance().getPlatform().getDeviceInfo();
        try {
            JSONObject json = new JSONObject();
            json.put("hwType", info.getHardwareType());
            json.put("hwRevision", info.getHardwareRevision());
            json.put("region", info.getCountry());
            json.put("carrier", info.getCarrier());
            json.put("language", info.getLanguage());
            json.put("swVersion", info.getSWVersion());
            json.put("osVersion", info.getOSVersion());
            json.put("buildNumber", info.getBuildNumber());
            json.put("buildFingerprint", info.getBuildFingerprint());
            // the checkin metadata and device properties are built from these two
            json.put("imei", info.getIMEI());
            json.put("imsi", info.getIMSI());
            String regId = BlurServiceMother.getConfigValue(Configuration.C2DM_REG_ID.dbName());
            // A null or empty stored id leaves gcmRegistrationId out instead of sending an empty
            // value.
            if (regId != null && !regId.isEmpty()) {
                json.put("gcmRegistrationId", regId);
            }
            // Without withIdentity, the object holds the same fields minus these four.
            if (withIdentity) {
                json.put("serialNumber", info.getSerialNumber());
                json.put("barcode", info.getBarcode());
                json.put("meid", info.getMEID());
                json.put("phoneNumber", info.getPhoneNumber());
            }
            return json;
        } catch (JSONException e) {
            // Only JSONException becomes null; since every key is a literal, it can come only from
            // a value that put rejects, such as a non-finite number.
            Log.e(LOG_TAG, "getDeviceInfoJsonObj(): " + e);
            return null;
        }
    }
}

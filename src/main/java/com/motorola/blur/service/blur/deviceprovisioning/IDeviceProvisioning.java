/*
 * Declares the contract for device provisioning: reading the device id, session token and its
 * expiry, checking provisioned state, and starting device creation or update, login, or
 * provisioning with app credentials.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

public interface IDeviceProvisioning {

    public enum request_type {
        create_device, update_device
    }

    // Device Information Retrieval APIs...
    String getDeviceId();

    String getSessionToken();

    String getSessionExpiration();

    boolean isDeviceProvisioned();

    void createDeviceIdOrLogin(request_type reqType);

    void login(String deviceID, String sessionToken, String settingsVersion,
            String appId, String appSecret);

    /**
     * Field-only holder for a session token, endpoint id and settings JSON.
     */
    class ProvisionDeviceReturnType {
        String sessionToken;
        String endpointId;
        String serverSettingsJSON;
    }

    void provisionDevice(String appId, String appSecret);
}

/*
 * Part of the stand-in MMApi cloud: the devices it has issued ids and session tokens to.
 */
package com.motorola.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceRegistry {

    public static final class Device {
        public final String id;
        public final String serial;
        public volatile String sessionToken;

        Device(String id, String serial, String sessionToken) {
            this.id = id;
            this.serial = serial;
            this.sessionToken = sessionToken;
        }
    }

    private final Map<String, Device> mDevices = new ConcurrentHashMap<String, Device>();

    /** A new device for the serial number, with a fresh id and session token. */
    public Device issue(String serial) {
        Device d = new Device("dev-" + UUID.randomUUID(), serial, newToken());
        mDevices.put(d.id, d);
        return d;
    }

    /** The device, or null for an id this cloud never issued. */
    public Device find(String id) {
        return id == null ? null : mDevices.get(id);
    }

    /** Whether the id was issued and the token is its current session token. */
    public boolean checkToken(String id, String token) {
        Device d = find(id);
        return d != null && d.sessionToken.equals(token);
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

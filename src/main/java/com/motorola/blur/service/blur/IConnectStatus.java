/*
 * Callback for reporting, per app name, whether a connection attempt succeeded.
 */
package com.motorola.blur.service.blur;

/**
 * Told whether an app's last connection attempt worked, so that it can back the app off.
 */
public interface IConnectStatus {
    public void connectStatus(String appName, boolean success);
}

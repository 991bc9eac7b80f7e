/*
 * Reports network conditions for checkin: credentials, connectivity, Wi-Fi, roaming, an overall
 * isHappy flag, and a CheckinUtils.Error from why().
 */
package com.motorola.ccc.checkin;

public interface IBcsNetState {

    public boolean hasCreds();
    public boolean isConnected();
    public boolean isWifiConnected();
    public boolean isRoaming();
    public boolean isHappy();
    public CheckinUtils.Error why();
}

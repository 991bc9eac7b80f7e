package com.motorola.blur.service.blur.pollingmanager;

interface IPollingManagerService {
    int registerApp(String appName, String appSecret, String cbAction, in String[] cbCategories,
            long pollStartTime, int pollInterval, int pollToleranceLower, int pollToleranceUpper,
            boolean repeating);
    int modifyApp(String appName, String appSecret, long pollStartTime, int pollInterval,
            int pollToleranceLower, int pollToleranceUpper, boolean repeating);
    int unregisterApp(String appName, String appSecret);
    void suspendNotifications();
    void resumeNotifications();
}

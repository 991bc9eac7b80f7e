/*
 * Sticky service that hosts checkin: onCreate builds and initializes the Android platform, then
 * builds BcsCore on it. onDestroy shuts the platform down, and binding is refused because onBind
 * returns null.
 */
package com.motorola.ccc.checkin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CheckinService extends Service
{
    public static final String LOG_TAG = "global frequency";

    private IBcsPlatform _platform;
    private BcsCore _core;
    private IBcsPlatform.Logger Log;

    public void onCreate() {
        super.onCreate();
        _platform = new BcsPlatformAndroid(this);
        _platform.init();
        _core = new BcsCore(_platform);
        Log = _platform.getLogger();
        Log.i(LOG_TAG,  "service created");
    }

    public void onStart(Intent intent, int startId) {
        Log.i(LOG_TAG, "service started");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delegates to onStart, which only logs; START_STICKY asks the system to recreate the
        // service if it is killed.
        onStart(intent, flags);
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        Log.d(LOG_TAG, "service destroyed");
        _platform.shutdown();
    }
}

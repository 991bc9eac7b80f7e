/*
 * Stands in for the maker's utility library's WaitableIntentService: an IntentService-like base
 * that handles its intents one at a time on a worker thread and stops itself when it has handled
 * the newest one, unless waiting is on, which keeps it (and what it holds) alive for the responses
 * it waits for.
 */
package com.motorola.ccc.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class WaitableIntentService extends Service {
    private final String mName;
    private volatile Looper mLooper;
    private volatile Handler mHandler;
    private volatile boolean mWaitEnabled;
    private volatile int mLastStartId;

    public WaitableIntentService(String name) {
        mName = name;
    }

    /** Handles one intent on the worker thread. */
    protected abstract void onHandleIntent(Intent intent);

    /** While on, the service does not stop itself after handling an intent. */
    protected void setWaitEnabled(boolean enabled) {
        mWaitEnabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("WaitableIntentService[" + mName + "]");
        thread.start();
        mLooper = thread.getLooper();
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                onHandleIntent((Intent) msg.obj);
                // stopSelf(startId) stops only for the newest start, as the system does
                if (!mWaitEnabled && msg.arg1 == mLastStartId) {
                    stopSelf(msg.arg1);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        mHandler.sendMessage(mHandler.obtainMessage(0, startId, 0, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

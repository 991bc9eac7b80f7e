/*
 * Each start queues one upload task on a single worker thread, so starts run strictly one after
 * another and never overlap on the settings.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the activation location kept in the activation location settings ("data") with
 * ActivationLocationUploader, one start at a time, off the main thread. An upload that succeeded,
 * or failed in a way retrying can't mend, ends with the settings cleared; one whose retries all
 * failed keeps them for the next start.
 */
public class ActivationLocationService extends Service {
    private static final String TAG = "ActivationLocation";
    /** Debug logging, bodies and signatures included: on when the tag is loggable at DEBUG. */
    public static final boolean DEBUG_ENABLED = Log.isLoggable(TAG, Log.DEBUG);

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        mWorker.execute(new Runnable() {
            public void run() {
                try {
                    upload();
                } finally {
                    // This sits in finally so the service is stopped even if upload throws.
                    // stopSelf with a start id only stops it once the task of the latest start has
                    // run.
                    stopSelf(startId);
                }
            }
        });
        // Not restarted if killed; unsent data stays in the settings for the next explicit start.
        return START_NOT_STICKY;
    }

    private void upload() {
        ActivationLocationSettings settings = ActivationLocationSettings.getInstance(this);
        String body = settings.getString(ActivationLocationSettings.PREF_KEY_DATA);
        if (body == null) {
            Log.d(TAG, "no activation location to upload");
            return;
        }
        ActivationLocationUploader.Status status = new ActivationLocationUploader(this).upload(body);
        Log.i(TAG, "activation location upload: " + status);
        // Only a retriable failure keeps the data, so a success or a permanent failure is never
        // uploaded again.
        if (!status.isRetriable()) {
            settings.clear();
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets an already queued task finish but refuses new ones.
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

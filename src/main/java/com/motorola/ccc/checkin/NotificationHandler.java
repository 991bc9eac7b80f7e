/*
 * Links notification arrivals to checkin requests. Construction registers this receiver for four
 * broadcast actions and asks the notification package to register the app. When a new notification
 * arrives, the newest unprocessed notification id is broadcast as a fast-track request, earlier
 * ones are marked processed, and a three-second timer is armed. A fast-tracked CHECKIN broadcast
 * cancels the timer; otherwise the timer sends the fast-tracked checkin itself with the stored id.
 * A CHECKIN_RESPONSE for that id marks the row processed on ERROR_OK and records a success or
 * failure event.
 */
package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.ccc.notification.NotificationsContent;

public class NotificationHandler extends BroadcastReceiver {
    private static final String APP_ID          = "YOUR_APP_ID";
    private static final String APP_SECRET      = "YOUR_APP_SECRET";
    private static final String NOTIFICATION_PACKAGE = "com.motorola.ccc.notification";

    private static final String LOGEVENT_TAG_CCESTATS = "MOT_CCE_STATS";
    private static final String LOGEVENT_EVENT_CHECKINLOGS = "CS_Notif_Checkin";
    private static final String LOGEVENT_VERSION = "0.01";
    private static final String LOGEVENT_KEY_REQUEST = "request";
    private static final String LOGEVENT_VAL_SUCCESSFUL = "successful";
    private static final String LOGEVENT_VAL_FAILED = "failed";
    private static final String LOGEVENT_KEY_REASON = "reason";

    private static final String LOG_TAG = "global frequency";
    private static final short INSTRUM_TIMEOUT_SECS = 3;

    private IBcsPlatform mPlatform;
    private Context mContext;
    private IBcsPlatform.Logger Log;
    /**
     * Created on the constructing thread, so the timeout runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Id of the newest notification sent for fast-track, which the timeout task reads; it is 0
     * until the first notification.
     */
    private int mLastReqId = 0;

    public NotificationHandler(IBcsPlatform pf) {
        mPlatform = pf;
        mContext = pf.getAppContext();
        Log = mPlatform.getLogger();
        // Registration happens in the constructor, so shutdown must be called to unregister the
        // receiver.
        register();
    }

    public void shutdown() {
        unregister();
    }

    private void startInstrumentationTimer(short seconds) {
        Log.d(LOG_TAG, String.format("NotificationHandler: startInstrumentationTimer(%d)", seconds));
        // Removing first means a second notification restarts the wait instead of adding another
        // pending task. seconds*1000 converts to milliseconds, so 3 becomes 3000.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, seconds*1000);
    }

    /* Sends the fast-tracked checkin itself if the instrumentation app doesn't do it in time */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            Log.e(LOG_TAG, "NotificationHandler: timed-out waiting for instrumentation app fast-track ");

            // Sends whatever id is in mLastReqId when it fires, which is the newest notification
            // handled before the timeout.
            CheckinUtils.sendFastTrackedCheckin(mContext, mLastReqId,
                    CheckinUtils.FastTrackType.MOTOCARE);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "NotificationHandler: received intent: " + intent.getAction());

        String action = intent.getAction();
        // Registration-complete needs no work, and actions not listed here are ignored.
        if ("com.motorola.notification.REGISTRATION_COMPLETE".equals(action)) {
            // nothing to do on registration complete
        } else if ("com.motorola.notification.NEW_NOTIFICATION".equals(action)) {
            handleNewNotification();
        } else if (CheckinActions.CHECKIN.equals(action)) {
            // Only a fast-tracked checkin cancels the timeout; ordinary CHECKIN broadcasts leave
            // it armed.
            if (CheckinUtils.isCheckinFastTracked(intent)) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        } else if (CheckinActions.CHECKIN_RESPONSE.equals(action)) {
            handleCheckinResponse(intent);
        }
    }

    private void register() {
        Log.d(LOG_TAG, "NotificationHandler: register");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.notification.REGISTRATION_COMPLETE");
        filter.addAction("com.motorola.notification.NEW_NOTIFICATION");
        filter.addAction(CheckinActions.CHECKIN_RESPONSE);
        filter.addAction(CheckinActions.CHECKIN);

        filter.addCategory(APP_ID);
        BSUtils.registerReceiver(mContext, this, filter);

        Intent regIntent = new Intent("com.motorola.notification.REGISTRATION");
        regIntent.putExtra("appid", APP_ID);
        regIntent.putExtra("appSecret", APP_SECRET);
        regIntent.setPackage(NOTIFICATION_PACKAGE);
        BSUtils.sendBroadcast(mContext, regIntent);
    }

    private void unregister() {
        Log.d(LOG_TAG, "NotificationHandler: unregister");
        BSUtils.unregisterReceiver(mContext, this);
    }

    private void handleNewNotification() {
        Log.d(LOG_TAG, "NotificationHandler: received new notification");

        Uri.Builder uriBuilder = NotificationsContent.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("appid", APP_ID);
        uriBuilder.appendQueryParameter("appSecret", APP_SECRET);

        ContentResolver resolver = mContext.getContentResolver();
        // State 2 marks a notification as processed. Rows come in ascending id order, so the last
        // row holds the largest unprocessed id.
        Cursor cursor = resolver.query(uriBuilder.build(),
                                       new String[]{"_ID"},
                                       "NOTIFICATION_PROCESS_STATE != ?",
                                       new String[]{Integer.toString(2)},
                                       "_ID ASC");

        try {
            if (cursor != null) {
                // An empty result sends nothing and leaves the timer and mLastReqId unchanged.
                if (cursor.moveToLast()) {
                    int lastId = cursor.getInt(0);
                    mPlatform.getConfig().logCurrentPrivacyProfile();
                    Log.d(LOG_TAG, "NotificationHandler: send FAST_TRACK_INITIATED intent, id=" + lastId);
                    Intent ftIntent = new Intent(CheckinActions.FAST_TRACK_INITIATED);

                    ftIntent.putExtra(CheckinUtils.KEY_REQUEST_ID, lastId);
                    BSUtils.sendBroadcast(mContext, ftIntent);
                    startInstrumentationTimer(INSTRUM_TIMEOUT_SECS);
                    mLastReqId = lastId;

                    // mark all notifications before the last one as processed
                    if (cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("NOTIFICATION_PROCESS_STATE", Integer.valueOf(2));

                        // Lists every unprocessed id, then excludes the newest. For ids 4, 7 and 9
                        // the clause becomes "_ID IN (4, 7, 9) AND _ID < 9", which marks 4 and 7
                        // processed while 9 waits for its checkin response.
                        StringBuilder where = new StringBuilder("_ID");
                        where.append(" IN (");
                        boolean first = true;
                        do {
                            if (!first) {
                                where.append(", ");
                            } else {
                                first = false;
                            }
                            where.append(cursor.getInt(0));
                        } while (cursor.moveToNext());
                        where.append(")");
                        where.append(" AND ");
                        where.append("_ID < " + lastId);

                        // No selection arguments are passed, since the ids are inlined as integers
                        // read from the cursor.
                        resolver.update(uriBuilder.build(),
                                values,
                                where.toString(),
                                null);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void handleCheckinResponse(Intent intent) {
        // A missing request id reads as 0.
        int id = intent.getIntExtra(CheckinUtils.KEY_REQUEST_ID, 0);
        String error = intent.getStringExtra(CheckinUtils.KEY_ERROR);
        Log.d(LOG_TAG, "NotificationHandler: received checkin response, id=" + id + ", error=" + error);

        Uri.Builder uriBuilder = NotificationsContent.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("appid", APP_ID);
        uriBuilder.appendQueryParameter("appSecret", APP_SECRET);

        ContentResolver resolver = mContext.getContentResolver();
        // Only a still-unprocessed notification with this id counts. A response for any other
        // request, or a repeat after success, finds no row and is skipped.
        Cursor cursor = resolver.query(uriBuilder.build(),
                                       new String[]{"_ID"},
                                       "_ID = ? AND NOTIFICATION_PROCESS_STATE != ?",
                                       new String[]{Integer.toString(id), Integer.toString(2)},
                                       null);

        try {
            if ((cursor != null) && (cursor.getCount() != 0)) {

                // Any other error value, including a missing one, is logged as a failure. The row
                // stays unprocessed, so it still appears in later unprocessed queries.
                if ((error != null) && error.equals("ERROR_OK")) {
                    ContentValues values = new ContentValues();
                    values.put("NOTIFICATION_PROCESS_STATE", Integer.valueOf(2));

                    resolver.update(uriBuilder.build(),
                            values,
                            "_ID = " + id,
                            null);

                    logEventSuccess();
                } else {
                    logEventFailure(error);
                }

            } else {
                Log.d(LOG_TAG, "NotificationHandler: not notification related, skipping...");
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private void logEventSuccess() {
        logEventRequest(LOGEVENT_VAL_SUCCESSFUL, null);
    }

    private void logEventFailure(String reason) {
        logEventRequest(LOGEVENT_VAL_FAILED, reason);
    }

    //collect stats on CCE checkins
    private void logEventRequest(String value, String reason) {
        // Writes one event with the request outcome and reason; success passes a null reason.
        ContentResolver resolver = mContext.getContentResolver();
        CheckinEventWrapper.log(resolver,
                                LOGEVENT_TAG_CCESTATS,
                                LOGEVENT_EVENT_CHECKINLOGS,
                                LOGEVENT_VERSION,
                                LOGEVENT_KEY_REQUEST, value,
                                LOGEVENT_KEY_REASON, reason);
    }

}

package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The helper class for creating/responding to Checkin messages.
 */
public class CheckinUtils {
    /** Used in the Checkin Intents and maps to an int value. */
    public static final String KEY_REQUEST_ID = "com.motorola.blur.service.blur.checkin.request_id";

    /**
     * Used in the Checkin Intents and maps to a Boolean value.
     * When true, the checkin request is fast tracked.
     */
    public static final String KEY_FAST_TRACKED = "com.motorola.blur.service.blur.checkin.fast_tracked";

    /**
     * Used in the Checkin Intents and maps to the name of a FastTrackType value.
     * Signifies why the checkin will be fast tracked (see {@link FastTrackType})
     */
    public static final String KEY_FAST_TRACK_TYPE = "com.motorola.blur.service.blur.checkin.fast_track_type";

    /**
     * Used in the Checkin Intent and maps to the name of an Error value.
     * Shows the results of the checkin request when complete.
     */
    public static final String KEY_ERROR = "com.motorola.blur.service.blur.checkin.error";

    /**
     * Errors travel by name: toString when sending, valueOf when reading. Renaming a constant
     * breaks parsing of responses that carry the old name.
     */
    public enum Error {
        /** No error during checkin */
        ERROR_OK,

        /** Radio error */
        ERROR_RADIO,

        /** There was a network error. */
        ERROR_NET,

        /** A checkin is already running */
        ERROR_ALREADY,

        /** There are no credentials available for a checkin */
        ERROR_CREDS,

        /** Generic failure */
        ERROR_FAIL,

        /** Ignored request because there are no settings */
        ERROR_NO_SETTINGS,

        /** Ignored request because no WS address exists */
        ERROR_NO_WS
    }

    /**
     * Also sent by name and read with valueOf, so names must stay stable across sender and
     * receiver.
     */
    public enum FastTrackType {
        UNKNOWN,
        DIFS,
        MOTOCARE,
        SECRET_CODE
    }

    /**
     * Send a new Checkin request to the CheckinService.
     * <p>
     * When a Sender send a broadcast intent to start a checkin, he should
     * keep the request id and track the status changes via the broadcasts of
     * CheckinAction.CHECKIN_RESPONSE messages, using
     * {@link CheckinUtils#getRequestId(Intent) getRequestId()} to match them.
     * The Broadcast recipient should call
     * {@link CheckinUtils#getError(Intent) getError()} with the intent from
     * the onRecieve event callback to determine the result of that event
     *
     * @param cxt the context to send this intent
     * @param reqId an int containing the unique id to identify this checkin
     *            request
     */
    public final static void sendCheckin(Context cxt, int reqId) {
        // No fast-track extras are added, so isCheckinFastTracked reads false for this request.
        Intent i = new Intent(CheckinActions.CHECKIN);
        i.putExtra(CheckinUtils.KEY_REQUEST_ID, reqId);
        cxt.sendBroadcast(i);
    }

    /**
     * Sends a new fast tracked Checkin request to the CheckinService.
     *
     * @param reqId an int containing the unique id to identify this checkin
     *            request
     * @param type the type of fast track associated with this fast tracked
     *            checkin
     */
    public final static void sendFastTrackedCheckin(Context cxt, int reqId,
            FastTrackType type) {
        Intent i = new Intent(CheckinActions.CHECKIN);
        i.putExtra(CheckinUtils.KEY_REQUEST_ID, reqId);
        i.putExtra(CheckinUtils.KEY_FAST_TRACKED, true);
        i.putExtra(KEY_FAST_TRACK_TYPE, type.toString());
        cxt.sendBroadcast(i);
    }

    public final static boolean isCheckinFastTracked(Intent intent) {
        return intent.getBooleanExtra(CheckinUtils.KEY_FAST_TRACKED, false);
    }

    public static FastTrackType getFastTrackType(Intent intent) {
        String sType = intent.getStringExtra(KEY_FAST_TRACK_TYPE);
        // A missing extra gives UNKNOWN. A name not in the enum makes valueOf throw
        // IllegalArgumentException.
        return sType == null ? FastTrackType.UNKNOWN : FastTrackType
                .valueOf(sType);
    }

    /**
     * Get the request id from a CheckinAction.CHECKIN_RESPONSE Intent.
     *
     * @param intent the intent received from a CheckinAction.CHECKIN_RESPONSE
     *            Broadcast message
     */
    public final static int getRequestId(Intent intent) {
        // A missing extra returns 0, which cannot be told apart from a real request id of 0.
        return intent.getIntExtra(KEY_REQUEST_ID, 0);
    }

    /**
     * Send a CheckinAction.CHECKIN_RESPONSE intent that
     * represents the current status of the checkin service
     *
     * @param cxt the context to send the intent
     * @param reqId an int containing the unique id to identify this checkin
     *            request
     * @param error a Error value to represent the current status of
     *            the checkin
     */
    public final static void sendCheckinResponse(Context cxt, int reqId,
            Error error) {
        Intent i = new Intent(CheckinActions.CHECKIN_RESPONSE);
        i.putExtra(CheckinUtils.KEY_REQUEST_ID, reqId);
        i.putExtra(KEY_ERROR, error.toString());
        cxt.sendBroadcast(i);
    }

    /**
     * Get the error from a CheckinAction.CHECKIN_RESPONSE Intent.
     *
     * @param intent the intent received from a CheckinAction.CHECKIN_RESPONSE
     *            Broadcast message
     */
    public final static Error getError(Intent intent) {
        // A missing extra passes null to valueOf, which throws NullPointerException. An unknown
        // name throws IllegalArgumentException.
        return Error.valueOf(intent.getStringExtra(KEY_ERROR));
    }

    /**
     * Register a receiver to be notified of any checkin response changes.
     *
     * @param cxt the context to register this receiver with
     * @param receiver the handler which will be called with the response
     */
    public final static void registerSource(Context cxt,
            BroadcastReceiver receiver) {
        IntentFilter i = new IntentFilter();
        i.addAction(CheckinActions.CHECKIN_RESPONSE);
        // The receiver stays registered until unregisterSource. BcsTimer registers itself here in
        // its constructor.
        cxt.registerReceiver(receiver, i);
    }

    /**
     * Unregister a receiver from being notified of any checkin response changes.
     */
    public final static void unregisterSource(Context cxt,
            BroadcastReceiver receiver) {
        // unregisterReceiver removes the receiver from every filter it was registered with, sink
        // included. It throws IllegalArgumentException if the receiver is not registered.
        cxt.unregisterReceiver(receiver);
    }

    /**
     * Register a receiver to be notified of any checkin request changes
     *
     * @param cxt the context to register this receiver with
     * @param receiver the handler to be called upon a checkin request
     */
    public final static void registerSink(Context cxt,
            BroadcastReceiver receiver) {
        IntentFilter i = new IntentFilter();
        i.addAction(CheckinActions.CHECKIN);
        cxt.registerReceiver(receiver, i);
    }

    /**
     * Unregister a receiver from being notified of any checkin request changes.
     */
    public final static void unregisterSync(Context cxt,
            BroadcastReceiver receiver) {
        // This removes every registration of the receiver, not just the CHECKIN filter.
        cxt.unregisterReceiver(receiver);
    }

}

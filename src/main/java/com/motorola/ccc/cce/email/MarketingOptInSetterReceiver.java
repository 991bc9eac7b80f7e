/*
 * Pushes the user's marketing opt-in choice to a web service and retries until a reply succeeds or
 * the attempt is abandoned. Every broadcast runs onReceive, which updates state kept through
 * EmailUtils.Prefs under the setOptIn: keys and then, while an opt-in value is stored, calls
 * sendRequest. sendRequest either waits for network, waits for the one outstanding reply, gives up
 * after too many errors, or broadcasts a SetOptInWS.Request and records its ID. A reply arrives as
 * ACTION_SET_M7G_OPTIN_WS_RESPONSE and counts only if its ID matches the recorded one; success or
 * giving up calls resetState, which removes the stored opt-in and so stops further sends.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

public class MarketingOptInSetterReceiver extends BroadcastReceiver {
    /**
     * Passed as the respondTo extra, so the service's reply comes back to this receiver under this
     * action.
     */
    private static final String ACTION_SET_M7G_OPTIN_WS_RESPONSE = "com.motorola.ccc.cce.email.action.SET_M7G_OPTIN_WS_RESPONSE";

    private static final String TAG = "EmailService.MarketingOptInSetter";

    /**
     * sendRequest gives up only when the count exceeds this, so requests go out at error counts 0
     * through 5: six attempts, and the sixth failure (count 6) makes the next pass reset.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * All per-submission state lives under these four keys rather than in fields, so later
     * broadcasts read it back; resetState removes all four.
     */
    private static final String KEY_OPTIN = "setOptIn:optin";
    private static final String KEY_ERR_COUNT = "setOptIn:errCount";
    private static final String KEY_REQ_ID = "setOptIn:reqId";
    private static final String KEY_NO_CONN = "setOptIn:noConn";

    /**
     * Set at the start of every onReceive; every helper below reads and writes prefs through it.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        String action = intent.getAction();
        Log.d(TAG, "received " + action);

        if ("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE".equals(action)) {
            // Returning before resetState leaves any submission already in progress untouched.
            if (!intent.hasExtra("optin")) {
                Log.d(TAG, "no opt-in state provided, ignore");
                return;
            }

            // Resetting first gives the new value zero errors, no pending ID and no network wait,
            // so a reply to an earlier request then fails the ID check.
            resetState();
            setOptIn(intent.getBooleanExtra("optin", EmailUtils.Utils.getOptInDefault()));
            Log.d(TAG, "opt-in state: " + getOptIn());
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            // With the pending ID cleared, the trailing sendRequest issues a fresh request instead
            // of waiting, and a late reply to the old one is dropped by the ID check.
            setPendingRequestId(null);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            // Only acts if an earlier sendRequest found no network; otherwise this event sends
            // nothing.
            if (!isWaitingForNetwork())
                return;

            boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);

            if (!connected) {
                // we wait for positive "connectivity" event only
                Log.d(TAG, "no connection, postpone");
                return;
            }

            // Clears the flag and falls through; sendRequest checks the network again itself.
            stopWaitingForNetwork();
        } else if (ACTION_SET_M7G_OPTIN_WS_RESPONSE.equals(action)) {
            SetOptInWS.Response resp = new SetOptInWS.Response(intent.getStringExtra("wsResponse"));
            String id = resp.getId();
            Log.d(TAG, "handle response with id=" + id);

            /* validate request ID */
            if (TextUtils.isEmpty(id) || !TextUtils.equals(id, getPendingRequestId())) {
                Log.w(TAG, "got unexpected response, ignore");
                return;
            }

            // Clearing the pending ID on failure is what lets the sendRequest below retry at once;
            // success resets everything and returns so nothing more is sent.
            if (resp.hasHttpError() || resp.hasAppError()) {
                setPendingRequestId(null);
                incrementErrorCount();
            } else {
                onComplete();
                return;
            }
        }

        // Any action that gets here, including unrecognised ones, triggers a send only while an
        // opt-in value is stored.
        if (hasOptIn())
            sendRequest();
    }

    private void sendRequest() {
        // Network is checked before the error limit, so being offline never counts as an error.
        if (!EmailUtils.Utils.isNetworkConnected(mContext)) {
            Log.d(TAG, "no connection, postpone");
            startWaitingForNetwork();
        } else if (hasPendingRequest()) {
            Log.d(TAG, "still waiting for response");
        } else if (getErrorCount() > MAX_RETRIES) {
            Log.e(TAG, "max number of retries exceeded, shutting down");
            onComplete();
        } else {
            SetOptInWS.Request req = new SetOptInWS.Request(
                    hasOptIn() ? Boolean.toString(getOptIn()) : "",
                    EmailUtils.Utils.getAppId(),
                    EmailUtils.Utils.getAppSecret(),
                    EmailUtils.Utils.getUserId(mContext),
                    EmailUtils.Utils.getUserToken(mContext));

            if (!req.isValid()) {
                Log.e(TAG, "failed to generate valid request, shutting down");
                onComplete();
            } else {
                String id = req.getId();
                Log.d(TAG, "send request with id=" + id);
                Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
                intent.putExtra("wsRequest", req.toString());
                intent.putExtra("respondTo", ACTION_SET_M7G_OPTIN_WS_RESPONSE);
                BSUtils.sendIntent(mContext, intent);
                // Recorded after sending; the reply handler compares incoming IDs against this
                // value.
                setPendingRequestId(id);
            }
        }
    }

    private void onComplete() {
        resetState();
    }

    /**
     * Removing KEY_OPTIN makes hasOptIn false, which blocks every further send until the next
     * submission.
     */
    private void resetState() {
        EmailUtils.Prefs.removeValue(mContext, KEY_OPTIN);
        EmailUtils.Prefs.removeValue(mContext, KEY_ERR_COUNT);
        EmailUtils.Prefs.removeValue(mContext, KEY_REQ_ID);
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private void setOptIn(boolean state) {
        EmailUtils.Prefs.setValue(mContext, KEY_OPTIN, state);
    }

    private boolean getOptIn() {
        return EmailUtils.Prefs.getValue(mContext, KEY_OPTIN, EmailUtils.Utils.getOptInDefault());
    }

    private boolean hasOptIn() {
        return EmailUtils.Prefs.hasValue(mContext, KEY_OPTIN);
    }

    private void incrementErrorCount() {
        // A missing count reads as 0, so the first failure stores 1.
        int n = getErrorCount() + 1;
        EmailUtils.Prefs.setValue(mContext, KEY_ERR_COUNT, n);
    }

    private int getErrorCount() {
        return EmailUtils.Prefs.getValue(mContext, KEY_ERR_COUNT, 0);
    }

    private void setPendingRequestId(String id) {
        // Null or empty removes the key, making hasPendingRequest false.
        if (TextUtils.isEmpty(id))
            EmailUtils.Prefs.removeValue(mContext, KEY_REQ_ID);
        else
            EmailUtils.Prefs.setValue(mContext, KEY_REQ_ID, id);
    }

    private String getPendingRequestId() {
        return EmailUtils.Prefs.getValue(mContext, KEY_REQ_ID, null);
    }

    private boolean hasPendingRequest() {
        return !TextUtils.isEmpty(getPendingRequestId());
    }

    private void startWaitingForNetwork() {
        EmailUtils.Prefs.setValue(mContext, KEY_NO_CONN, true);
    }

    private void stopWaitingForNetwork() {
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private boolean isWaitingForNetwork() {
        return EmailUtils.Prefs.getValue(mContext, KEY_NO_CONN, false);
    }
}

/*
 * Fetches the default marketing opt-in state once, saves it in configuration, and then disables
 * this receiver. Provisioning results, services-started, connectivity changes and replies to its
 * own GetOptIn requests all lead into sendRequest, which keeps at most one request outstanding.
 * The receiver object is not reused between broadcasts, so the pending request id, the error count
 * and the waiting-for-network flag are kept in EmailUtils.Prefs. Success, or running out of
 * retries, clears that state and calls setEnabled(false).
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

/**
 * A receiver that obtains default opt in state for marketing emails.
 *
 * The receiver sends a GetOptIn WS request to the server and upon receiving
 * a response stores a global opt in default state in configuration.
 */
public class MarketingOptInGetterReceiver extends BroadcastReceiver {
    private static final String TAG = EmailUtils.LOG_TAG + ".MarketingOptInGetter";

    private static final String ACTION_GET_M7G_OPTIN_WS_RESPONSE =
            "com.motorola.ccc.cce.email.action.GET_M7G_OPTIN_WS_RESPONSE";

    private static final String PROVISIONING_KEY_ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";
    private static final String PROVISIONING_ERROR_OK = "ERROR_OK";

    /**
     * The check in sendRequest is "greater than", so up to six requests are sent. Attempts go out
     * with error counts 0 to 5, and the sixth failed response raises the count to 6, which ends
     * the fetch with no result.
     */
    private static final int MAX_RETRIES = 5;

    private static final String KEY_ERR_COUNT = "getOptIn:errCount";
    private static final String KEY_REQ_ID = "getOptIn:reqId";
    private static final String KEY_NO_CONN = "getOptIn:noConn";

    /**
     * Set at the start of each onReceive; every helper below reads prefs through it.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        final String action = intent.getAction();

        Log.d(TAG, "received " + action);

        if ("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE".equals(action)) {
            final String error = intent.getStringExtra(PROVISIONING_KEY_ERROR);

            Log.d(TAG, "provisioning status: " + error);

            // Any value other than ERROR_OK, including a missing extra, means provisioning failed
            // or is still running.
            if (!PROVISIONING_ERROR_OK.equals(error)) {
                // failure, or still being provisioned
                Log.d(TAG, "device not provisioned, postpone");

                return;
            }

            // fall through
            resetState();
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            if (!EmailUtils.Utils.isDeviceProvisioned()) {
                Log.d(TAG, "device not provisioned, postpone");

                return;
            }

            // fall through
            setPendingRequestId(null);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            // Connectivity broadcasts matter only after sendRequest found no network and set the
            // flag.
            if (!isWaitingForNetwork()) {
                return;
            }

            if (!intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false)) {
                Log.d(TAG, "no connection, postpone");

                return;
            }

            // The flag is cleared before sendRequest, which sets it again if the network is still
            // unusable.
            stopWaitingForNetwork();
        } else if (ACTION_GET_M7G_OPTIN_WS_RESPONSE.equals(action)) {
            GetOptInWS.Response response = new GetOptInWS.Response(
                    intent.getStringExtra("wsResponse")
                    );

            String reqId = response.getId();

            Log.d(TAG, "handle response with id=" + reqId);

            // Check that we are waiting for this response.
            if (TextUtils.isEmpty(reqId) || !TextUtils.equals(reqId, getPendingRequestId())) {
                Log.w(TAG, "got unexpected response, ignore");
                return;
            }

            if (!response.hasHttpError() && !response.hasAppError()) {
                // all good
                onComplete(response.getOptIn());
                return;
            } else {
                // failure; retry
                setPendingRequestId(null);
                incrementErrorCount();
            }
        }

        // Reached by every branch that did not return early.
        sendRequest();
    }

    private void sendRequest() {
        // The order matters. With no network the fetch waits for a connectivity broadcast; an
        // outstanding request is never duplicated; and the retry limit is checked only when a new
        // request would otherwise go out.
        if (!EmailUtils.Utils.isNetworkConnected(mContext)) {
            Log.d(TAG, "no connection, postpone");

            startWaitingForNetwork();
        } else if (hasPendingRequest()) {
            Log.d(TAG, "still waiting for response");
        } else if (getErrorCount() > MAX_RETRIES) {
            Log.e(TAG, "max number of retries exceeded, shutting down");

            // With a null opt-in value, onComplete skips the configuration update but still clears
            // state and disables the receiver.
            onComplete(null);
        } else {
            GetOptInWS.Request request = new GetOptInWS.Request(
                    EmailUtils.Utils.getCountry(),
                    EmailUtils.Utils.getAppId()
                    );

            // An invalid request sets neither a pending id nor the network flag, so only a later
            // provisioning, services-started or response broadcast tries again.
            if (!request.isValid()) {
                // no country code or app id: nothing to send, and no response to wait for
                Log.d(TAG, "no country code or app id, postpone");

                return;
            }

            String reqId = request.getId();

            Log.d(TAG, "send request with id=" + reqId);

            final Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
            intent.putExtra("wsRequest", request.toString());
            intent.putExtra("respondTo", ACTION_GET_M7G_OPTIN_WS_RESPONSE);
            intent.setPackage("com.motorola.ccc.cce");
            BSUtils.sendIntent(mContext, intent);

            // Saved after sending, so only a response carrying this id is accepted.
            setPendingRequestId(reqId);
        }
    }

    /**
     * A non-empty value is saved through setOptInDefault, which stores it as "true" or "false",
     * and a settings-updated broadcast follows. The state is cleared in every case.
     */
    private void onComplete(String optin) {
        if (!TextUtils.isEmpty(optin)) {
            Log.d(TAG, "update config with default opt-in state: " + optin);

            EmailUtils.Utils.setOptInDefault(optin);

            BSUtils.sendBroadcast(
                    mContext,
                    new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED")
                    );
        }

        resetState();

        setEnabled(mContext, false);
    }

    private void resetState() {
        EmailUtils.Prefs.removeValue(mContext, KEY_ERR_COUNT);
        EmailUtils.Prefs.removeValue(mContext, KEY_REQ_ID);
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private void incrementErrorCount() {
        int count = getErrorCount();

        // The pre-increment stores the previous count plus one; for example, a missing key reads
        // as 0 and is saved as 1.
        EmailUtils.Prefs.setValue(mContext, KEY_ERR_COUNT, ++count);
    }

    private int getErrorCount() {
        // A missing key reads as 0, so resetState restarts the retry budget.
        return EmailUtils.Prefs.getValue(mContext, KEY_ERR_COUNT, 0);
    }

    private void setPendingRequestId(String reqId) {
        // store request id in shared prefs
        if (TextUtils.isEmpty(reqId)) {
            EmailUtils.Prefs.removeValue(mContext, KEY_REQ_ID);
        } else {
            EmailUtils.Prefs.setValue(mContext, KEY_REQ_ID, reqId);
        }
    }

    private String getPendingRequestId() {
        // get request id from shared prefs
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
        // A missing key reads as false, so connectivity broadcasts are ignored until
        // startWaitingForNetwork has run.
        return EmailUtils.Prefs.getValue(mContext, KEY_NO_CONN, false);
    }

    private static void setEnabled(Context context, boolean enable) {
        if (context != null) {
            BSUtils.setComponentEnabled(
                    context,
                    new ComponentName(context, MarketingOptInGetterReceiver.class),
                    enable
                    );
        }
    }
}

/*
 * Turns SEND_EMAIL intents from client apps into SendEmailWS requests, passes them on as external
 * web service requests through BSUtils.sendIntent, and relays each matching web service response
 * to the broadcast action the client named. Every uploaded request is kept in mRequests, keyed by
 * its id, until a response with the same id arrives. A second request with an id that is still
 * pending is rejected with ERROR_NOT_READY. setWaitEnabled(true) follows each successful upload,
 * and waiting is switched off only when a matched response leaves the map empty.
 */
package com.motorola.ccc.cce.email;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.util.WaitableIntentService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This service makes SendEmail webservice calls to BSS on behalf of client apps.
 */
public class EmailRequesterService extends WaitableIntentService {
    private static final String TAG = EmailUtils.LOG_TAG + ".EmailRequester";

    /**
     * Sent as the respondTo extra of every upload; intents carrying this action are parsed as web
     * service responses in onHandleIntent.
     */
    private static final String ACTION_SEND_EMAIL_WS_RESPONSE =
            "com.motorola.ccc.cce.email.action.SEND_EMAIL_WS_RESPONSE";

    // requests to which we are waiting for a response currently;
    // using a map allows fast lookup and fast removal
    private Map<String, SendEmailWS.Request> mRequests = new HashMap<String, SendEmailWS.Request>();


    public EmailRequesterService() {
        super(EmailRequesterService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to dispatch.
        if (intent == null) return;

        final String action = intent.getAction();

        Log.d(TAG, "got " + action);

        if ("com.motorola.ccc.cce.email.action.SEND_EMAIL".equals(action)) {
            // Locale, carrier, app credentials and user credentials are read fresh for each
            // request, and any of them may be null because the helpers log failures and return
            // null; uploadRequest asks the request itself whether it is valid.
            if (uploadRequest(
                    new SendEmailWS.Request(
                            intent.getStringExtra("requestId"),
                            intent.getStringExtra("payload"),
                            intent.getStringExtra("responseAction"),
                            Locale.getDefault().toString(),     // locale
                            EmailUtils.Utils.getCarrier(),      // product
                            EmailUtils.Utils.getAppId(),        // app id
                            EmailUtils.Utils.getAppSecret(),    // app secret
                            EmailUtils.Utils.getUserId(this),   // user id
                            EmailUtils.Utils.getUserToken(this) // user access token
                            )
                    )) {
                // Only a request that was actually sent turns waiting on; rejected duplicates and
                // invalid requests leave it unchanged.
                setWaitEnabled(true);
            }
        } else if (ACTION_SEND_EMAIL_WS_RESPONSE.equals(action)) {
            // waiting stays on while other requests still wait for their responses
            if (handleResponse(
                    new SendEmailWS.Response(
                            intent.getStringExtra("wsResponse")
                            )
                    ) && mRequests.isEmpty()) {
                setWaitEnabled(false);
            }
        }
    }

    /**
     * Returns true only when the request was sent and recorded. The duplicate check runs first, so
     * a repeated pending id gets ERROR_NOT_READY even when the new request is also invalid.
     */
    private boolean uploadRequest(SendEmailWS.Request request) {
        boolean isOk = false;

        // get the id
        String reqId = request.getId();

        if (mRequests.containsKey(reqId)) {
            Log.w(TAG, "already have a request in progress with id=" + reqId);

            sendResult(
                    request.getResponseAction(),
                    reqId,
                    SendEmailWS.ERROR_NOT_READY, // status
                    null // response
                    );
        } else if (!request.isValid()) {
            // An invalid request is answered at once with its own status and a null response body;
            // nothing is sent and nothing is recorded.
            sendResult(
                    request.getResponseAction(),
                    reqId,
                    request.getStatus(),
                    null // response
                    );
        } else {
            // upload the request
            Log.d(TAG, "send request with id=" + reqId);

            final Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
            intent.putExtra("wsRequest", request.toString());
            intent.putExtra("respondTo", ACTION_SEND_EMAIL_WS_RESPONSE);
            BSUtils.sendIntent(this, intent);

            // Recorded under its id so handleResponse can later find the client's response action.
            mRequests.put(reqId, request);

            isOk = true;
        }

        return isOk;
    }

    /**
     * Returns true only for a response whose id matches a pending request. A response with an
     * unknown id is logged and dropped, and no client broadcast is sent for it.
     */
    private boolean handleResponse(SendEmailWS.Response response) {
        boolean isOk = false;

        String reqId = response.getId();

        if (!mRequests.containsKey(reqId)) {
            Log.w(TAG, "don't have a request matching id=" + reqId);
        } else {
            // we have received a response for a request we initiated
            Log.d(TAG, "handle response with id=" + reqId);

            // Removing the entry before broadcasting means a repeated response with the same id is
            // treated as unknown.
            SendEmailWS.Request request = mRequests.remove(reqId);

            sendResult(
                    request.getResponseAction(),
                    reqId,
                    response.getStatus(),
                    response.toString()
                    );

            isOk = true;
        }

        return isOk;
    }

    /**
     * Drops the result, and only logs, when the response action or the id is empty, because there
     * would be no action to broadcast on and no id for the client to match. Rejections pass a null
     * response extra.
     */
    private void sendResult(String respAction, String reqId, int status, String response) {
        if (TextUtils.isEmpty(respAction) || TextUtils.isEmpty(reqId)) {
            Log.d(TAG, "unable to send result, no response action or id provided");
        } else {
            Log.d(TAG, "send result with id=" + reqId + ", status=" + status);

            // sendBroadcast() to app's receiver
            final Intent intent = new Intent(respAction);
            intent.putExtra("requestId", reqId);
            intent.putExtra("status", status);
            intent.putExtra("response", response);
            BSUtils.sendBroadcast(this, intent);
        }
    }
}

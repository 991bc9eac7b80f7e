/*
 * Runs a persisted state machine that first fetches personalization info for the device and then
 * acknowledges it. Requests go out as broadcasts, and their replies arrive back here as new
 * intents. The state and the id of the awaited request live in shared preferences, so progress
 * survives process restarts, and each intent advances at most one step through processNextStep.
 * The services-started action calls init, which rewinds interrupted steps and starts the flow when
 * the personalization app is installed and the device has an id. Reaching a final state disables
 * both this service and PersonalizationReceiver.
 */
package com.motorola.blur.service.blur.personalization;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;

import java.util.HashMap;
import java.util.Map;

public class PersonalizationService extends IntentService {

    protected static final String TAG = "PersonalizationService";

    /**
     * Sent by init and by PersonalizationReceiver. It starts the info request in INIT, or resends
     * the ack in INFO_RECEIVED.
     */
    protected static final String ACTION_P13N_INITIATE =
            "com.motorola.cce.personalization.ACTION_P13N_INITIATE";
    /**
     * Reply action passed as respondTo with the info request. In INFO_REQUESTED it is parsed, and
     * a resulting INFO_RECEIVED triggers the ack right away.
     */
    protected static final String ACTION_P13N_INFO_WS_RESPONSE =
            "com.motorola.cce.personalization.ACTION_P13N_INFO_WS_RESPONSE";
    protected static final String ACTION_P13N_ACK_WS_RESPONSE =
            "com.motorola.cce.personalization.ACTION_P13N_ACK_WS_RESPONSE";
    private static final String ACTION_PERSONALIZATION_INFO =
            "com.motorola.cce.personalization.ACTION_PERSONALIZATION_INFO";

    // Personalization app params:
    private static final String P13N_APP_PACKAGE =
            "com.motorola.digitalpersonalization";

    private static final String P13N_APP_CLASS =
            "com.motorola.digitalpersonalization.DpReceiver";

    /**
     * Settings.System key read by isSetupCompleted; an absent key or 0 means the wizard has not
     * run.
     */
    private static final String MOTO_SETUP_WIZARD_HAS_RUN = "moto_setup_wizard_has_run";

    // Shared preferences params:
    private static final String SHARED_PREFERENCES_NAME = "p13n";
    private static final String KEY_STATE = "state";
    /**
     * Holds the id of the one request still awaited; replies carrying any other id are ignored.
     */
    private static final String KEY_WS_REQ_ID = "wsReqId";

    // Intent extras:
    private static final String EXTRA_STATUS_CODE = "statusCode";
    private static final String EXTRA_PAYLOAD = "payload";

    /**
     * Provider of the personalization app that supplies the bootstrap id and secret to
     * initBootstrapCreds.
     */
    private static final Uri P13N_CONTENT_URI = Uri.parse("content://" + P13N_APP_PACKAGE
            + ".dpprovider/bootstrap");
    private static final String P13N_ID_COL = "bootstrap_id";
    private static final String P13N_SECRET_COL = "bootstrap_secret";

    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Cached for the life of this service instance; read again from the provider whenever either
     * value is empty.
     */
    private String mBootstrapId = null;
    private String mBootstrapSecret = null;

    public PersonalizationService() {
        super(PersonalizationService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock is taken before the intent is queued, so the device cannot sleep before
        // onHandleIntent runs. Each start is matched by exactly one release there.
        acquireWakeLock();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent still releases, to balance the acquire made for this start.
        if (intent == null) {
            releaseWakeLock();
            return;
        }

        try {
            Log.d(TAG, "received " + intent.getAction());

            // Any other action is treated as a step of the exchange.
            if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(intent.getAction())) {
                init();
            } else {
                processNextStep(intent);
            }
        } finally {
            releaseWakeLock();
        }
    }

    private void init() {
        switch (getState()) {
            // A reply to an info request in flight at shutdown can no longer be awaited, so the
            // exchange starts over from INIT.
            case INFO_REQUESTED:
                // Restart the procedure:
                setState(State.INIT);
                setWsReqId(null);
                break;

            case ACK_SENT:
                // Resend acknowledge if it was interrupted for some reason:
                setState(State.INFO_RECEIVED);
                setWsReqId(null);
                break;
            default:
                break;
        }

        // The state rewinds above are already persisted when the components are disabled here.
        if (!isPersonalizationAppAvailable()) {
            // Disable the receiver and the service.
            setEnabled(this, false);
            return;
        }

        // Only logged; the result does not affect the flow.
        if (isSetupCompleted()) {
            Log.d(TAG, "setup is completed");
        }

        // terminateIfDone disables the components when the state is already final. Otherwise the
        // flow starts only if a device id exists; for example, INIT with no id does nothing until
        // the receiver forwards a provisioning success.
        if (!terminateIfDone() && isDeviceProvisioned()) {
            BSUtils.sendIntent(this, new Intent(ACTION_P13N_INITIATE));
        }
    }

    private void processNextStep(Intent intent) {
        // Each handler checks that the intent's action suits the current state, and only logs and
        // keeps the state otherwise.
        switch (getState()) {
            case INIT:
                sendInfoRequest(intent);
                break;

            case INFO_REQUESTED:
                handleInfoResponse(intent);
                // An INFO_RECEIVED result, which also follows a non-200 info reply, sends the ack
                // in the same call, because sendAckRequest accepts the info reply action.
                if (getState() == State.INFO_RECEIVED) {
                    sendAckRequest(intent);
                }
                break;

            // Reached after init rewound an interrupted ack and sent ACTION_P13N_INITIATE.
            case INFO_RECEIVED:
                sendAckRequest(intent);
                break;

            case ACK_SENT:
                handleAckResponse(intent);
                break;

            default:
                break;
        }
        // Runs after every step, so an error or ACK_RECEIVED disables the components at once.
        terminateIfDone();
    }

    private boolean terminateIfDone() {
        State state = getState();
        boolean isFinal = state.isFinal();
        if (isFinal) {
            Log.d(TAG, "personalization completed: " + state);
            // Disable the receiver and the service.
            setEnabled(this, false);
        }
        return isFinal;
    }

    private void sendInfoRequest(Intent intent) {
        if (!ACTION_P13N_INITIATE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }

        // Missing credentials end the flow in a final local error state.
        if (!initBootstrapCreds()) {
            setState(State.ERROR_LOCAL_NOT_EXIST);
            return;
        }
        GetInfoWS.Request cceRequest = new GetInfoWS.Request(mBootstrapId, mBootstrapSecret,
                getCCEAppId());
        // The id is stored before sending, so the reply can be matched however quickly it arrives.
        setWsReqId(cceRequest.getId());

        Intent request = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        request.putExtra("wsRequest", cceRequest.toString());
        request.putExtra("respondTo", ACTION_P13N_INFO_WS_RESPONSE);
        BSUtils.sendIntent(this, request);

        setState(State.INFO_REQUESTED);
    }

    private void handleInfoResponse(Intent intent) {
        if (!ACTION_P13N_INFO_WS_RESPONSE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }
        String httpResponse = intent.getStringExtra("wsResponse");
        GetInfoWS.Response response = new GetInfoWS.Response(httpResponse);
        // Replies meant for another request are ignored, as are replies that failed to parse and
        // so carry an empty id. The state stays INFO_REQUESTED.
        if (!response.isValid(getWsReqId())) {
            Log.w(TAG, "got unexpected response, waiting for " + getWsReqId());
            return;
        }

        // Cleared before the state changes, so a duplicate of this reply no longer matches.
        setWsReqId(null);
        // The app receives the payload and status code whether or not the request succeeded.
        notifyAwaitingApp(response);

        setState(toState(response));
    }

    private void sendAckRequest(Intent intent) {
        // Accepts the initiate action, sent after an interrupted ack, and the info reply, which
        // arrives in the same call as handleInfoResponse.
        if (!ACTION_P13N_INITIATE.equals(intent.getAction())
                && !ACTION_P13N_INFO_WS_RESPONSE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }

        if (!initBootstrapCreds()) {
            setState(State.ERROR_LOCAL_NOT_EXIST);
            return;
        }
        AcknowledgeWS.Request cceRequest = new AcknowledgeWS.Request(mBootstrapId, mBootstrapSecret,
                getCCEAppId());
        setWsReqId(cceRequest.getId());

        Intent request = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        request.putExtra("wsRequest", cceRequest.toString());
        request.putExtra("respondTo", ACTION_P13N_ACK_WS_RESPONSE);
        BSUtils.sendIntent(this, request);

        setState(State.ACK_SENT);
    }

    private void handleAckResponse(Intent intent) {
        if (!ACTION_P13N_ACK_WS_RESPONSE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }
        String httpResponse = intent.getStringExtra("wsResponse");
        AcknowledgeWS.Response response = new AcknowledgeWS.Response(httpResponse);
        // Same matching as for the info reply: a stale or unparsed reply leaves the state at
        // ACK_SENT.
        if (!response.isValid(getWsReqId())) {
            Log.w(TAG, "got unexpected response, waiting for " + getWsReqId());
            return;
        }

        setWsReqId(null);
        setState(toState(response));
    }

    private State toState(PersonalizationWS.Response response) {
        // Examples: an info reply with status 500 gives INFO_RECEIVED, so the ack is still sent,
        // while an ack reply with 500 gives ERROR_HTTP_FAILED. Status 200 with OK gives
        // INFO_RECEIVED or ACK_RECEIVED, and BS_WRONG_SECRET gives ERROR_WRONG_SECRET. Any other
        // error, including BS_NOT_EXIST or an unreadable payload, gives ERROR_NOT_EXIST.
        if (!response.isSuccessful()) {
            return (response instanceof GetInfoWS.Response)
                    ? State.INFO_RECEIVED : State.ERROR_HTTP_FAILED;
        }
        String appError = response.getAppError();
        if (PersonalizationWS.Response.APP_ERROR_OK.equals(appError)) {
            return (response instanceof GetInfoWS.Response)
                    ? State.INFO_RECEIVED : State.ACK_RECEIVED;
        }
        if (PersonalizationWS.Response.APP_ERROR_BS_WRONG_SECRET.equals(appError)) {
            return State.ERROR_WRONG_SECRET;
        }
        return State.ERROR_NOT_EXIST;
    }

    private void setState(State state) {
        Log.d(TAG, "status: " + state);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_STATE, state.toInt());
        // apply writes to disk asynchronously, and getState calls later in the same process read
        // the updated in-memory value.
        editor.apply();
    }

    private State getState() {
        // A missing or unknown stored value reads as INIT.
        return State.fromInt(getPrefs().getInt(KEY_STATE, State.INIT.toInt()));
    }

    private void setWsReqId(String reqId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // A null or empty id removes the key, so getWsReqId returns null and no reply can match.
        if (TextUtils.isEmpty(reqId)) {
            editor.remove(KEY_WS_REQ_ID);
        } else {
            editor.putString(KEY_WS_REQ_ID, reqId);
        }
        editor.apply();
    }

    private String getWsReqId() {
        return getPrefs().getString(KEY_WS_REQ_ID, null);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
    }

    private String getCCEAppId() {
        return BlurServiceMother.getConfigValue(Configuration.MMAPI_APP_ID.dbName());
    }

    private String getMMApiDeviceId() {
        return BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
    }

    private boolean isDeviceProvisioned() {
        // Having a device id is the only test for provisioning.
        return !TextUtils.isEmpty(getMMApiDeviceId());
    }

    @SuppressWarnings("deprecation")
    public boolean isSetupCompleted() {
        return Settings.System.getInt(
                getContentResolver(), MOTO_SETUP_WIZARD_HAS_RUN, 0) != 0;
    }

    private boolean areBootstrapCredsAvailable() {
        return !TextUtils.isEmpty(mBootstrapId)
                && !TextUtils.isEmpty(mBootstrapSecret);
    }

    private boolean initBootstrapCreds() {
        // Cached values skip the query. Otherwise the first provider row is read, with columns in
        // projection order: the id, then the secret.
        if (areBootstrapCredsAvailable()) {
            return true;
        }

        Cursor cr = getContentResolver().query(
                P13N_CONTENT_URI,
                new String[] { P13N_ID_COL, P13N_SECRET_COL },
                null, null, null);

        try {
            if ((cr != null) && cr.moveToFirst()) {
                mBootstrapId = cr.getString(0);
                mBootstrapSecret = cr.getString(1);
            }
        } catch (Exception e) {
            Log.d(TAG, "got exception " + e);
            mBootstrapId = null;
            mBootstrapSecret = null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return areBootstrapCredsAvailable();
    }

    private void notifyAwaitingApp(PersonalizationWS.Response response) {
        Log.d(TAG, "notify awaiting app");

        Intent intent = new Intent(ACTION_PERSONALIZATION_INFO);
        // The explicit component target means only the personalization app's receiver gets the
        // payload.
        intent.setClassName(P13N_APP_PACKAGE, P13N_APP_CLASS);
        intent.putExtra(EXTRA_PAYLOAD, response.getPayload());
        intent.putExtra(EXTRA_STATUS_CODE, response.getStatusCode());

        BSUtils.sendBroadcast(this, intent);
    }

    private void acquireWakeLock() {
        // One reference-counted lock per instance, taken once for each start and released once for
        // each handled intent, so it is held while any intent waits or runs.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the receiver and service are switched.
     * Errors are only logged.
     */
    private static void setEnabled(Context context, boolean enable) {
        try {
            if (context != null) {
                int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                ComponentName receiver = new ComponentName(context, PersonalizationReceiver.class);
                ComponentName service = new ComponentName(context, PersonalizationService.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(service, state, PackageManager.DONT_KILL_APP);
                Log.d(TAG, "set "
                        + (enable ? "enabled" : "disabled"));
            }
        } catch (Exception e) {
            Log.d(TAG, "got exception " + e);
        }
    }

    private boolean isPersonalizationAppAvailable() {
        boolean result = false;
        PackageManager pm = getPackageManager();

        try {
            // Only the presence of the package matters; the returned info is discarded.
            pm.getPackageInfo(P13N_APP_PACKAGE, PackageManager.GET_META_DATA);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "personalization app is not available");
        }

        return result;
    }

    /**
     * Progress states have values of zero or more, and errors are negative. Final states stop the
     * flow. The integer is what gets persisted, so existing values must stay unchanged.
     */
    private enum State {
        INIT(0, false),
        INFO_REQUESTED(1, false),
        INFO_RECEIVED(2, false),
        ACK_SENT(3, false),
        ACK_RECEIVED(4, true),

        ERROR_LOCAL_NOT_EXIST(-1, true),
        ERROR_NOT_EXIST(-2, true),
        ERROR_WRONG_SECRET(-3, true),
        ERROR_HTTP_FAILED(-4, true);

        /**
         * Reverse lookup for fromInt, filled once from every constant.
         */
        private static final Map<Integer, State> sIntToState = new HashMap<Integer, State>();
        static {
            for (State state : State.values()) {
                sIntToState.put(state.mValue, state);
            }
        }

        private int mValue;
        private boolean mIsFinal;

        State(int value, boolean isFinal) {
            mValue = value;
            mIsFinal = isFinal;
        }

        public boolean isFinal() {
            return mIsFinal;
        }

        public int toInt() {
            return mValue;
        }

        public static State fromInt(int value) {
            State state = sIntToState.get(value);
            // Unknown values fall back to INIT, which restarts the flow.
            return state == null ? INIT : state;
        }
    };
}

/*
 * Accepts web-service requests from in-process callers and from broadcast intents, runs each one
 * on a fixed-size thread pool as a WSTransaction, and delivers the response through a callback, a
 * broadcast, or a bound remote callback service. Each transaction is first checked by
 * inspectMMApiRequest for API blocking and user-session account state, then sent through
 * doRequest, which fills in default app id, secret and token and hands off to the shared
 * MMApiWSBase. The response is then classified by inspectMMApiResponse into deliver, retry now, or
 * retry later. Transactions that must retry later are parked on mWaitingRequests and re-run when
 * connectivity returns, when the backoff service says try now, when a login succeeds, or when any
 * non-provisioning request succeeds. getInstance(env, wsEnv) must run before the no-argument
 * getInstance, and shutdown stops intake and the pool.
 */
package com.motorola.blur.service.blur.ws;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.accounts.exception.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.IWSRequestCallback;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.MMApiError;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.blur.WSResponseParcel;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.deviceprovisioning.Nonce;
import com.motorola.blur.service.blur.deviceprovisioning.ProvisionWS;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.IMMApiWSRequestHandler.WSRequestNotifyType;
import com.motorola.blur.util.concurrent.BlurThreadFactory;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/***
 *
 * CCE Web Service central hub.
 * 
 * Many clients make many requests to the MMApi via web requests/responses.  This class
 * facilitates those exchanges.
 *
 */
public final class MMApiWebService implements MMApiBlockService.UnblockListener {

    private   static final String LOG_TAG = "MMApiWebService";
    private   static final boolean LOCAL_LOGV = false;
    /**
     * Milliseconds passed to Object.wait in _bindProxyService, so a remote callback service gets
     * 30 seconds to connect before its response is dropped.
     */
    private   static final int BIND_TIMEOUT = 30000;
    
    // Minimum number of threads in the threadpool
    static final int THREAD_POOL_MIN_THREAD_COUNT = 1;
    // Allow an idle thread to die after 60 seconds of inactivity
    static final int THREAD_POOL_THREAD_TIMEOUT = 60;
    
    /**
     * Name under which this class reports connect status to MMApiBackOffService; a trynow intent
     * must carry exactly this value in its appname extra for the waiting requests to be retried.
     */
    public static final String BACKOFF_APPNAME = "MMAPIWebServiceRequest";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile MMApiWebService instance_ = null;
    private IPlatform mEnv = null;
    private IPlatform.Configurations mConfig = null;
    private IPlatform.Network mNetwork = null;
    private IPlatform.Logger mLog = null;
    private MMApiBackOffService mBackOffService = null;
    private IPlatform.DeviceInfo mDevInfo = null;
    private Context mCtxt = null;
    private ExecutorService mThreadPool;
    private MMApiWSBase mMMApiWSBase = null;
    private boolean mLoggedInSinceStarted = false;
    private int[] mBackOffValues;
    private MMApiBlockService mBlockService;
    
    // Request that could not be sent because of backoff are queued into this list
    // and retried once connectivity is restored or when backoff service says ok
    private ConcurrentLinkedQueue<WSTransaction> mWaitingRequests;
    
    // Set during shutdown so that requests fail immediately
    private AtomicBoolean mShutdown;
    
    // Counts consecutive ServiceDownError responses
    private int mServiceDownCount = 0;
    private int mMaxServiceDownCount;
    
    // Last web service request
    private Stat.Single mLastWSError;
    private Stat.Single mLastWSSuccess;
    
    // Accounts and wake lock
    private AccountManager mAccountManager;
    private PowerManager mPowerManager;
    /**
     * Milliseconds for the short wake lock taken after a response is delivered; read at
     * construction and re-read whenever the config-updated intent arrives.
     */
    private long mWakeLockTime;

    /**
     * Registered in the constructor and unregistered first thing in shutdown; all request intents
     * enter the service through it.
     */
    private MyIntentReceiver mRecv = new MyIntentReceiver();
	/**
	 * True only when the config value is exactly "1"; together with the count below, it bounds how
	 * many immediate retries an OAUTH_SIGNATURE_INVALID response may trigger per request.
	 */
	private boolean mRetryOnOauthSignatureInvalidErr = false;
	private int mOauthSignatureInvalidErrRetryCount = 0;
    /**
     * Static guard that allows only one background session revalidation thread at a time;
     * compareAndSet(false, true) claims it and the thread clears it when it finishes.
     */
    private static AtomicBoolean mSsoValidate = new AtomicBoolean(false);
    
    /**
     * Verdict of a request or response inspection: action tells WSTransaction.run what to do next,
     * error is what the client sees, and blockingTimeout (in seconds) is set only for requests
     * refused because their API is blocked.
     */
    public static class InspectionResult{
    	private long blockingTimeout = 0;
    	private final Action action;
    	private final ErrorCodes error;
    	private InspectionResult(Action action){
    		this.action = action;
    		error = ErrorTranslator.ErrorCodes.None;
    	}
    	private InspectionResult(Action action, ErrorCodes error){
    		this.action = action;
    		this.error = error;
    	}
    }
    /**
     * CONTINUE sends the request or delivers the response; TRY_AGAIN_LATER parks the transaction
     * without notifying anyone; TRY_AGAIN_NOW resubmits it to the pool at once; DO_NOT_ALLOW
     * answers with an error response without sending.
     */
    public enum Action {
        CONTINUE,
        TRY_AGAIN_LATER,
        TRY_AGAIN_NOW,
        DO_NOT_ALLOW;
    }
    
    /**
     * Registers itself as the unblock listener before anything else, so onUnblocked can fire as
     * soon as MMApiBlockService lifts a block.
     */
    private MMApiWebService(IPlatform env, IWsENV wsEnv) {
    	mEnv = env;
    	mLog = mEnv.getLogger();
        mConfig = mEnv.getConfiguration();
        mNetwork = mEnv.getNetwork();
        mCtxt = mEnv.getContext();
        
        mMMApiWSBase = MMApiWSBase.getInstance(env, wsEnv);
        
        mBackOffService = MMApiBackOffService.getInstance(env);
        mBlockService = MMApiBlockService.getInstance(env);
        mBlockService.registerUnblockListener(this);
        
        mDevInfo = mEnv.getDeviceInfo();

        // A missing or too-small pool size falls back to THREAD_POOL_MIN_THREAD_COUNT, so a
        // configured null, 0 or -3 all yield one worker, while 4 yields four.
        Integer threadCnt = mConfig.getThreadPoolSize();
        if (null == threadCnt) {
            threadCnt = THREAD_POOL_MIN_THREAD_COUNT;
        }
        else if (threadCnt.intValue() < THREAD_POOL_MIN_THREAD_COUNT) {
            threadCnt = THREAD_POOL_MIN_THREAD_COUNT;
        }
        
        // Core and maximum sizes are both threadCnt and the queue is unbounded, so extra
        // transactions wait in line instead of being rejected.
        mThreadPool = new MyThreadPool(threadCnt, THREAD_POOL_THREAD_TIMEOUT);
        
        // Connectivity, try-now and successful-login intents drain the waiting queue, the two
        // request actions create new transactions, and config-updated reloads settings.
        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        filter.addAction("com.motorola.blur.service.mmapiws.request");
        filter.addAction("com.motorola.blur.service.mmapiws.request.aidl");
        filter.addAction("com.motorola.blur.service.mmapi.trynow");
        filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        filter.addAction("com.motorola.blur.service.mmapi.succesful.login");
        BSUtils.registerReceiver(mCtxt, mRecv, filter);

        mBackOffValues = mConfig.getBackOffTimeValues();

        mWaitingRequests = new ConcurrentLinkedQueue<WSTransaction>();
        
        mShutdown = new AtomicBoolean(false);
        
        // Failure to create either stat is tolerated: the field stays null and every later write
        // checks for null first.
        try {
            mLastWSError = Stat.Single.newInstance(
                    "MMApiWebService.lastWSError",
                    BlurServiceMother.StatLevels.HIGH);
            mLastWSSuccess = Stat.Single.newInstance(
                    "MMApiWebService.lastWSSuccess",
                    BlurServiceMother.StatLevels.HIGH);
        }
        catch (Exception e) {
            // not storing last WS error for whatever reason
        }
        
        mAccountManager = AccountManager.get(mCtxt);
        mPowerManager = (PowerManager)mCtxt.getSystemService(Context.POWER_SERVICE);
        mWakeLockTime = mConfig.getWakelockTime().intValue();
        
        
        
        // Only the exact string "1" turns the retry on; any other value leaves it off.
        mRetryOnOauthSignatureInvalidErr = mConfig.getConfigValue(Configuration.MMAPI_RETRY_OAUTH_SIG_INVALID_ERR.dbName()).equals("1");
        // An unparsable count falls back to 0, so the retry check in inspectMMApiResponse fails
        // for any non-negative per-request count and no immediate retry happens.
        try {
			mOauthSignatureInvalidErrRetryCount = Integer.valueOf(
					mConfig.getConfigValue(Configuration.MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT.dbName()));
		} catch (NumberFormatException e) {
			mLog.e(LOG_TAG, "Error parsing MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT");
			mOauthSignatureInvalidErrRetryCount = 0;
		}

        mLog.registerTag(LOG_TAG);
    }

    /**
     * The arguments are used only by the first call, which builds the singleton; later calls
     * return the existing instance and ignore them.
     */
    static public MMApiWebService getInstance(IPlatform env, IWsENV wsEnv) {
        if (null == instance_) {
            synchronized(MMApiWebService.class) {
                if (null == instance_) {
                    instance_ = new MMApiWebService(env, wsEnv);
                }
            }
        }
        
        return instance_;
    }
    
    /**
     * Throws IllegalStateException until getInstance(env, wsEnv) has built the singleton.
     */
    static public MMApiWebService getInstance() {
        if (null == instance_) {
            throw new IllegalStateException("MMApi Web Service is not initialized");
        }
        
        return instance_;
    }

    /**
     * The order matters: intake stops first, then the flag makes doRequest answer ShutdownError,
     * then the pool stops taking new tasks.
     */
    public void shutdown() {
        mLog.d(LOG_TAG, "Shutting down ...");
        
        // Stop these here so nothing new is added to the waiting list
        mCtxt.unregisterReceiver(mRecv);
        // requests still queued are answered with ShutdownError, and no new one is run
        mShutdown.set(true);
        // ThreadPoolExecutor.shutdown still runs transactions already queued, and those reply with
        // ShutdownError; anything submitted afterwards is only logged by _runTask.
        mThreadPool.shutdown();
    }

    public boolean hasWaitingReqs() {
        return !mWaitingRequests.isEmpty();
    }

    /**
     * Drains by polling one transaction at a time, so adds from worker threads during the loop are
     * safe. Each transaction runs its full inspection again and re-parks itself if it still has to
     * wait.
     */
    private void retryWaitingReqs() {
        while (!mWaitingRequests.isEmpty()) {
            WSTransaction transaction = mWaitingRequests.poll();
            _runTask(transaction);
        }
    }

    private void _initiateWebRequest(MMApiWSRequest req, WSRequestCallback callback) {
        _runTask(new WSTransaction(req, callback));
    }

    /**
     * The response reaches callback through a WSCallbackNotifyType; nothing is returned to the
     * caller.
     */
    public void initiateWebRequest(MMApiWSRequest req, WSRequestCallback callback) {
        _initiateWebRequest(req, callback);
    }
    
    /**
     * Once the pool is shut down, a task is logged and dropped, and a dropped transaction never
     * notifies its client.
     */
    private void _runTask(Runnable task) {
        if (!mThreadPool.isShutdown()) {
            mThreadPool.execute(task);
        }
        else {
            mLog.e(LOG_TAG, "_runTask(): trying to execute task after I've been killed: " +
                    task);
        }
    }
    
    /**
     * Computes an HMAC-SHA1 over payload keyed by the bytes of appSecret in the platform default
     * charset. For example, the 20-byte digest becomes 28 Base64 characters plus the newline that
     * Base64.DEFAULT appends, which is stripped below. On any exception the error is logged and
     * the initial value is returned.
     */
    private String generateToken(String appSecret, byte[] payload) {
	    byte[] signature;        
	    String base64Signature = "";
	    try {
		    SecretKey key = new SecretKeySpec(appSecret.getBytes(), "HmacSHA1");		        
		    // create a mac, the type of the message digest
		    Mac hmac = Mac.getInstance("HmacSHA1");
		    hmac.init(key);		         
		    // update the signing function with the data to be signed
		    hmac.update(payload);
		    // generate the signature
		    signature = hmac.doFinal();
		    // Base64 encode the signature and strip line breaks
		    base64Signature = new String(Base64.encode(signature, Base64.DEFAULT), "UTF-8");
		    base64Signature = base64Signature.replaceAll("[\\n]", "");
	    } catch (Exception e) {
	    	mLog.e(LOG_TAG, "Failed to generate token to sign provisioning request");
	    	e.printStackTrace();
	    }  
	    
	    return base64Signature;
    }
    
    /**
     * Runs on the pool rather than the caller's thread. Every parked transaction whose request
     * will no longer retry is answered with err and removed; retryable ones stay parked.
     * ConcurrentLinkedQueue allows removal while it is being iterated.
     */
    public void clearWaitingButFinishedReqs(final ErrorCodes err) {
        _runTask(new Runnable() {
            public void run() {
                for (WSTransaction transaction : mWaitingRequests) {
                    if (transaction.requestIsDone(err)) {
                        mWaitingRequests.remove(transaction);
                    }
                }
            }
        });
    }
    
    /***
     * 
     * Do web request using the request given.
     * Fill in the response accordingly.
     * @param req  request to be done
     * @param rnt -- which is used to notify of the response 
     * 
     */
    public MMApiWSResponse doRequest(MMApiWSRequest req, WSRequestNotifyType rnt) {
    	// Values carried by the request win over configuration; a null or zero-length app id,
    	// secret or token falls back to the configured one.
    	mLog.d(LOG_TAG, "doRequest() with req : " + req);
    	MMApiWSResponse resp = null;
    	String mmapiDevId = mConfig.getMMApiDeviceID();
    	// Set the default value for app Id,Secret and Session Token
    	String appId    = req.getAppId();
    	String appSecret = req.getAppSecret();
    	String token     = req.getToken();
        
    	
        if (null == appId || 0 >= appId.length()) {
        	appId =    mConfig.getCCEAppId();
        }
        if (null == appSecret || 0 >= appSecret.length()) {
        	appSecret = mConfig.getCCEAppSecret();
        }
        if (null == token || 0 >= token.length()) {
        	token    =  mConfig.getMMApiSessionToken();
        }
         
    	
        // Checks run in a fixed order (shutdown, then network, then provisioning), and each
        // failure builds an error response locally without touching the network.
        if (mShutdown.get()) {
        	mLog.i(LOG_TAG, "doRequest(): shutting down, not doing request: " + req.id());
        	resp = req.createResponse(0, null);
            resp.setError(ErrorCodes.ShutdownError);
        }
        else if (!mNetwork.hasNetwork()) {
            mLog.d(LOG_TAG, "doRequest(): polling manager says we're not connected, " +
                    "returning with an error: " + req.id());
            // Offset and reqKey are copied from the request because WSTransaction.run copies them
            // back onto the request, so a local failure leaves them unchanged.
            resp = req.createResponse(0, null);
            resp.setError(ErrorCodes.RadioDownError);
            resp.setOffset(req.getOffset());
            resp.setReqKey(req.getReqKey());
        }
        else if (req.useGlobalProvisioning() && TextUtils.isEmpty(mmapiDevId)) {
        	mLog.i(LOG_TAG,"device not provisioned cannot allow the request");
            resp = req.createResponse(0, null);
            resp.setError(ErrorCodes.NotAllowedError);
        }
        else {
        	// The session token is replaced by an HMAC signature of the payload when the request
        	// is not globally provisioned or asks to be signed with the app secret.
        	if (!req.useGlobalProvisioning() || req.getSignPayloadWithAppSecret()) {
            	mLog.d(LOG_TAG, "generating token using payload instead of using session token");
            	token = generateToken(appSecret, req.getData());
        	}
        	// The retry count is raised only on this path, so requests refused locally for
        	// shutdown, no network or no provisioning do not use up retries.
        	req.upRetryCount();
            resp = mMMApiWSBase.doRequestWithCallback(
            									req, mmapiDevId, appId, appSecret, 
                								null, token, rnt);
        }
        
        return resp;
    }
    
    /**
     * Throws IllegalStateException through getInstance() if the singleton has not been built yet.
     */
    public static MMApiWSBase getMMApiWSBase() {
    	return getInstance().mMMApiWSBase;
    }

    // Interface for end-clients.  To just give the web service the request without also
    // seeing the response.  The response is handled via the callback.
    public static interface WSRequestCallback {
        /**
         * handleResponse()
         * return: true -- if callback was used here.
         * false - if callback wasn't used here
         */
        public boolean handleResponse(MMApiWSResponse resp);
    }

    /**
     * Notifies of a response by broadcasting it in an intent.
     */
    private static class WSIntentNotifyType implements WSRequestNotifyType {
        private Context mCtx = null;
        private IPlatform.Logger mLog = null;
        private final String mResponseDataKey;

        public WSIntentNotifyType(Context ctx, IPlatform.Logger log, String responseDataKey) {
            mResponseDataKey = responseDataKey;
            mCtx = ctx;
            mLog = log;
        }

        @Override
        public boolean notifyOfResponse(MMApiWSResponse resp) {
            boolean notified;
            if (!(resp instanceof Parcelable)) {
                mLog.e(LOG_TAG, "response not parcelable, ignoring...responseDataKey: " +
                        mResponseDataKey + " resp: " + resp);
                notified = false;
            }
            else {
                // The broadcast uses the action and optional category carried by the response. The
                // fixed responsedata extra names the key under which the parcel itself is stored,
                // matching the layout of the request intent.
                Intent responseIntent = new Intent(resp.getAction());
                String category = resp.getIntentCategory();
                if (category != null) {
                    responseIntent.addCategory(category);
                }
                responseIntent.putExtra("com.motorola.blur.service.ws.key.responsedata", mResponseDataKey);
                responseIntent.putExtra(mResponseDataKey, (Parcelable)resp);
                BSUtils.sendBroadcast(mCtx, responseIntent);
                notified = true;
            }
            return notified;
        }
    }

    /**
     * Notifies of a response through a WSRequestCallback.
     */
    private static class WSCallbackNotifyType implements WSRequestNotifyType {
        private final WSRequestCallback mCallback;

        public WSCallbackNotifyType(WSRequestCallback cb) {
            mCallback = cb;
        }

        @Override
        public boolean notifyOfResponse(MMApiWSResponse resp) {
            // A null callback counts as not notified.
            return mCallback != null ? mCallback.handleResponse(resp) : false;
        }
    }

    /**
     * Notifies of a response by binding to the remote IWSRequestCallback service
     * named by the response action.
     */
    private static class WSAIDLNotifyType implements WSRequestNotifyType {
        /**
         * A new instance is created for each intent transaction, so each response binds the remote
         * service, makes one call and unbinds. mBindingLock guards mProxy and mIsBound between the
         * worker thread and the connection callbacks.
         */
        private volatile boolean mIsBound;
        private Context mCtx = null;
        private Object mBindingLock = new Object();
        private IWSRequestCallback mProxy = null;
        private IPlatform.Logger mLog = null;
        private ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (mBindingLock) {
                    // Only the first connection installs the proxy and wakes the waiter; a
                    // reconnect while a proxy is held is ignored.
                    if (mProxy == null) {
                        mProxy = IWSRequestCallback.Stub.asInterface(service);
                        mIsBound = true;
                        mBindingLock.notifyAll();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (mBindingLock) {
                    mProxy = null;
                    mIsBound = false;
                }
            }
        };

        public WSAIDLNotifyType(Context ctx, IPlatform.Logger log) {
            mCtx = ctx;
            mLog = log;
        }

        @Override
        public boolean notifyOfResponse(MMApiWSResponse resp) {
            boolean notified;
            if (!(resp instanceof Parcelable)) {
                mLog.e(LOG_TAG, "response not parcelable, ignoring... resp: " + resp);
                notified = false;
            }
            else {
                Parcelable parcel = (Parcelable)resp;
                // May block this worker thread for up to BIND_TIMEOUT while waiting for the
                // connection.
                IWSRequestCallback proxy = _bindProxyService(resp.getAction());
                notified = true;
                if (proxy == null) {
                    mLog.i(LOG_TAG, "WSAIDLNotifyType.notifyOfResponse(): timed out waiting to bind to service.  Response going to ground");
                    notified = false;
                }
                else {
                    try {
                        // The remote verdict is returned as is; the finally block still unbinds
                        // after the return value has been computed.
                        return proxy.handleResponse(new WSResponseParcel(parcel));
                    } catch (RemoteException e) {
                        mLog.e(LOG_TAG, "WSAIDLNotifyType.notifyOfResponse(): got exception: " + e);
                        notified = false;
                    } finally {
                        _unbindService();
                    }
                }
            }
            return notified;
        }

        /**
         * Holds mBindingLock across the wait; Object.wait releases it, which lets
         * onServiceConnected take the same lock, set mProxy and call notifyAll. The method returns
         * null when no connection arrived in time.
         */
        private IWSRequestCallback _bindProxyService(String action) {
            synchronized (mBindingLock) {
                if (mProxy == null) {
                    mCtx.bindService(new Intent(action), mServiceConnection, Context.BIND_AUTO_CREATE);
                    try {
                        // Wait for onServiceConnected() or give up after the bind timeout
                        if (!mIsBound) {
                            mBindingLock.wait(BIND_TIMEOUT);
                        }
                    } catch (InterruptedException ex) {
                        mLog.e(LOG_TAG, "Exception while trying to bind to remote service" + ex);
                    }
                    if (mProxy == null) {
                        // not connected in time: the binding is released, so a late connection
                        // does not keep the service bound
                        mCtx.unbindService(mServiceConnection);
                    }
                }
                return mProxy;
            }
        }

        /**
         * Unbinds only when a connection was made, and clears the proxy so the next response binds
         * again.
         */
        private void _unbindService() {
            synchronized (mBindingLock) {
                if (mIsBound) {
                    mCtx.unbindService(mServiceConnection);
                    mProxy = null;
                    mIsBound = false;
                }
            }
        }
    }

    /**
     * A transaction wraps around a request. (The request is run through the
     * web service to get a response.)
     * This will handle other things related to the request / response -- such
     * as delaying retrying a request or a series of requests.
     */
    private class WSTransaction implements Runnable {
        /**
         * Null only when the intent did not carry an MMApiWSRequest; run then returns early and no
         * one is notified.
         */
        private final MMApiWSRequest mRequest;
        private final WSRequestNotifyType mReqNotifyType;
        
        /**
         * The requestdata extra names the extra that holds the request parcel, and the
         * responsedata key is passed on for broadcast replies; handleResponseViaAIDL chooses a
         * reply through the bound service instead of a broadcast.
         */
        WSTransaction(Intent intent, boolean handleResponseViaAIDL) {
            String requestDataKey = intent.getStringExtra("com.motorola.blur.service.ws.key.requestdata");
            String responseDataKey =
                intent.getStringExtra("com.motorola.blur.service.ws.key.responsedata");
            Parcelable parcel = intent.getParcelableExtra(requestDataKey);
            if (!(parcel instanceof MMApiWSRequest)) {
                mLog.e(LOG_TAG, "received improper request, ignoring..." +
                        "requestDataKey: " + requestDataKey + " responseDataKey: " + responseDataKey);
                mRequest = null;
                mReqNotifyType = null;
            }
            else {
                mRequest = (MMApiWSRequest)parcel;
                if (handleResponseViaAIDL) {
                    mReqNotifyType = new WSAIDLNotifyType(mCtxt, mLog);
                }
                else {
                    mReqNotifyType = new WSIntentNotifyType(mCtxt, mLog, responseDataKey);
                }
            }
        }

        WSTransaction(MMApiWSRequest request, WSRequestCallback callback) {
            mRequest = request;
            mReqNotifyType = new WSCallbackNotifyType(callback);
        }

        public MMApiWSRequest getRequest() {
            return mRequest;
        }
        
        public String toString() {
            return "WSTransaction(" + mRequest.toString() + ")";
        }

        /**
         * Inspects the request, sends it under a wake lock, inspects the response, and then parks,
         * resubmits or delivers it. The client is notified exactly once, on the final outcome.
         */
        @Override
        public void run() {
            if (null == mRequest) {
                mLog.e(LOG_TAG, "WSTransaction - no request to run!");
                return;
            }
            
            InspectionResult result;
            result = inspectMMApiRequest(mRequest);
            if (Action.TRY_AGAIN_LATER == result.action) {
                mLog.i(LOG_TAG, "Mother wants us to do this request again later: " + mRequest.id());
                // Parked without notifying; the client hears nothing until a later retry produces
                // a final response.
                mWaitingRequests.add(this);
            }
            else if (Action.DO_NOT_ALLOW == result.action) {
            	mLog.i(LOG_TAG, "Mother doesn't want us to do this request: " + mRequest.id() + " error: " + result.error);
            	MMApiWSResponse resp = mRequest.createResponse(0, null);
            	resp.setError(result.error);
            	if (result.blockingTimeout > 0) {
            		resp.setBlockingTimeout(result.blockingTimeout);
            	}
            	mReqNotifyType.notifyOfResponse(resp);
            }
            else {
                // A partial wake lock keeps the CPU running during the network call; the finally
                // block releases it even if doRequest throws.
                PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMApiWebService"); 
                try {
                	wakeLock.acquire();
	                // Go out to the service
	                MMApiWSResponse resp = doRequest(mRequest, mReqNotifyType);
	                // Copying these back means a later retry of this same transaction sends the
	                // offset and key the last response returned.
	                mRequest.setOffset(resp.getOffset());
	                mRequest.setReqKey(resp.getReqKey());
	                
	                boolean oneLastNotify = true;
	                result = inspectMMApiResponse(mRequest, resp);
	                if (Action.TRY_AGAIN_LATER == result.action) {
	                    mLog.i(LOG_TAG, "MMApiWebService told us not to continue at the moment with this request: " + mRequest.id());
	                    mWaitingRequests.add(this);
	                    oneLastNotify = false;
	                }
	                else if (Action.TRY_AGAIN_NOW == result.action) {
	                    mLog.i(LOG_TAG, "MMApiWebService told us to try request again right away, who am I to argue...");
	                    // The same transaction goes back on the pool, so the request object keeps
	                    // its raised retry counts.
	                    _runTask(this);
	                    oneLastNotify = false;
	                }
	                
	                if (oneLastNotify) {
	                    mReqNotifyType.notifyOfResponse(resp);
	                    // After we've notified the app of the response, we have a moment to keep running
	                    PowerManager.WakeLock lastChanceWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMApiWebService.lastChance");
	                    lastChanceWakeLock.acquire(mWakeLockTime);
	                }                	
                }
                finally {
                	wakeLock.release();
                }
            }
        
        }

        /**
         * Answers the client with err and reports true only when the request will not retry;
         * retryable requests stay untouched.
         */
        public boolean requestIsDone(ErrorCodes err) {
            boolean done = false;
            if (!mRequest.shouldRetry()) {
                MMApiWSResponse resp = mRequest.createResponse(0, null);
                resp.setError(err);
                mReqNotifyType.notifyOfResponse(resp);
                done = true;
            }
            return done;
        }

    }

    /***
     * 
     * Listens for connectivity, retry, request and configuration intents
     * 
     *
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the same monitor as the synchronized inspectMMApiResponse, so intent handling
            // and response inspection never interleave.
            synchronized(MMApiWebService.this) {
                String action = intent.getAction();
                
                if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
                    boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
                    // Losing connectivity cancels this app's backoff; parked requests stay queued
                    // until connectivity returns.
                    if (!connected) {
                        mBackOffService.cancelBackOff(BACKOFF_APPNAME);
                    }
                    else {
                    	if (hasWaitingReqs()) {
                            mLog.d(LOG_TAG, "Received data connectivity intent from PollingManager .. retry the waiting requests: " + 
                                    mWaitingRequests.size());
                            retryWaitingReqs();
                    	}
                    }
                }
                else if (action.equals("com.motorola.blur.service.mmapi.trynow")) {
                    // Try-now intents for other app names are ignored, so only this service's
                    // backoff drains its queue.
                    String whosRetrying = intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname");
                    if (whosRetrying != null && whosRetrying.equals(BACKOFF_APPNAME)) {
                    	mLog.d(LOG_TAG, "MMApiBackOffService told us it's okay to retry the waiting requests: " +
                                mWaitingRequests.size());
                        retryWaitingReqs();
                    }
                }
                else if (intent.getAction().equals("com.motorola.blur.service.mmapiws.request")) {
                    // false selects a broadcast reply and true selects a reply through the bound
                    // remote callback service.
                    _runTask(new WSTransaction(intent, false));
                }
                else if (intent.getAction().equals("com.motorola.blur.service.mmapiws.request.aidl")) {
                    _runTask(new WSTransaction(intent, true));
                }
                else if (action.equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
                    // Reloads every setting read in the constructor, with the same "1" check and
                    // the same fallback to 0 for the retry count, then tells MMApiWSBase to
                    // refresh its own settings.
                    mWakeLockTime = mConfig.getWakelockTime().intValue();
                    mBackOffValues = mConfig.getBackOffTimeValues();
                    String retryOnOauthSignatureInvalidErrValue = 
                        mConfig.getConfigValue(Configuration.MMAPI_RETRY_OAUTH_SIG_INVALID_ERR.dbName());
                    mRetryOnOauthSignatureInvalidErr = retryOnOauthSignatureInvalidErrValue.equals("1");
                    try {
                    	mOauthSignatureInvalidErrRetryCount = Integer.valueOf(
                    			 mConfig.getConfigValue(Configuration.MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT.dbName()));
            		} catch (NumberFormatException e) {
            			mLog.e(LOG_TAG, "Error parsing MMAPI_OAUTH_SIG_INVALID_ERR_RETRY_COUNT");
            			mOauthSignatureInvalidErrRetryCount = 0;
            		}
                	mMMApiWSBase.updateConfiguration();
                } else if (action.equals("com.motorola.blur.service.mmapi.succesful.login")) {
                	mLog.d(LOG_TAG, "MMApiWebService told us to retry waiting request since device is successfully provisioned: " +
                            mWaitingRequests.size());
                    retryWaitingReqs();
                }
                else {
                    mLog.w(LOG_TAG, "ignoring intent with action: " + intent.getAction());
                }
            }
        }
    }

    
    /**
     * Fixed-size pool backed by an unbounded LinkedBlockingQueue, with threads made by
     * BlurThreadFactory.
     */
    private static class MyThreadPool extends ThreadPoolExecutor {
        MyThreadPool(int maxPoolSize, int threadTimeOut) {
            super(maxPoolSize, maxPoolSize, threadTimeOut, TimeUnit.SECONDS, 
                    new LinkedBlockingQueue<Runnable>(), 
                    new BlurThreadFactory("Mother-MyThreadPool", 10));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
        	
            super.afterExecute(r, t);
        }
    }


    public String getDeviceId() {
        return mConfig.getMMApiDeviceID();
    }

    /**
     * Only the provisioning and nonce root URLs trigger anything: with no device id, provisioning
     * is requested, otherwise a login.
     */
    @Override
    public void onUnblocked(final String api) {
    	if (TextUtils.equals(ProvisionWS.getRequestRootUrl(), api) ||
    			TextUtils.equals(Nonce.getRequestRootUrl(), api)) {
    		// check if we perform provisioning or login
    		if (TextUtils.isEmpty(getDeviceId())) {
    			initiateDeviceProvisioning();
    		}
    		else {
    			initiateDeviceLogin();
    		}
    	}
    }
    
    /**
     * The blocking check comes first, so a blocked API is refused before any account checks run.
     * For example, 1500 ms of remaining block becomes ceil(1.5) = 2 seconds on the error response,
     * while 0 means not blocked.
     */
    private InspectionResult inspectMMApiRequest(MMApiWSRequest request) {
    	InspectionResult result = null;
    	
    	long blockingTimeout = mBlockService.getBlockingTimeoutMillis(request.getRootUrl());
    	if (blockingTimeout > 0) {
    		// request blocked
    		result = new InspectionResult(Action.DO_NOT_ALLOW, ErrorCodes.ForbiddenError);
    		// blockingTimeout is reported upwards by seconds
    		result.blockingTimeout = (long)Math.ceil(blockingTimeout / 1000.0);
    	} else {
	    	// Only user-session requests get the account checks; every other unblocked request
	    	// gets CONTINUE.
	    	if (request.useUserSession()) {
	    		result = inspectSsoRequest(request);
		    	if (result.action != Action.CONTINUE) {
		    		return result;
		        } 
	    	}
	    	if (result == null) {
	    		result = new InspectionResult(Action.CONTINUE);
	    	}
    	}
    	
        return result;
    }
        
    /**
     * No account gives InvalidTokenError. A credentials provider other than the one checked here
     * continues unchecked. A usable token, or a successful revalidation, leads to the
     * dummy-account checks. Anything else gives InvalidTokenError. Because of the short-circuit
     * OR, validateAccountAuthState runs only when the token is missing or expired.
     */
    private InspectionResult inspectSsoRequest(MMApiWSRequest request) {
    	InspectionResult result;
    	if (!request.useUserSession()) {
    		result = new InspectionResult(Action.CONTINUE);
    	} else {
	        Account account = getAccount();
	        if (account == null) {
	        	mLog.e(LOG_TAG, "inspectSsoRequest(): there is no user account");
	        	result = new InspectionResult(Action.DO_NOT_ALLOW, ErrorCodes.InvalidTokenError);
	        } else {
	        	String provider = getAccountData(account, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER");
	            if (!"GOOGLE".equalsIgnoreCase(provider)) {
	                // Only Google credentials are verified on the client side
	            	result = new InspectionResult(Action.CONTINUE);
	            } else if ((hasGoogleAuthToken(account) && !isGoogleAuthTokenExpired(account))
	            		|| AccountHelper.validateAccountAuthState(mCtxt)) {
	            	// token is present and valid, or the account could be revalidated
                    if (isDummyAccount(account)) {
                    	mLog.d(LOG_TAG, "inspectSsoRequest(): found dummy account");
        	        	AccountHelper.refreshDummyAccount(mCtxt);
                    	result = new InspectionResult(Action.DO_NOT_ALLOW, ErrorCodes.ForbiddenError);
                    } else if (request.getUrl("a", "b", "c", null).contains("s0medUMmyvAluE1SusEDhERe")) {
                        // Do not allow requests built with the dummy uid
                        mLog.d(LOG_TAG, "inspectSsoRequest(): dummy uid is used");
                        result = new InspectionResult(Action.DO_NOT_ALLOW, ErrorCodes.ForbiddenError);
                    } else {
	                    result = new InspectionResult(Action.CONTINUE);
                    }
	            } else {
                	mLog.d(LOG_TAG, "inspectSsoRequest(): SSO auth failed");
                	result = new InspectionResult(Action.DO_NOT_ALLOW, ErrorCodes.InvalidTokenError);
	            }
	        }
    	}
    	return result;
    }
    
    private Account getAccount() {
    	return AccountHelper.getAccount(mAccountManager, "com.motorola.blur.service.bsutils.motorola");
    }
    
    private String getAccountData(Account account, String key) {
    	// A null account yields null, which the callers treat as missing data.
    	return account != null ? mAccountManager.getUserData(account, key) : null;
    }
    
    private void setAccountData(Account account, String key, String value) {
    	if (account != null) {
    		mAccountManager.setUserData(account, key, value);
    	}
    }
    
    /**
     * Missing or unparsable data yields 0, which always counts as expired. The stored value is
     * compared with SystemClock.elapsedRealtime, so it is boot-relative: a stored 5,000,000 with
     * an elapsed time of 5,000,001 is expired.
     */
    private Long getAccountGoogleAuthTokenExpirationTime(Account account) {
    	long res = 0; // treat invalid values as already expired
    	String timeValue = getAccountData(account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
        if (!TextUtils.isEmpty(timeValue)) {
            try {
            	res = Long.parseLong(timeValue);
            } catch (NumberFormatException e) {
                // keep res as expired
                Log.e(LOG_TAG, "got " + e);
            }
        }
    	return res;
    }

    private boolean hasGoogleAuthToken(Account account) {
    	String access_token = getAccountData(account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
        if (!TextUtils.isEmpty(access_token)) {
        	return true;
        }
        return false;
    }
    
    private boolean isGoogleAuthTokenExpired(Account account) {
    	return SystemClock.elapsedRealtime() > getAccountGoogleAuthTokenExpirationTime(account);
    }
    
    // marks the account token as expired/valid
    private void setSsoTokenExpired(Account account, boolean expired) {
    	// Stored as the string "true" or "false".
    	setAccountData(account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED", Boolean.toString(expired));
    }
    
    private boolean isDummyAccount(Account account) {
    	// The comparison ignores case, and a missing user id (null) never matches.
    	return "s0medUMmyvAluE1SusEDhERe".equalsIgnoreCase(getAccountData(account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID"));
    }

	/**
	 * Maps a response to the next action, holding this instance's monitor. Terminal errors are
	 * delivered. NotAllowedError and most server failures go through whatNext, which parks
	 * retryable requests. ForbiddenError is classified by its message text. Success resets the
	 * service-down count, tells backoff that requests are allowed, and drains the waiting queue.
	 */
	private synchronized InspectionResult inspectMMApiResponse(MMApiWSRequest request, MMApiWSResponse response) {
        InspectionResult result;
        
        ErrorCodes error = response.getError();
		if (error != ErrorCodes.None) {
			String errorMsg = response.getErrorMsg();
	        mLog.i(LOG_TAG, "inspectMMApiResponse(): found an error from a web service response: " + error + " msg: " + errorMsg + 
	        		" req: " + request.id());

            if (null != mLastWSError) {
                mLastWSError.set("Last WS error: " + error + " msg: "+ errorMsg +
                        " req: " + request.id());
            }
			
			// These errors are final for the request: the response is delivered with its error and
			// never retried.
			switch(error) {
			case InvalidCredsError:
			case WrongDevice:
			case AlreadyExists:
			case NotFoundError:
			case CancelledError:
			case ShutdownError:
			case NotInitializedError:
			case ResponseFinishedError:
			case InvalidParamsError:
			case BadRequestError:
			case IllegalLengthError:
			case ProtocolError:
				result = new InspectionResult(Action.CONTINUE, error);
				break;
			case NotAllowedError:
				// The provisioning broadcast goes out only in single parent mode; whatNext then
				// decides between parking and delivering.
				initiateDeviceProvisioning();
                result = whatNext(request, response);
				break;
			case ForbiddenError:
				// Without a message the forbidden reason cannot be classified, so the error is
				// delivered as is.
				if (errorMsg == null) {
					mLog.i(LOG_TAG, "inspectMMApiResponse(): null error message, not much we can do, telling to continue"); 
					result = new InspectionResult(Action.CONTINUE, error);
					break;
				}
				// The error message text selects the specific forbidden reason handled below.
				MMApiError.ErrorType msgType = MMApiError.ErrorType.fromName(errorMsg);
				boolean initiateLogin = false;
				// Reset our service down counter because we have a clear
				// response.
				mServiceDownCount = 0;
				switch (msgType) {
				case INVALID_SESSION:
                    // A provisioning request with an invalid session is delivered as is; no login
                    // is started.
                    if (request instanceof ProvisionWS.Request) {
						mLog.e(LOG_TAG, "inspectMMApiResponse(): server bug, not much we can do telling to continue");
						return new InspectionResult(Action.CONTINUE, error);
					}
                    
					if (request.useUserSession()) {
					    // Only the first invalid-session response while no revalidation is running
					    // starts the background thread, and that request is delivered without
					    // retry. Another one arriving meanwhile, or any non-user-session request,
					    // falls through to a device login with a later retry.
					    if (mSsoValidate.compareAndSet(false, true)) {
	                		new Thread(new Runnable() {
	                		    @Override
	                		    public void run() {
	                                mLog.i(LOG_TAG, "inspectMMApiResponse(): received SSO invalid session error, re-login but do not retry");
	                				Account account = getAccount();
									if (account != null) {
										// assume that the access token is expired and revalidate the account
										setSsoTokenExpired(account, true);
		                                AccountHelper.validateAccountAuthState(mCtxt);
									}
	                                mSsoValidate.set(false);
	                		    }
	                		}).start();
	                		return new InspectionResult(Action.CONTINUE, error);
	                	}
					}

					mLog.i(LOG_TAG, "inspectMMApiResponse(): received invalid session error from the server.. need to re-login");
					initiateLogin = true;
					break;
				case OAUTH_SIGNATURE_INVALID:
					mLog.e(LOG_TAG, "inspectMMApiResponse(): received OAUTH_SIGNATURE_INVALID");
					// Retries immediately while the request's own count stays below the configured
					// count; for example, a configured count of 0 means the error is always
					// delivered.
					if (mRetryOnOauthSignatureInvalidErr &&
						request.getOAuthSigInvalidRetryCount() < mOauthSignatureInvalidErrRetryCount) {
						request.upOAuthSigInvalidRetryCount();
						return new InspectionResult(Action.TRY_AGAIN_NOW, error);
					} else {
						return new InspectionResult(Action.CONTINUE, error);
					}
				case OAUTH_TIMESTAMP_REFUSED:
					// The skew is computed and stored for every OAUTH_TIMESTAMP_REFUSED,
					// provisioning requests included; those then go to whatNext without a login.
					boolean relogin = _computeTimeSkew(response.getErrorText()); 
					if (request instanceof ProvisionWS.Request) {
						mLog.i(LOG_TAG, "inspectMMApiResponse(): received OAUTH_TIMESTAMP_REFUSED from the server, retry request if allowed ");
						break;
					}
						
					if (relogin) {
						mLog.i(LOG_TAG, "inspectMMApiResponse(): received OAUTH_TIMESTAMP_REFUSED from server with updated time, re-login and retry the request");
						initiateLogin = true;
						break;
					}
					else {
						mLog.i(LOG_TAG, "inspectMMApiResponse(): received OAUTH_TIMESTAMP_REFUSED without any timestamp info, retry request if allowed");
						break;
					}
				case NO_MATCHING_SERVICE:
				case URI_MISSING_FORMAT_STRING:
				case URI_FORMAT_STRING_ERROR:
				case ACCESS_DENIED:
				case MISSING_PARAMETER:
				case INVALID_ARGUMENT:
				case PAYLOAD_PARSING_ERROR:
				case APP_BLOCKED:
				case INVALID_APP:
				case CACHE_ITEM_NOT_FOUND:
				case UNSUPPORTED_HTTP_METHOD:
				case OAUTH_HEADER_MISSING:
				case OAUTH_VERSION_REJECTED:
				case OAUTH_PARAMETER_ABSENT:
				case OAUTH_PARAMETER_REJECTED:
				case OAUTH_SIGNATURE_METHOD_REJECTED:
				case OAUTH_INVALID_USED_NONCE:
				case SIGNED_BODY_HASH_INVALID:
				case SIGNED_PAYLOAD_BYTES_READ_ERROR:
				case SIGNED_QUERY_STRING_PARAM_ERROR:
					mLog.e(LOG_TAG, "inspectMMApiResponse(): client bug, not much we can do, telling to continue");
					return new InspectionResult(Action.CONTINUE, error);
				case OAUTH_CONSUMER_KEY_REFUSED:
				case OAUTH_INVALID_CONSUMER_KEY:
				case OAUTH_INVALID_EXPIRED_TOKEN:
				case OAUTH_TOKEN_NOT_AUTHORIZED:
				case OAUTH_NONCE_DUPLICATED_ERROR:
					mLog.e(LOG_TAG, "inspectMMApiResponse(): server bug, not much we can do telling to continue");
					return new InspectionResult(Action.CONTINUE, error);
				case RATE_LIMITED:
					// A positive timeout in seconds becomes an absolute time in milliseconds; for
					// example, 120 blocks until now plus 120000 ms. Provisioning and nonce
					// requests are blocked globally, others by their root URL. Zero or less falls
					// through to the INTERNAL_ERROR handling.
					long blockingTimeout = response.getBlockingTimeout();
					if (blockingTimeout > 0) {
						String api = request.getRootUrl();
						long unblockUtc = System.currentTimeMillis() + blockingTimeout * 1000;
						boolean blockGlobal = request instanceof ProvisionWS.Request ||
								request instanceof Nonce.Request;
						mBlockService.setBlocked(api, unblockUtc, blockGlobal);
						mLog.e(LOG_TAG, "inspectMMApiResponse(): server asked to block this type of request, telling to continue");
						return new InspectionResult(Action.CONTINUE, error);
					}
					// no blocking timeout given: handled like a server error
				case INTERNAL_ERROR:
					mLog.e(LOG_TAG, "inspectMMApiResponse(): server had an error, try request again if allowed by request");
					break;
				default:
					mLog.e(LOG_TAG, "inspectMMApiResponse(): I don't know what to do with this error: " + msgType);
					break;
				}
				// The login broadcast is sent and the transaction is parked; the successful-login
				// intent later drains the queue and sends it again.
				if (initiateLogin) {
					initiateDeviceLogin();
					result = new InspectionResult(Action.TRY_AGAIN_LATER, error);
					break;
				}
				else {
					result = whatNext(request, response);
				}
				break;
			default:
				// Each ServiceDownError raises the count; any clear ForbiddenError or success
				// resets it to 0.
				if (ErrorCodes.ServiceDownError == error) {
					mServiceDownCount++;
					if (mServiceDownCount >= mMaxServiceDownCount) {
					}
				}
				result = whatNext(request, response);
				break;
			}
		}
		else {
			/* Reset our service down count. */
			mServiceDownCount = 0;

            if (null != mLastWSSuccess) {
                mLastWSSuccess.set("Last MMApi WS success req: " + request.id());
            }

			// on success of a request, set the backoff mgr to allow requests
		    mBackOffService.connectStatus(BACKOFF_APPNAME, true);
    	    if (!(request instanceof ProvisionWS.Request)) {
				// if there are waiting requests, retry them now
	        	if(hasWaitingReqs()) {
		        	retryWaitingReqs();
	        	}
    	    }
        	result = new InspectionResult(Action.CONTINUE, error);
		}
		return result;
	}
	
	/**
	 * Does nothing unless the single-parent-mode config value is exactly "1".
	 */
	private void initiateDeviceProvisioning() {
    	String val = mConfig.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
    	if (val != null && val.equals("1")) {
    		// Asking mother to provision if currently set to true in single parent mode config
            mLog.i(LOG_TAG, "initiateDeviceProvisioning(): sending provisioning request");
    		BSUtils.sendBroadcast(mCtxt, new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE"));
    	}
    }

	/**
	 * Broadcasts a forced login with reason invalid_session; the login request itself is handled
	 * elsewhere.
	 */
	private void initiateDeviceLogin() {
        Intent intent = new Intent("com.motorola.blur.service.mmapi.force.login");
		intent.putExtra("KEY_REQUEST_REASON", "invalid_session");
        mLog.i(LOG_TAG, "initiateDeviceLogin(): sending login request");
        BSUtils.sendBroadcast(mCtxt, intent);
	}

   /**
    * Expects text of the form serverTimeInMills:<millis> (key case-insensitive), with exactly two
    * fields. The skew is server minus local time in whole seconds: a server time of 1,000,060,000
    * against a local 1,000,000,000 gives 60. It is stored in configuration and in MMApiWSBase, and
    * the method returns true only when parsing succeeded.
    */
   private boolean _computeTimeSkew(String errorText) {
        boolean relogin = false;
        if (errorText != null && errorText.length() != 0) {
        	String[] fields = errorText.split(":");
        	if (fields.length == 2 && fields[0].equalsIgnoreCase("serverTimeInMills")) {
        	    try {
    	    	    long servertime = Long.parseLong(fields[1]);
    	    	    long timeskew = (servertime - System.currentTimeMillis()) / 1000; 
    	    	    mConfig.setConfigValue("blur.service.cred.timeskew", String.valueOf(timeskew));
    	    	    mMMApiWSBase.setTimeSkew(timeskew);
    	    	    relogin = true;	
        	    } catch(Exception ex) {
        	    	mLog.i(LOG_TAG, "_computeTimeSkew: exception while calculating timeskew: " + ex);
        	    	relogin = false;
        	    }
        	}
    	}
    	return relogin;
    }
    
    /**
     * A retryable request flips the backoff service to disallowed and is parked, to be retried on
     * the next try-now or connectivity intent. A non-retryable request is delivered with the
     * response's error.
     */
    private InspectionResult whatNext(MMApiWSRequest request, MMApiWSResponse response) {
        InspectionResult result;
    	if (request.shouldRetry()) {
        	// set the backoff mgr to disallow requests
    		mBackOffService.connectStatus(BACKOFF_APPNAME, false);
    		result = new InspectionResult(Action.TRY_AGAIN_LATER, response.getError());
    	}
    	else {
        	result = new InspectionResult(Action.CONTINUE, response.getError());
    	}
    	return result;
    }
	
}

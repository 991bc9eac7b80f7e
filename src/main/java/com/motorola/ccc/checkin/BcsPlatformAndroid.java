/*
 * Connects the checkin service to Android: broadcasts arrive in onReceive, which hands each one to
 * a single-thread executor so that onReceiveActions runs them one at a time, in arrival order. A
 * checkin request goes to the registered IEventHandler only after CCE settings have arrived
 * through the settings broadcast round trip that requestCCESettings starts, guarded by a pending
 * flag and a 10 s timeout. Device info is fetched on demand with a blocking, time-limited wait.
 * _handler is used without a null check, so registerHandler must come before init lets broadcasts
 * in. The inner Logger writes to logcat and also publishes messages as checkin events.
 */
package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.util.CheckinEventWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

final class BcsPlatformAndroid extends BroadcastReceiver implements IBcsPlatform {
	private static final String TAG = "global frequency";

	private final Context _context;
	private final BcsTimer _timer;
	private final IBcsNet _network;
	/**
	 * Always two entries, filled by initDataSources: index 0 is the checkin source and index 1 the
	 * dropbox source.
	 */
	private final IBcsDS[] _sources;
	private final BcsConfigAndroid _config;
	private final BcsNetStateAndroid _netState;
	private IEventHandler _handler;
	private IBcsPlatform.Logger _logger;
	private final NotificationHandler _notifHandler;
	/**
	 * Null means not fetched yet, or cleared at the start of a checkin, so the next
	 * getDeviceInfoJSON asks CCE again.
	 */
	private String _deviceInfoJSON = null;
	/**
	 * Becomes true only after a successful settings response that carries data; until then checkin
	 * requests are answered with ERROR_NO_SETTINGS.
	 */
	private boolean _hasCCESettings = false;

	public static final String CCE_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.mmapi.config.updated";
	public static final String MOTHER_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.config.updated";

	private static final String MOTO_FW_CHECKIN_PROVIDER_AUTHORITY = "com.motorola.android.server.checkin";
	/**
	 * Null until haveMotoFwProvider has scanned once; after that it caches the result, true or
	 * false.
	 */
	private Boolean _haveMotoFwProvider = null;

	/**
	 * Keeps at most one settings broadcast outstanding; cleared by the response handler or by the
	 * timeout task.
	 */
	private AtomicBoolean _reqForSettingsIsPending = new AtomicBoolean(false);
	/**
	 * A Handler built with no arguments binds to the constructing thread's Looper, so the settings
	 * timeout task runs on that thread.
	 */
	private Handler _cceSettingSyncHandler = new Handler();

	private ExecutorService _ThreadPool;
	private ExecutorService _deviceInfoExecutorService;
	private ExecutorService _receiverExecutorService;

	public BcsPlatformAndroid(Context context) {
		_context = context;
		_logger = new Logger();
		_logger.d(TAG, "BcsPlatformAndroid");

		// Each pool has a single thread, so device info requests run one after another and
		// received intents keep their order.
		_deviceInfoExecutorService = Executors.newFixedThreadPool(1);
		_receiverExecutorService = Executors.newFixedThreadPool(1);

		// See if the Moto FW checkin provider is present on this system.
		if (haveMotoFwProvider()) {
			FrameworkDeps.initConstants(this, FrameworkDeps.CheckinSelector.FRAMEWORK);
		} else {
			FrameworkDeps.initConstants(this, FrameworkDeps.CheckinSelector.CCE);
		}
		_config = new BcsConfigAndroid(this);
		_timer = new BcsTimer(_context, this);
		_network = new BcsMMApiWSGpb(this);
		_netState = new BcsNetStateAndroid(_network, _context);
		// Sized for the two sources that initDataSources creates.
		_sources = new IBcsDS[2];
		initDataSources();
		_notifHandler = new NotificationHandler(this);
	}

	public void registerHandler(IEventHandler handler) {
		_handler = handler;
	}

	/**
	 * When nothing is cached this blocks the caller for up to CCE_DEV_INFO_REQ_TIMEOUT_SECS and
	 * may still return null on timeout or failure; a later call then tries again.
	 */
	public String getDeviceInfoJSON() {
		if (_deviceInfoJSON == null) {
			requestDeviceInfo();
		}

		return _deviceInfoJSON;
	}

	/**
	 * Runs on the receiver's thread; queuing the work lets onReceive return at once, and the
	 * captured intent is handled later on the receiver executor.
	 */
	public void onReceive(Context c, Intent i) {
        _logger.d(TAG, "BcsPlatformAndroid.onReceive()"
                + " " + i.getAction());
		_receiverExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				onReceiveActions(c, i);
			}
		});
	}

	/**
	 * Scans every installed package's providers for the framework checkin authority; the first
	 * match returns true, and the result is cached so later calls skip the package query.
	 */
	private boolean haveMotoFwProvider() {
		if (_haveMotoFwProvider != null) {
			return _haveMotoFwProvider;
		}

		final PackageManager pm = _context.getPackageManager();
		final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);

		for (PackageInfo pack : packages) {
			final ProviderInfo[] providers = pack.providers;
			if (providers != null) {
				for (ProviderInfo provider : providers) {
					if (provider != null &&
							provider.authority != null &&
							provider.authority.equals(MOTO_FW_CHECKIN_PROVIDER_AUTHORITY)) {
						_haveMotoFwProvider = new Boolean(true);
						return _haveMotoFwProvider;
					}
				}
			}
		}
		_haveMotoFwProvider = new Boolean(false);
		return _haveMotoFwProvider;
	}

	private void initDataSources() {
		_logger.v(TAG, "BcsPlatformAndroid.initDataSources()");
		_sources[0] = new BcsDSCheckin(this);
		_sources[1] = new BcsDSDropBox(this);
	}

	/**
	 * Only the two call-home events send a checkin response carrying the request id and status;
	 * other events are ignored here.
	 */
	public void eventDone(IEventHandler.Event evt, int id, CheckinUtils.Error status) {
		if (evt.equals(IEventHandler.Event.CALL_HOME) || evt.equals(IEventHandler.Event.CALL_HOME_FT)) {
			CheckinUtils.sendCheckinResponse(_context, id, status);
		}
	}

	/**
	 * The settings request goes out first, so its timeout is already armed before the timer starts
	 * and the receivers are registered.
	 */
	public void init() {
		_logger.d(TAG, "BcsPlatformAndroid.init() - there are 1001 people on the global frequency - but not me");
		requestCCESettings();
		CheckinUtils.registerSink(_context, this);
		_timer.onStart();
		registerReceivers();
	}

	public void shutdown() {
		_logger.d(TAG, "BcsPlatformAndroid.shutdown()");
		_timer.onStop();
		CheckinUtils.unregisterSync(_context, this);
		_timer.destroy();
		_notifHandler.shutdown();
		_network.shutdown();
		// shutdown, unlike shutdownNow, still lets intents that are already queued run.
		_receiverExecutorService.shutdown();
		// a device info request still waiting for its answer is interrupted
		_deviceInfoExecutorService.shutdownNow();
	}

	public IBcsConfig getConfig() {
		return _config;
	}

	public IBcsNetState getNetworkState() {
		return _netState;
	}

	public IBcsNet getNetwork() {
		return _network;
	}

	/**
	 * Returns the internal array itself, so callers share it with this object.
	 */
	public IBcsDS[] getDataSources() {
		return _sources;
	}

	// If the software was just updated, returns the device properties
	// string saved at the previous checkin, when one is available.
	public String getDeviceProperties() {
		if (_config.softwareWasUpdated()) {
			String devProps = _config.lastCheckinDevProps();
			if (devProps != null && devProps.length() != 0) {
				_logger.v(TAG, "BcsPlatformAndroid.getDeviceProperties()"
						+ " detected new software"
						+ " - use previous device props: " + devProps);
				return devProps;
			} else {
				_logger.d(TAG, "BcsPlatformAndroid.getDeviceProperties()"
						+ " detected new software but can't find previous device props...");
			}
		}

		// request devProps from the network instead
		return _network.getDeviceProperties();
	}

	public Context getAppContext() {
		return _context;
	}

	/**
	 * POLLINGMGR_CONNECTIVITY has no branch in onReceiveActions and reaches only
	 * _netState.handleMessage. Android matches an intent only if each of its categories is in the
	 * filter, so the added category does not exclude intents that carry no category.
	 */
	private void registerReceivers() {
		final IntentFilter fi = new IntentFilter();

		fi.addAction("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED");
		fi.addAction("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE");
		fi.addCategory("Checkin");
		fi.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
		fi.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
		fi.addAction(Intent.ACTION_SHUTDOWN);

		BSUtils.registerReceiver(_context, this, fi);
	}

	/**
	 * Submits a task that sends the request and waits for the response broadcast, then waits at
	 * most 10 s on the future. A timeout does not cancel the task, so it keeps the single executor
	 * thread busy and the next request queues behind it. On any exception _deviceInfoJSON is left
	 * unchanged.
	 */
	private void requestDeviceInfo() {
		_logger.d(TAG, "requestDeviceInfo()"
				+ " - asking CCE for deviceInfo data..."
				);

		Intent devInfoIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO");
		Future<Intent> futureResponse = _deviceInfoExecutorService.submit(new WaitForResponseIntentTask(_context,
					devInfoIntent,
					"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE",
					new IntentFilter("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE")));
		try {
			final Intent responseIntent = futureResponse.get(CCE_DEV_INFO_REQ_TIMEOUT_SECS, TimeUnit.SECONDS);
			// If the response lacks this extra, the cache stays null and the next call asks again.
			_deviceInfoJSON = responseIntent.getStringExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO");
			_logger.d(TAG, "Received DeviceInfo from CCE: ");
		} catch(InterruptedException ie) {
			_logger.e(TAG, "Caught interrupted exception while waiting for deviceInfo from CCE: " + ie);
		} catch(ExecutionException ee) {
			_logger.e(TAG, "Caught execution exception while waiting for deviceInfo from CCE: " + ee);
		} catch(TimeoutException te) {
			_logger.e(TAG, "Timeout waiting for deviceInfo response: " + te);
		} catch(Exception e) {
			_logger.e(TAG, "Exception requesting device info!" + e);
		}
	}

	/**
	 * Serialized both by the single receiver thread and by synchronized. Every intent goes to
	 * _netState first, whatever its action.
	 */
	private synchronized void onReceiveActions(Context c, Intent intent) {
        _logger.d(TAG, "BcsPlatformAndroid.onReceiveActions()"
                + " " + intent.getAction());
		_netState.handleMessage(intent);

		if (intent.getAction().equals(CheckinActions.CHECKIN)) {
			final boolean isFastTracked = CheckinUtils.isCheckinFastTracked(intent);
			final int reqId = CheckinUtils.getRequestId(intent);

			// Without settings, the checkin is refused at once with ERROR_NO_SETTINGS. A new
			// settings request is also sent, but it is dropped if one is already pending.
			if (!_hasCCESettings) {
				requestCCESettings();

				if (isFastTracked) {
					eventDone(IEventHandler.Event.CALL_HOME_FT, reqId, CheckinUtils.Error.ERROR_NO_SETTINGS);
				} else {
					eventDone(IEventHandler.Event.CALL_HOME, reqId, CheckinUtils.Error.ERROR_NO_SETTINGS);
				}
			} else {
				// Forces a fresh device info fetch for this checkin.
				_deviceInfoJSON = null;

				if (isFastTracked) {
					_logger.d(TAG, "BcsPlatformAndroid.onReceiveActions() FAST_TRACKED_CHECKIN");
					// Only the fast-tracked event carries the fast-track type; the normal
					// call-home event passes null.
					_handler.handleEvent(IEventHandler.Event.CALL_HOME_FT, CheckinUtils.getRequestId(intent), CheckinUtils.getFastTrackType(intent));
				} else {
					_handler.handleEvent(IEventHandler.Event.CALL_HOME, CheckinUtils.getRequestId(intent), null);
				}
			}
		} else if (intent.getAction().equals("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED")) {
			requestCCESettings();
		} else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
			// A roaming change and a shutdown both trigger a PERIODIC event with id 0.
			_handler.handleEvent(IEventHandler.Event.PERIODIC, 0, null);
		} else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			_handler.handleEvent(IEventHandler.Event.PERIODIC, 0, null);
		} else if (intent.getAction().equals("com.motorola.cce.Actions.CCE_SEND_SETTINGS_RESPONSE")) {
			handleCceSendSettingsResponse(intent);
		}
	}

	/**
	 * The timeout is cancelled and the pending flag cleared before the error code is checked, so
	 * any response, even an error, allows a new request. On success the config is updated before
	 * the CONFIG event, so the handler sees the new values.
	 */
	private void handleCceSendSettingsResponse(Intent intent) {
		final String error = intent.getStringExtra("com.motorola.cce.sharedsettings.error");
		_logger.d(TAG, "Received settings reponse intent with error code: " + error);

		_cceSettingSyncHandler.removeCallbacks(mUpdateTimeTask);
		_reqForSettingsIsPending.set(false);

		if (error.equals("com.motorola.cce.sharedsettings.errorOk")  ) {
			_logger.d(TAG, "Received settings from CCE - syncing...");
			HashMap data = (HashMap)intent.getSerializableExtra("com.motorola.cce.sharedsettings.settingsValues");
			if (data != null) {
				_config.updateSettings(data);
				_handler.handleEvent(IEventHandler.Event.CONFIG, 0, null);
				_hasCCESettings = true;
			} else {
				_logger.e(TAG, "Error - Got CCE settings repsonse with no settings, really??");
			}
		} else {
			_logger.e(TAG, "Not syncing settings due to error!" + error);
		}
	}

	/**
	 * A missing or empty CHECKIN_DROPBOX_LAST counts as first launch, and so does a failure to
	 * read it. Either way requestCCESettings then also pulls the stored counters from CCE.
	 */
	private boolean firstLaunch() {
		try{
			String s = _config.getConfigValue(BcsConfigAndroid.CHECKIN_DROPBOX_LAST);
			return (s == null || s.isEmpty());

		}catch(Exception e){
			_logger.e(TAG, "BcsConfigAndroid.firstLaunch() error tryign to read from prefs:" + e);

		}

		return true;
	}

	/**
	 * In seconds; startCCEResponseTimer turns 10 into 10000 ms.
	 */
	private static final short CCE_SETTINGS_REQ_TIMEOUT_SECS = 10;
	// Timer used when asking for device info string from CCE
	private static final short CCE_DEV_INFO_REQ_TIMEOUT_SECS = 10;
	/**
	 * Only clears the pending flag and leaves _hasCCESettings alone, so the next checkin or
	 * settings-updated intent sends a fresh request.
	 */
	private Runnable  mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			_logger.e(TAG, "BcsPlatformAndroid" + ": timed-out waiting for CCE settings reponse!");
			_reqForSettingsIsPending.set(false);
		}
	};

	// Starts a timer that clears the pending settings request if CCE does not respond in time.
	private void startCCEResponseTimer(short maxTimeSecs) {
		_logger.d(TAG, String.format("BcsPlatformAndroid" + ": startCCEResponseTimer(%d)", maxTimeSecs));
		/* And start a new timer to wait for response from CCE */
		_cceSettingSyncHandler.removeCallbacks(mUpdateTimeTask);
		// The short is promoted to int before the multiply; even the largest short, 32767, gives
		// 32,767,000 ms and cannot overflow.
		_cceSettingSyncHandler.postDelayed(mUpdateTimeTask, maxTimeSecs*1000);
	}

	/**
	 * Asks for the dbName of every Configuration value, plus six stored counters on first launch.
	 * It broadcasts the request with the privacy pattern extra and defaults allowed, then arms the
	 * 10 s timeout.
	 */
	private void requestCCESettings() {
		_logger.v(TAG, "requestCCESettings()...");

		// While a response or timeout is pending, repeat calls return without sending anything.
		if (_reqForSettingsIsPending.get()) {
			_logger.d(TAG, "requestCCESettings() - request pending already, dropping reqeust to the floor");
			return;
		}

		_reqForSettingsIsPending.set(true);

		ArrayList<String> listOSettings = new ArrayList<String>();

		for (Configuration config : Configuration.values()) {
			listOSettings.add(config.dbName());
		}
		if(firstLaunch()){
			_logger.v(TAG, "first launch - pulling our storage vars from CCE");
			listOSettings.add(BcsConfigAndroid.CHECKIN_DROPBOX_LAST);
			listOSettings.add(BcsConfigAndroid.LAST_CHECKIN_TIME);
			listOSettings.add(BcsConfigAndroid.CHECKIN_MAX_CHECKINS_PER_HOUR_START_TIME);
			listOSettings.add(BcsConfigAndroid.CHECKIN_CHECKINS_IN_LAST_HOUR);
			listOSettings.add(BcsConfigAndroid.CHECKIN_UPLOAD_LIMIT_CURRENT_UPLOADED_SIZE);
			listOSettings.add(BcsConfigAndroid.CHECKIN_UPLOAD_LIMIT_START_TIME);
		}
		Intent settingsIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_SETTINGS");
		settingsIntent.putExtra("com.motorola.cce.sharedsettings.appName", "Checkin");
		settingsIntent.putExtra("com.motorola.cce.sharedsettings.settingsList", listOSettings);
		settingsIntent.putExtra("com.motorola.cce.sharedsettings.defaultsOk", true);
		settingsIntent.putExtra("com.motorola.cce.sharedsettings.settingsPattern", "^blur.service.checkin.privacy.*$");
		BSUtils.sendBroadcast(_context, settingsIntent);
		startCCEResponseTimer(CCE_SETTINGS_REQ_TIMEOUT_SECS);
	}

	public void handleConfigChanges() {
		_timer.onConfigChange();
	}

	public IBcsPlatform.Logger getLogger() {
		return _logger;
	}

	/**
	 * Each message goes to logcat and, if mLogLevel allows it, is also published as a checkin
	 * event. With the default INFO (4), debug (3) is not published because 4 <= 3 is false, while
	 * error (6) is, since 4 <= 6.
	 */
	protected class Logger implements IBcsPlatform.Logger {
		private int mLogLevel = Log.INFO;
		public void setLogLevel(int newLevel) { mLogLevel = newLevel; }

		/**
		 * With isCheckinEventOnly true, logcat is skipped and only the checkin event may be
		 * published.
		 */
		public void d(String tag, String msg, boolean isCheckinEventOnly) {
			if (isCheckinEventOnly) {
				if (mLogLevel <= Log.DEBUG) {
					logCheckinEvent("d", msg);
				}
			} else {
				d(tag, msg);
			}
		}
		public void d(String tag, String msg) {
			// Debug and verbose output reach logcat only if the platform allows that tag at the
			// level; info, warn and error always reach logcat.
			if (isLoggable(tag, Log.DEBUG)) {
 				Log.d(tag, msg);
 			}

 			if (mLogLevel <= Log.DEBUG) {
				logCheckinEvent("d", msg);
			}
		}

		public void v(String tag, String msg, boolean isCheckinEventOnly) {
			if (isCheckinEventOnly) {
				if (mLogLevel <= Log.VERBOSE) {
					logCheckinEvent("v", msg);
				}
			} else {
				v(tag, msg);
			}
		}
		public void v(String tag, String msg) {
			if (isLoggable(tag, Log.VERBOSE)) {
 				Log.v(tag, msg);
 			}

 			if (mLogLevel <= Log.VERBOSE) {
				logCheckinEvent("v", msg);
			}
		}

		public void i(String tag, String msg) {
			Log.i(tag, msg);

 			if (mLogLevel <= Log.INFO) {
				logCheckinEvent("i", msg);
			}
		}

		public void w(String tag, String msg) {
			Log.w(tag, msg);

 			if (mLogLevel <= Log.WARN) {
				logCheckinEvent("w", msg);
			}
		}
		public void w(String tag, String msg, Throwable tr) {
			Log.w(tag, msg, tr);

 			if (mLogLevel <= Log.WARN) {
				logCheckinEvent("w", msg + ":" + tr.toString());
			}
		}

		public void e(String tag, String msg) {
			Log.e(tag, msg);

 			if (mLogLevel <= Log.ERROR) {
				logCheckinEvent("e", msg);
			}
		}
		public void e(String tag, String msg, Throwable tr) {
			Log.e(tag, msg, tr);

 			if (mLogLevel <= Log.ERROR) {
				logCheckinEvent("e", msg + ":" + tr.toString());
			}
		}

		/**
		 * Publishes at every log level, ignoring mLogLevel, and does so before calling Log.wtf.
		 */
		public void wtf(String tag, String msg, Throwable tr) {
			logCheckinEvent("wtf", msg + ":" + tr.toString());
			Log.wtf(tag, msg, tr);
		}
		public void wtf(String tag, String msg) {
			logCheckinEvent("wtf", msg);
			Log.wtf(tag, msg);
		}

		public boolean isLoggable(String tag, int level) {
			return android.util.Log.isLoggable(tag, level);
		}
		public boolean isDebugLoggable(String tag) {
			return isLoggable(tag, Log.DEBUG);
		}

		/**
		 * Each message becomes a MOT_CHECKIN/LOG/1.0 event with type and msg values, published
		 * through the content resolver. A failure is reported with Log.e directly, not through
		 * this Logger, so a failing publish cannot call itself again.
		 */
		private void logCheckinEvent(String logLevel, String msg) {
			try {
				CheckinEventWrapper logEvent = new CheckinEventWrapper("MOT_CHECKIN",
																	   "LOG",
																	   "1.0");
				logEvent.setValue("type", logLevel);
				logEvent.setValue("msg", msg);
				logEvent.publish(_context.getContentResolver());
			} catch (Exception e) {
				Log.e(TAG, "Error logging checkin event:", e);
			}
		}

	}

}

/*
 * Schedules wake-up broadcasts for registered client apps. It uses one shared elapsed-realtime
 * alarm and groups apps whose tolerance windows overlap into the same wake-up. Clients register,
 * modify and unregister through the binder stub; each call updates the PMApp map under mLock and
 * may pull the alarm earlier. When the alarm fires, decideWhoNeedsPolling asks every PMApp whether
 * to poll now, sends one ordered broadcast per chosen app under a partial wake lock, and rearms
 * the alarm for the soonest remaining deadline. Connectivity, roaming, data-roaming and
 * background-data changes gate polling by cancelling the alarm or re-running that decision. init
 * must run after getInstance and before any callback or binder call, because it creates the
 * managers those paths use.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance per process, built by getInstance around the Service whose context supplies system
 * services, receiver registration and broadcasts.
 */
public final class PollingManagerService {
	
	private static final String LOG_TAG = "PollingManager";
	/**
	 * The static calculateTolerance reads fields through this reference, so PMApp timing methods
	 * assume getInstance has already run.
	 */
	private static PollingManagerService mMe = null;
	/**
	 * Action of the self-addressed PendingIntent that the alarm delivers; myRecv listens for it
	 * and runs decideWhoNeedsPolling.
	 */
	private static final String MY_ACTION = "com.motorola.blur.service.blur.pm.alarmintent";
	
	// registered polling apps, keyed by app name
	private HashMap<String, PMApp> mRegisteredApps = new HashMap<String, PMApp>();
	private final Service mParent; // the Service that started this singleton (lifetime same as ours)
	/**
	 * decideWhoNeedsPolling, the binder methods, the suspend/resume methods, myRecv and the phone
	 * listener all synchronize on this object before touching the app map or scheduling state.
	 */
	private Object mLock = new Object();
	
	private AlarmManager mAlarmManger;
	private PendingIntent mPendingIntent;
	private PowerManager mPowerManager;
	/**
	 * Reference-counted partial wake lock: decideWhoNeedsPolling acquires it once per polled app,
	 * and MyPollingReceiver releases it once per finished ordered broadcast.
	 */
	private WakeLock mWakeLock;
	/**
	 * Smallest accepted sum of poll interval and upper tolerance. It is loaded from configuration
	 * in init and reloaded when the config-updated broadcast arrives.
	 */
	private int mMinPollInterval;
	
	private ConnectivityManager mConnMgr;
	/**
	 * State of the tracked network. The connectivity receiver and init write it; the public
	 * getters read it without mLock, which is why atomic holders are used.
	 */
	private AtomicBoolean mDeviceConnected;
	private AtomicInteger mConnectionType;
	private AtomicReference<NetworkInfo> mNetworkInfo;
	
	// app can call suspendNotifications.  If so, all clients receive no notifications
	private boolean mSuspendNotifications = false;
	
	private TelephonyManager mTelephonyManager;
	private MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();
	/**
	 * Reacts only to service-state changes; data activity is ignored.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onDataActivity(int direction) {}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			synchronized (mLock){			
				Log.d(LOG_TAG, "phone state: " + serviceState);
				boolean oldRoam = mRoaming;
				// Assigning the new roaming flag inside the comparison limits this block to real
				// transitions. The data-roaming setting is read again at that point because it
				// decides whether the alarm stays armed.
				if ( oldRoam != (mRoaming = serviceState.getRoaming()) ) {
					mDataRoaming = ( 1 == android.provider.Settings.Secure.getInt(mParent.getContentResolver(), 
							  android.provider.Settings.Secure.DATA_ROAMING, 0));
					sendRoamingIntent();
					
					// if we were roaming and not data roaming now turn off alarms.  Or if not roaming
					// anymore turn us back on, then decide who needs service
					if (mRoaming && !mDataRoaming)
						mAlarmManger.cancel(mPendingIntent);
					else
						decideWhoNeedsPolling();
				}
			}
		}
	};
	
	// config updates and our own polling alarm
	
	private MyIntentReceiver myRecv = new MyIntentReceiver();
	/**
	 * Handles both the config-updated broadcast and the alarm's own intent under mLock. Alarms set
	 * through scheduleTask are one-shot, so rearming happens inside decideWhoNeedsPolling.
	 */
	private class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized(mLock){			
				if (intent.getAction().equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
					Log.d(LOG_TAG, "asking mother for updated config values");
					String dbVal = BlurServiceMother.getConfigValue(Configuration.MIN_POLL_TIME.dbName());
		        	mMinPollInterval = Integer.valueOf(dbVal).intValue();
				} else if ( intent.getAction().equals(MY_ACTION) ) {
		    		Log.i(LOG_TAG, "alarm fired!");
		    		decideWhoNeedsPolling();
				}
			}
		}
	}
	
	// receives the result of the ordered polling broadcast and releases the wake lock taken for it
	private MyPollingReceiver myPollingRecv = new MyPollingReceiver();
	/**
	 * Registered as the final receiver of each ordered polling broadcast, so it runs once per
	 * polled app after the other receivers. It does not take mLock.
	 */
	private class MyPollingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != mWakeLock && mWakeLock.isHeld()) {
				Log.d(LOG_TAG, "wake lock released");
				mWakeLock.release();
			}
		}
	}
	
	private MyConnectivityReceiver mConnectivityRecv = new MyConnectivityReceiver();
	private class MyConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				// Only mobile, Wi-Fi, mobile DUN and Ethernet updates change state; any other
				// network type is logged and dropped.
				if (ni.getType() != ConnectivityManager.TYPE_MOBILE && ni.getType() != ConnectivityManager.TYPE_WIFI && ni.getType() != ConnectivityManager.TYPE_MOBILE_DUN && ni.getType() != ConnectivityManager.TYPE_ETHERNET) {
					Log.d(LOG_TAG, "ignoring connectivity_action: since I don't like the type: " + ni);
				} else {
					Log.d(LOG_TAG, "connectivity_action: " + ni);
					boolean somethinChanged = false;
					// connectivity has come back
					if (ni.isConnected()) {
						// Any connect event overwrites the tracked type, so the last network to
						// report connected becomes the one followed.
						mDeviceConnected.set(true);
						mConnectionType.set(ni.getType());
						mNetworkInfo.set(ni);
						somethinChanged = true;
					} 
					// connectivity lost.  Are we online and this is for our current type?
					else if (mDeviceConnected.get() && ni.getType() == mConnectionType.get()) { 
						mDeviceConnected.set(false);
						mConnectionType.set(-1);
						mNetworkInfo.set(null);
						somethinChanged = true;
					}
					
					// only care if we're connected and if it's the currently active kind of connection.  (could be wifi and
					// mobile so we may get a notification on a non active network)
					if (somethinChanged) {
						Intent connStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
				    	connStatus.putExtra("com.motorola.blur.service.blur.pm.connectivity", mDeviceConnected.get());
				    	connStatus.putExtra("com.motorola.blur.service.blur.pm.connectivityType", ni.getType());
						// The status broadcast goes out only when the device type is NONMOTO; the
						// state update and the alarm handling below happen either way.
						if (BSUtils.getDeviceType(mParent).equals(Configuration.MMApiDeviceType.NONMOTO.toString()))
							BSUtils.sendBroadcast(mParent, connStatus);
						// we're currently online, see who needs polling
						if (mDeviceConnected.get()) {
							// On reconnect every app is evaluated at once, which also rearms the
							// alarm. On disconnect the pending alarm is cancelled so no wake-ups
							// occur offline.
							decideWhoNeedsPolling();
						} else // we're not currently in a active network, clear our alarms.
							mAlarmManger.cancel(mPendingIntent);
					} else {
						Log.d(LOG_TAG, "not sending out intent since this notification wasn't for the active network or it was and nothing has changed: " + mNetworkInfo.get());
					}
				}
			} else if (intent.getAction().equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)) {
		    	Intent backStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
		    	NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
		    	// Background data counts as off only when the active network reports DISCONNECTED
		    	// with detailed state BLOCKED. With no active network, backOkay also stays false.
		    	boolean backOkay = false;
		        if (null != ni) {
		            if (ni.getState() == State.DISCONNECTED && ni.getDetailedState() == DetailedState.BLOCKED) {
		                // background data is disabled
		                backOkay = false;
		            } else {
		                // background data okay to use
		                backOkay = true;
		            }
		        }
		        backStatus.putExtra("com.motorola.blur.service.blur.pm.backgroundData", backOkay);
		        BSUtils.sendIntent(mParent, backStatus);
		        // Suspending only makes decideWhoNeedsPolling return early. Resuming runs it
		        // immediately so that overdue apps get polled.
		        if (backOkay) {
		        	_resumeNotifications();
		        } else {
		        	_suspendNotifications();
		        }
			}
		}
	}
	
	// watch as we toggle between roaming and not roaming
	private boolean mRoaming = false;
	private boolean mDataRoaming = false;
	private MyContentObserver mSettingsObserver;
	/**
	 * Watches the secure DATA_ROAMING setting. It runs on the Handler created in init and reads
	 * and writes mDataRoaming without taking mLock.
	 */
	private class MyContentObserver extends ContentObserver {
		public MyContentObserver(Handler handy) {
			super(handy);
		}
		
		@Override
		public boolean deliverSelfNotifications() {return true;}
		
		@Override
		public void onChange(boolean selfChange) {
			    boolean newDataRoaming = 1 == android.provider.Settings.Secure.getInt(mParent.getContentResolver(), 
			    		android.provider.Settings.Secure.DATA_ROAMING, 0) ;
			    // Acts only when the setting really changed. The rerun of decideWhoNeedsPolling
			    // itself returns early while on mobile, roaming, with data roaming off.
			    if (newDataRoaming != mDataRoaming ) {
			    	mDataRoaming = newDataRoaming;
			    	sendRoamingIntent();
			    	decideWhoNeedsPolling();
			    }

		}
	}

	/**
	 * Elapsed-realtime target of the alarm last set by scheduling, or Long.MAX_VALUE when none is
	 * set. registerApp and modifyApp reschedule only when a new deadline is earlier than this.
	 */
	private long mNextTimeout = Long.MAX_VALUE;
	/**
	 * Shortest pollInterval among registered apps; the default tolerance for apps that pass -1 is
	 * derived from it.
	 */
	private long mSmallestPollInterval = Long.MAX_VALUE;
	
	/**
	 * Records only the parent and empty connection state; services, receivers and the alarm are
	 * set up in init.
	 */
	private PollingManagerService( Service parent ) {
		mParent = parent;
		
		mDeviceConnected = new AtomicBoolean();
		// -1 marks "no connected network", the same value the connectivity receiver writes on
		// disconnect.
		mConnectionType = new AtomicInteger(-1);
		mNetworkInfo = new AtomicReference<NetworkInfo>();
		
		Log.d(LOG_TAG, "PollingManagerService()"); 
	}

	/**
	 * Once the instance exists, the parent passed on later calls is ignored.
	 */
	public static synchronized PollingManagerService getInstance( Service parent ) {
		if(mMe == null)
			mMe = new PollingManagerService(parent);
		return mMe;
	}

	
	public void init() {
		Log.d(LOG_TAG, "init()");

        mTelephonyManager = (TelephonyManager) mParent.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, 
        	 		PhoneStateListener.LISTEN_DATA_ACTIVITY | 
        	 		PhoneStateListener.LISTEN_SERVICE_STATE |
        	 		PhoneStateListener.LISTEN_DATA_CONNECTION_STATE );
        
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
		filter.addAction(MY_ACTION);
		// myRecv is registered through BSUtils and the connectivity receiver directly on the
		// context; shutdown unregisters each the same way.
		BSUtils.registerReceiver(mParent, myRecv, filter);
		
		// we want love and connectivity
		filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		mParent.registerReceiver(mConnectivityRecv, filter);
        
        String dbVal = BlurServiceMother.getConfigValue(Configuration.MIN_POLL_TIME.dbName());
    	mMinPollInterval = Integer.valueOf(dbVal).intValue();
    	
    	mConnMgr = (ConnectivityManager)mParent.getSystemService(Context.CONNECTIVITY_SERVICE);

    	NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
    	// Seeds the connection state from the current active network with the same type filter the
    	// receiver uses. Any other type leaves the state disconnected with type -1.
    	if (null != ni && (ni.getType() == ConnectivityManager.TYPE_MOBILE ||
    			ni.getType() == ConnectivityManager.TYPE_WIFI||
    			ni.getType() == ConnectivityManager.TYPE_MOBILE_DUN ||
    			ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
			mDeviceConnected.set(ni.isConnected());
			mConnectionType.set( mDeviceConnected.get() ? ni.getType() : -1 );
			mNetworkInfo.set(ni);
    	}

    	// new Handler() binds to the calling thread's Looper, so init has to run on a thread that
    	// has one.
    	mSettingsObserver = new MyContentObserver( new Handler());
    	mParent.getContentResolver().registerContentObserver(android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.DATA_ROAMING), true, mSettingsObserver);
    	
    	// get our alarm manager/intent setup
    	mPendingIntent = PendingIntent.getBroadcast(mParent, 0, new Intent(MY_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
    	// The alarm manager is only ever used with mPendingIntent, so each scheduleTask replaces
    	// the single pending alarm instead of adding another.
    	mAlarmManger = (AlarmManager)mParent.getSystemService(Context.ALARM_SERVICE);
    	
    	mPowerManager = (PowerManager)mParent.getSystemService(Context.POWER_SERVICE);
    	mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
    	// Reference counting lets overlapping polls each keep the device awake until their own
    	// ordered broadcast completes.
    	mWakeLock.setReferenceCounted(true);
    	
    	
    	// Applies the same BLOCKED test as the background-data receiver, but once at startup, so
    	// that polling begins suspended when background data is already off.
    	if (null != ni && ni.getState() == State.DISCONNECTED && ni.getDetailedState() == DetailedState.BLOCKED) {
    		// background data is disabled
    		Log.d(LOG_TAG, "started with background data off, suspending polling");
	        _suspendNotifications();
    	}
	}
		
    public void shutdown() {
		Log.d(LOG_TAG, "shutdown()");
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
    	// The alarm is cancelled before the receivers are removed.
    	mAlarmManger.cancel(mPendingIntent);
    	
		synchronized(mLock){
			// Each registered app gets a going-away intent carrying its own secret. The intents
			// are sent only when the device type is NONMOTO, and the map is not cleared.
			for(Map.Entry<String, PMApp> entry : mRegisteredApps.entrySet()) {
				PMApp app = entry.getValue();
				Intent intent = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_GOING_AWAY");		
				Bundle parms = new Bundle();
				parms.putString("com.motorola.blur.service.blur.pm.appsecret", app.getAppSecret());
				intent.putExtras(parms);
				if (BSUtils.getDeviceType(mParent).equals(Configuration.MMApiDeviceType.NONMOTO.toString()))
					BSUtils.sendBroadcast(mParent, intent);
			}
		}
		
        BSUtils.unregisterReceiver(mParent, myRecv);
        mParent.unregisterReceiver(mConnectivityRecv);
    	mParent.getContentResolver().unregisterContentObserver(mSettingsObserver);
	}

	/**
	 * Returns the stub that serves as the client API. Its calls arrive on binder threads and
	 * serialise on mLock.
	 */
	public IBinder getBinder() {
		return mBinder;
	}
	
	// just the basics for this class.  more detailed for broadcast intents
	public boolean isConnected() {
		return mDeviceConnected.get();
	}
	
	public int getConnectionType() {
		return mConnectionType.get();
	}

	public NetworkInfo getActiveNetworkInfo() {
		return mNetworkInfo.get();
	}
	
    /**
     * Queries ConnectivityManager live instead of using the cached mNetworkInfo, and returns false
     * when there is no active network.
     */
    public boolean getBackgroundDataOkay() {
    	NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();
        if (null != netInfo && (netInfo.getState() != State.DISCONNECTED ||
                netInfo.getDetailedState() != DetailedState.BLOCKED)) {
        	// background data okay to use
            return true;
        } else {
        	// background data is disabled or there is no active network
            return false;
        }
    }
    
	/**
	 * Reports the current roaming and data-roaming flags together. It is sent only when the device
	 * type is NONMOTO.
	 */
	private void sendRoamingIntent() {
    	// send out a notification
    	Intent roamStatus = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
    	roamStatus.putExtra("com.motorola.blur.service.blur.pm.roaming", mRoaming);
    	roamStatus.putExtra("com.motorola.blur.service.blur.pm.dataroaming", mDataRoaming);
		if (BSUtils.getDeviceType(mParent).equals(Configuration.MMApiDeviceType.NONMOTO.toString()))
			BSUtils.sendBroadcast(mParent, roamStatus);
	}
	
	// calculate nextTimeout
	private long calculateNextTimeout() {
		// Returns the minimum getNextPollTime over unfinished apps. Easy apps contribute
		// Long.MAX_VALUE, so a map holding only easy or finished apps yields Long.MAX_VALUE and
		// causes no reschedule.
		long timeout = Long.MAX_VALUE;
		for(Map.Entry<String, PMApp> pm : mRegisteredApps.entrySet() ) {
			PMApp pmApp = pm.getValue();
			if (pmApp.done())
				continue;
			
			long nextPoll = pmApp.getNextPollTime();
			if (nextPoll < timeout) {
				timeout = nextPoll;
			}
		}
		return timeout;
	}

	// recalculate our shortest interval.  This is used for deciding how to cluster the apps
	private void calculateShortestInterval() {
		// Includes finished and easy apps alike; an empty map resets the value to Long.MAX_VALUE.
		mSmallestPollInterval = Long.MAX_VALUE;
		for(Map.Entry<String, PMApp> pm : mRegisteredApps.entrySet() ) {
			PMApp pmApp = pm.getValue();
			if (pmApp.mPollInterval < mSmallestPollInterval) {
				mSmallestPollInterval = pmApp.mPollInterval;
			}
		}
		Log.d(LOG_TAG, "calculateShortestInterval(): shortest interval is "+mSmallestPollInterval);
	}

	// default tolerance: half the shortest interval plus one second, in milliseconds.
	private static long calculateTolerance() {
		// Example: a shortest interval of 60000 ms gives 30000 + 1000 = 31000 ms on each side of
		// an app's next poll time.
		return (mMe.mSmallestPollInterval/2 + 1000);
	}

	// decide who needs to be pinged at the present time
	void decideWhoNeedsPolling() {
		// The early returns below neither poll nor rearm the alarm, so polling resumes only when a
		// later event calls this again.
		synchronized(mLock){
			if (mSuspendNotifications)
				return;
			// if we are not connected bah humbug
			if (!mDeviceConnected.get())
				return;
			// if we're on mobile data while roaming and data roaming is off bah humbug
			if (getConnectionType() == ConnectivityManager.TYPE_MOBILE &&
					mRoaming &&
					!mDataRoaming)
				return;
			
	    	// Uses elapsedRealtime milliseconds, the same clock PMApp converts its start time into
	    	// and the alarm uses with ELAPSED_REALTIME_WAKEUP.
	    	long now = SystemClock.elapsedRealtime();
	    	long futureTime = Long.MAX_VALUE;
	    	
	    	long minTimeout = Long.MAX_VALUE;
	    	
	    	// first find the closest next poll
			for(Map.Entry<String, PMApp> pm : mRegisteredApps.entrySet() ) {
				PMApp pmApp = pm.getValue();
				// futureTime becomes the earliest next wake-up any app would need on its own. That
				// value tells each app whether waiting for the next wake-up still lands inside its
				// window.
				long nextTime = pmApp.getFutureTime(now);
				if (nextTime < futureTime)
					futureTime = nextTime;
			}
			
			Log.d(LOG_TAG, "now: " + now + " ,futureTime: " + futureTime );
			
			boolean onesLeft = false;
			// now ask all of them if they need to be polled
			for(Map.Entry<String, PMApp> pm : mRegisteredApps.entrySet() ) {
				PMApp pmApp = pm.getValue();
				if (pmApp.done())
					continue;
				
				onesLeft = true;
				// needsPolling weighs the app's window against now and futureTime. When it answers
				// true, it has already moved a repeating app's next time or marked a one-shot app
				// done.
				if (pmApp.needsPolling(now, futureTime)) {
					// gotta get a wake lock the app might need!
					// it is released by myPollingRecv once the ordered broadcast has gone through
					Log.d(LOG_TAG, "wake lock acquired");
					mWakeLock.acquire();
					
					Log.d(LOG_TAG, "decideWhoNeedsPolling(): polling " + pm.getKey());
					Intent intent = new Intent(pmApp.getAction());
					String[] cats =  pmApp.getCategories();
					if (null != cats)
						for(int x = 0; x < cats.length; ++x)
							intent.addCategory(cats[x]);
					Bundle parms = new Bundle();
					parms.putString("com.motorola.blur.service.blur.pm.appsecret", pmApp.getAppSecret());
					intent.putExtras(parms);
					// With myPollingRecv as the result receiver, the acquire above is matched by
					// one release after the last receiver of this app's intent finishes.
					BSUtils.sendOrderedBroadcast(mParent, intent, myPollingRecv);
				} else {
					if (!pmApp.done()) {
						// minTimeout collects the soonest stored poll time among apps not polled
						// in this pass.
						long downtime = pmApp.getNextPollTime();
						if (downtime < minTimeout)
							minTimeout = downtime;
					}
				}
			}
			if (onesLeft) {
				// Arms the alarm at the smaller of minTimeout and futureTime. Example: two apps
				// due at 130000 and 200000, neither polled now, give minTimeout and futureTime of
				// 130000, so the alarm fires at 130000. With every app finished, nothing is armed
				// and mNextTimeout resets so that the next registration rearms.
				mNextTimeout = minTimeout < futureTime ? minTimeout : futureTime;
				scheduleTask(mNextTimeout);
			} else
				mNextTimeout = Long.MAX_VALUE;
		}
	}

	/**
	 * Looks up AlarmManager.setExact through reflection and falls back to set if the lookup or the
	 * call throws. The platform may deliver set alarms inexactly.
	 */
	private void scheduleTask(long alarmTime) {
    	try {	
    		Log.d(LOG_TAG,"Polling alarm set to expire at: " + alarmTime + " Current Time: " + SystemClock.elapsedRealtime());
    	  	Class<?> c = Class.forName("android.app.AlarmManager");       
    	   	Method m = c.getMethod("setExact", int.class, long.class, PendingIntent.class); 
    	    m.invoke(mAlarmManger, AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, mPendingIntent);
    	} 
    	catch(Exception ex) {
			Log.i(LOG_TAG, "scheduleTask(): ex: " + ex);
			mAlarmManger.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, mPendingIntent);
    	}
	}

	/**
	 * Per-app schedule in elapsed-realtime milliseconds. Integer.MAX_VALUE in the interval and
	 * both tolerances marks an "easy" app with no timing constraint; -1 in a tolerance selects the
	 * shared default from calculateTolerance.
	 */
	private static final class PMApp {
		private final String mAppSecret;
		private final String mCbAction;
		private final String[] mCbCategories;

		private long mPollStartTime;
		private int mPollInterval;		// in milliseconds
		private int mPollToleranceLower;	// in milliseconds
		private int mPollToleranceUpper;	// in milliseconds
		private boolean mRepeating;
	
		/**
		 * Set once a non-repeating app has been polled; done() reports it only for non-repeating
		 * apps.
		 */
		private boolean mDidOne;
		private long mNextPollTime;
		
		PMApp(String appSecret, 
				String cbAction, 
				String[] cbCategories,
				long pollStartTime,
				int pollInterval,
				int pollToleranceLower,
				int pollToleranceUpper,
				boolean repeating) {
			mAppSecret = appSecret;
			mCbAction = cbAction;
			mCbCategories = cbCategories;
			// pollStartTime arrives as wall-clock milliseconds. Only its distance into the future
			// is kept and added to elapsedRealtime, so a past start means now. Example: a start
			// 5000 ms after currentTimeMillis becomes elapsedRealtime + 5000.
			mPollStartTime = SystemClock.elapsedRealtime() + StrictMath.max(pollStartTime - System.currentTimeMillis(), 0l);
			mPollInterval = pollInterval;
			mPollToleranceLower = pollToleranceLower;
			mPollToleranceUpper = pollToleranceUpper;
			mRepeating = repeating;
			mDidOne = false;
			mNextPollTime = mPollStartTime;
		}
		final long getNextPollTime() {
			// Easy apps report no deadline, so they never pull the alarm earlier.
			return isEasy() ? Long.MAX_VALUE : mNextPollTime;
		}
		final long getEarliestTime() {
			// Example: next time 100000 with lower tolerance 2000 gives 98000; with -1 and a 31000
			// default it gives 69000.
			return (-1 == mPollToleranceLower
					? mNextPollTime - calculateTolerance()
					: mNextPollTime - mPollToleranceLower);
		}
		/**
		 * Mirrors getEarliestTime on the late side: next time 100000 with -1 and a 31000 default
		 * gives 131000.
		 */
		final long getLatestTime() {
			return (-1 == mPollToleranceUpper
					? mNextPollTime + calculateTolerance()
					: mNextPollTime + mPollToleranceUpper);
		}
		final String getAppSecret() {
			return mAppSecret;
		}
		final String getAction() {
			return mCbAction;
		}
		final String[] getCategories() {
			return mCbCategories;
		}
		final boolean done() {
			return mRepeating ? false : mDidOne;
		}
		final boolean isEasy() {
			return ( Integer.MAX_VALUE == mPollInterval 
					&& Integer.MAX_VALUE == mPollToleranceLower
					&& Integer.MAX_VALUE == mPollToleranceUpper );
		}
		// this shouldn't be called if an app ends up being deemed as needing polling.
		final long getFutureTime(long now) {
			// Once the window is open, a repeating app projects one interval past now and a
			// one-shot app contributes nothing; before that, the app's own next poll time is the
			// candidate.
			long futureTime = Long.MAX_VALUE;
			if (!done() && !isEasy()) {
				long earlyPollTime = getEarliestTime();
				if (earlyPollTime <= now) {
					if (mRepeating)
						futureTime = now + mPollInterval;
				} else {
						futureTime = mNextPollTime;
				}
			}
			return futureTime;
		}
		boolean modify(String appSecret, 
				long pollStartTime, 
				int pollInterval,
				int pollToleranceLower,
				int pollToleranceUpper,
				boolean repeating) {
			// Resets the schedule the same way the constructor does, including the done flag, so a
			// finished one-shot app becomes active again. It always returns true, and the caller
			// recomputes the shortest interval.
			mPollStartTime = SystemClock.elapsedRealtime() + StrictMath.max(pollStartTime - System.currentTimeMillis(), 0l);
			mPollInterval = pollInterval;
			mPollToleranceLower = pollToleranceLower;
			mPollToleranceUpper = pollToleranceUpper;
			mRepeating = repeating;
			mDidOne = false;
			mNextPollTime = mPollStartTime;
			
			return true;
		}
		// do the magical code of if this app needs polling and when
		public boolean needsPolling(long now, long futureTime) {
			if (done())
				return false;
			// Easy apps are polled on every pass that reaches them. A repeating one still records
			// now + interval, but getNextPollTime hides it.
			if ( isEasy() ) {
				// no timing constraints, poll right away
				if (mRepeating)
					mNextPollTime = now + mPollInterval;
				else
					mDidOne = true;
				return true;
			} else {
				// Example: target 100000, tolerance ±31000, now 90000, futureTime 150000. That
				// gives nowDiff 10000 and futureDiff 50000, with earliest 69000 <= now, so the app
				// is polled now and a repeating app's next target becomes 90000 + interval.
				long nowDiff = StrictMath.abs(mNextPollTime - now);
				long futureDiff = StrictMath.abs(mNextPollTime - futureTime);
				
				long latestPoll = getLatestTime();
				long earliestPoll = getEarliestTime();
				
				// the window hasn't opened yet and it closes before the next wakeup anyway, so don't ping
				if (now < earliestPoll && latestPoll < futureTime)
					return false;
				// if we're closer to now and the earliest is behind us.  Then we ping
				if (nowDiff <= futureDiff && earliestPoll <= now) {
					if (mRepeating)
						mNextPollTime = now + mPollInterval;
					else
						mDidOne = true;
					return true;
				}
				// closer to the next wakeup, but the latest time would be missed by then
				if (futureDiff <= nowDiff && latestPoll < futureTime) { 
						if (mRepeating)
							mNextPollTime = now + mPollInterval;
						else
							mDidOne = true;
						return true;
				}
				// well it's beyond latest poll time
				if (now >= latestPoll) {
					if (mRepeating)
						mNextPollTime = now + mPollInterval;
					else
						mDidOne = true;
					return true;
				}
			}
			// Reached when the app can still be served at futureTime: either its window has not
			// opened and stays open past futureTime, or it is open and futureTime is closer to the
			// target without passing the latest time.
			return false;
		}
	};
	
	// stub implementation
	private final IPollingManagerService.Stub mBinder = new IPollingManagerService.Stub() {
		
		// Returns 0 on success, -1 for a name already registered, -2 for rejected timing values
		// and -3 for a null name, secret or action.
		public int registerApp(String appName, 
				String appSecret, 
				String cbAction, 
				String[] cbCategories,
				long pollStartTime,
				int pollInterval,
				int pollToleranceLower,
				int pollToleranceUpper,
				boolean repeating) {
			synchronized(mLock){
				Log.d(LOG_TAG, "registerApp(): " + appName);
				if (appSecret == null || appName == null || cbAction == null)
					return -3; // bad credentials
				// By operator precedence this rejects an interval <= 0, a negative tolerance other
				// than -1, or a negative start time. Integer.MAX_VALUE passes, which permits easy
				// apps.
				if (pollInterval <=0 || pollToleranceLower < 0 && pollToleranceLower != -1|| pollToleranceUpper<0 && pollToleranceUpper!=-1 || pollStartTime < 0)
					return -2; // bad parameters
				// Example: with a minimum of 60000, interval 50000 plus upper tolerance 5000 is
				// 55000 and gets rejected. An upper tolerance of -1 or Integer.MAX_VALUE skips
				// this check.
				if (pollInterval != Integer.MAX_VALUE && pollToleranceUpper != Integer.MAX_VALUE && pollToleranceUpper != -1 && pollInterval + pollToleranceUpper < mMinPollInterval) {
					Log.d(LOG_TAG, "registerApp(): " + appName + " poll interval "+pollInterval+" smaller than we can handle " + mMinPollInterval);
					return -2; // bad parameters
				}
				if (mRegisteredApps.containsKey(appName)) {
					Log.d(LOG_TAG, "registerApp(): " + appName + " already registered.");
					return -1; // already registered
				}
				// new app registering
				PMApp pmApp = new PMApp(appSecret, cbAction, cbCategories, pollStartTime, pollInterval, pollToleranceLower, pollToleranceUpper, repeating);
				if (null == pmApp)
					return -6; // out of memory
				
				mRegisteredApps.put(appName, pmApp);
				// Adding an app can only lower the shortest interval, so a single comparison
				// suffices here.
				if (pollInterval < mSmallestPollInterval) {
					mSmallestPollInterval = pollInterval;
					Log.d(LOG_TAG, "registerApp(): shortest interval is "+mSmallestPollInterval);
				} 
				
				// see if we have to reschedule 
				long newTimeout = calculateNextTimeout();
				// Only an earlier deadline rearms the alarm; a later one is picked up when the
				// current alarm fires and decideWhoNeedsPolling recomputes.
				if (newTimeout < mNextTimeout) {
					mNextTimeout = newTimeout;
					scheduleTask(mNextTimeout);
				}
				return 0;
			} 
		}

    
		// Same validation as registerApp but without a callback action; returns -4 for an unknown
		// name and -5 when the stored secret differs.
		public int modifyApp( String appName, 
				String appSecret, 
				long pollStartTime, 
				int pollInterval,
				int pollToleranceLower,
				int pollToleranceUpper,
				boolean repeating) {
			synchronized(mLock){
				Log.d(LOG_TAG, "modifyApp(): " + appName);
				if (appSecret == null || appName == null)
					return -3; // bad credentials
	    	
				if (pollInterval<=0 || pollToleranceLower <0 && pollToleranceLower != -1 || pollToleranceUpper<0 && pollToleranceUpper!=-1 || pollStartTime < 0)
					return -2; // bad parameters
			
				if (pollInterval != Integer.MAX_VALUE && pollToleranceUpper != Integer.MAX_VALUE && pollToleranceUpper != -1 && pollInterval + pollToleranceUpper < mMinPollInterval) {
					Log.d(LOG_TAG, "modifyApp(): " + appName + " poll interval "+pollInterval+" smaller than we can handle " + mMinPollInterval);
					return -2; // bad parameters
				}
	    
				if (!mRegisteredApps.containsKey(appName)) {
					Log.d(LOG_TAG, "modifyApp(): " + appName + " not registered.");
					return -4; // not registered
				}
	        
				PMApp pmApp = mRegisteredApps.get(appName);
				if (!pmApp.getAppSecret().equals(appSecret)) {
					Log.d(LOG_TAG, "modifyApp() - App Secret of " + appName + " does not equal the given value");
					return -5; // secret mismatch
				}
				pmApp.modify(appSecret,pollStartTime, pollInterval, pollToleranceLower, pollToleranceUpper, repeating);

				// we might have changed the shortest interval but ya' gotta recalculate it really fast
				calculateShortestInterval();
	        	            
				// see if we have to reschedule 
				long newTimeout = calculateNextTimeout();
				// Same rule as in registerApp: only an earlier deadline moves the armed alarm.
				if (newTimeout < mNextTimeout) {
					mNextTimeout = newTimeout;
					scheduleTask(mNextTimeout);
				}	        
				return 0;
			}
	    }

		// Returns -3 for null arguments, -4 for an unknown name and -5 for a secret mismatch. The
		// alarm stays armed; when it fires, decideWhoNeedsPolling works only with the remaining
		// apps.
		public int unregisterApp(String appName, String appSecret) {
			synchronized(mLock){
				Log.d(LOG_TAG, "unregisterApp(): " + appName);
				if (appSecret == null || appName == null)
					return -3; // bad credentials
				if (!mRegisteredApps.containsKey(appName)) {
					Log.d(LOG_TAG, "unregisterApp(): " + appName + " not registered.");
					return -4; // not registered
				}
				PMApp pmApp = mRegisteredApps.get(appName);
				if (!pmApp.getAppSecret().equals(appSecret))
					return -5; // secret mismatch
				mRegisteredApps.remove(appName);
				// recalculate our shortest interval (we aren't clever enough to do it piecemeal)
				calculateShortestInterval();
				return 0;
			} 
		}
	
		// The stub delegates to the outer methods, so clients and the background-data receiver
		// share one suspend flag.
		public void suspendNotifications() {
			_suspendNotifications();
		}

    	public void resumeNotifications() {
    		_resumeNotifications();
    	}
	};

	/**
	 * Only sets the flag. An alarm already armed still fires, and decideWhoNeedsPolling then
	 * returns without rearming.
	 */
	public void _suspendNotifications() {
		Log.d(LOG_TAG, "suspendNotifications()");
		synchronized(mLock){
			mSuspendNotifications = true;
		} 
	}

	public void _resumeNotifications() {
		Log.d(LOG_TAG, "resumeNotifications()");
		// Runs the poll decision while already holding mLock; Java monitors are reentrant, so the
		// nested lock inside decideWhoNeedsPolling does not block.
		synchronized(mLock){
			mSuspendNotifications = false;
			decideWhoNeedsPolling();
		} 
	}

}

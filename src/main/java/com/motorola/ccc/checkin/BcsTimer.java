/*
 * Drives periodic checkins by registering a repeating wake-up with the polling manager service.
 * onStart binds to that service, and once it connects startTimer works out how much of the
 * configured interval is left since the stored last-checkin time. If none is left, it posts a
 * checkin at once, then registers the wake-up. Each wake-up broadcast posts a checkin under a
 * fresh random request id and stores the current time, while CHECKIN_RESPONSE broadcasts carrying
 * that id are only logged. onConfigChange re-registers with the new interval while bound, and
 * onStop unregisters from the polling manager.
 */
package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;

import java.util.Random;

/**
 * Schedules periodic checkin requests through the polling manager service. It is registered for
 * both the polling wake-up broadcast and CHECKIN_RESPONSE from the constructor onward, and
 * destroy() unregisters it and unbinds from the polling manager.
 */
public class BcsTimer extends BroadcastReceiver {

    private static final String LOG_TAG = "global frequency";

    /**
     * This name and the secret below are passed unchanged to registerApp, modifyApp and
     * unregisterApp, so all three calls refer to the same polling manager registration.
     */
    private static final String APP_NAME_POLLING_MANAGER = "Checkin";
    private static final String APP_SECRET_POLLING_MANAGER = "Plzz give me a call back";
    /**
     * Action of the wake-up broadcast the polling manager is asked to send;
     * registerForPollingIntent filters on it and onReceive matches it.
     */
    private static final String INTENT_ACTION_POLLING_MANAGER = "com.motorola.blur.service.blur.checkin.pollingManagerIntent";

    /**
     * Config key holding the last checkin time as a decimal string of epoch milliseconds, written
     * by setLastCheckinTime and parsed by getLastCheckinTime.
     */
    private static final String CONFIG_LAST_CHECKIN_TIME = "com.motorola.blur.service.blur.checkin.last_checkin_time";

    private IBcsPlatform.Logger Log;

    private Context _context;
    private IBcsConfig _config;

    private Random _random;
    /**
     * Id of the most recently posted checkin, 0 until the first post; because getRequestId
     * defaults to 0, a response without the id extra also matches before then.
     */
    private int _requestId;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onConfigChange checks it so
     * it does not call setTimer while _pollingManager is null.
     */
    private boolean _isBound = false;

    private IPollingManagerService _pollingManager;

    /**
     * Binding is asynchronous, so the timer is started from here rather than from onStart.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "BcsTimer successfully bound to 3C Polling Manger Service...");
            _pollingManager = IPollingManagerService.Stub.asInterface(service);
            _isBound = true;
            // startTimer must come after _pollingManager is assigned, since setTimer calls through
            // it.
            startTimer();
        }

        public void onServiceDisconnected(ComponentName className) {
            // With the reference cleared, cancel skips the unregister call.
            _pollingManager = null;
            _isBound = false;
        }
    };

    /**
     * Both receivers are registered here, before any binding, so a wake-up broadcast delivered
     * before onStart still posts a checkin.
     */
    public BcsTimer(Context cxt, IBcsPlatform platform) {
        Log = platform.getLogger();
        _context = cxt;
        _config = platform.getConfig();

        _random = new Random();
        _requestId = 0;

        CheckinUtils.registerSource(_context, this);
        registerForPollingIntent();
        Log.d(LOG_TAG,  "BcsTimer - start");
    }

    /**
     * Converts minutes to milliseconds in long arithmetic, e.g. 360 becomes 21,600,000.
     */
    private static final long minToMillis(long min) {
        return 60 * min * 1000;
    }

    /**
     * Does not call cancel, so any polling manager registration is left in place.
     */
    public void destroy() {
        BSUtils.unregisterReceiver(_context, this);
        // releases the bind of onStart
        _context.unbindService(mConnection);
    }

    public synchronized void onStart() {
        Log.d(LOG_TAG,  "" +
            "BcsTimer.onStart() - binding to 3C Polling Manager Service");

        // BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
        // later through mConnection.
        _context.bindService(
            BSUtils.getPollingManagerServiceIntent(_context),
            mConnection,
            Context.BIND_AUTO_CREATE);
    }

    private void startTimer() {
        long left = timeLeft();
        Log.d(LOG_TAG,  "BcsTimer.startTimer() - left " + left);

        // A result of 0 means the interval has already elapsed. For example, with 360 minutes and
        // a last checkin 7 h ago, a checkin is posted now and the first wake-up is set 21,600,000
        // ms away.
        if (0 == left) {
            postCheckinRequest();
            left =  minToMillis(_config.interval());
        }

        // The period is always the full interval; only the first delay varies.
        setTimer(left, minToMillis(_config.interval()));
    }

    public synchronized void onStop() {
        cancel();
    }

    public synchronized void onConfigChange() {
        Log.d(LOG_TAG,  String.format("" +
            "BcsTimer.onConfigChange(%s)", _config.interval()));

        // The first delay and the period are both set to the full new interval, so the countdown
        // restarts from now rather than from the last checkin.
        long time = minToMillis(_config.interval());
        if (true == _isBound)
        {
            setTimer(time, time);
        }
    }

    public synchronized void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG,  "BcsTimer.onReceive " + intent.getAction());

        // Only the response whose id matches the last posted request is logged; responses to other
        // requests are ignored.
        if (intent.getAction().equals(CheckinActions.CHECKIN_RESPONSE)) {
            if (CheckinUtils.getRequestId(intent) == _requestId) {
                Log.i(LOG_TAG,  String.format("" +
                    "BcsTimer.onReceive checkin completed (%s:%s)",
                    CheckinUtils.getRequestId(intent),
                    CheckinUtils.getError(intent)));
            }

        } else if (intent.getAction().equals(INTENT_ACTION_POLLING_MANAGER)) {
            // Storing the time here lets a later startTimer measure the remaining interval from
            // this wake-up.
            postCheckinRequest();
            setLastCheckinTime(System.currentTimeMillis());
        }
    }

    private void cancel() {
        try {
            if (null != _pollingManager) {
                int err = _pollingManager.unregisterApp(
                    APP_NAME_POLLING_MANAGER,
                    APP_SECRET_POLLING_MANAGER);

                // Both 0 and -4 pass silently; any other return code is logged as an error.
                if ((0 != err) && (-4 != err)) {
                    Log.e(LOG_TAG,  "" +
                        "BcsTimer.cancel got an error trying to unregister with polling manager: " +
                        err);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,  "" +
                "BcsTimer.cancel got exception trying to unregister with polling manager", e);
        }

        // This is logged on every path, including after an error or exception.
        Log.d(LOG_TAG,  "BcsTimer.cancel was successful");
    }

    /**
     * Returns -1 when the key is missing or fails to parse; timeLeft treats -1 as no previous
     * checkin.
     */
    private long getLastCheckinTime() {
        long secs = -1;
        try {
            String val = _config.getConfigValue(CONFIG_LAST_CHECKIN_TIME);
            if (null != val) {
                secs = Long.parseLong(val);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,  "BcsTimer.getLastCheckinTime()", e);
        }

        return secs;
    }

    private void setLastCheckinTime(long time) {
        _config.setConfigValue(CONFIG_LAST_CHECKIN_TIME,
                Long.toString(time));
    }

    private void postCheckinRequest() {
        // nextInt spans the whole int range, including 0 and negative values.
        _requestId = _random.nextInt();
        Log.d(LOG_TAG,  "BcsTimer.postCheckinRequest(" + _requestId + ")");
        CheckinUtils.sendCheckin(_context, _requestId);
    }

    /**
     * Delay is the number of milliseconds until the first wake-up. The period is cast to int, so
     * only intervals up to 35,791 minutes (2,147,483,647 ms) keep their value. Returns true only
     * when registration or modification ends with 0.
     */
    private boolean setTimer(long delay, long time) {
        boolean ret = false;
        try {
            Log.i(LOG_TAG, String.format("BcsTimer.setTimer(%s, %s)", delay, time));

            int err = _pollingManager.registerApp(
                APP_NAME_POLLING_MANAGER,
                APP_SECRET_POLLING_MANAGER,
                INTENT_ACTION_POLLING_MANAGER,
                null,
                System.currentTimeMillis() + delay,
                (int) time,
                -1,
                -1,
                true);

            // A -1 from registerApp leads to modifyApp with the same first-wake time and period.
            if (-1 == err) {
                //already registered so we'll modify the time
                err = _pollingManager.modifyApp(APP_NAME_POLLING_MANAGER,
                    APP_SECRET_POLLING_MANAGER,
                    System.currentTimeMillis() + delay,
                    (int)time,
                    -1,
                    -1,
                    true);
            }

            if (0 != err) {
                Log.e(LOG_TAG,  "" +
                    "BcsTimer.setTimer: got an error trying to register with polling manager: " +
                    err);
            } else {
                // A successful registration also stores now as the last checkin time, so timeLeft
                // measures from this point afterwards.
                setLastCheckinTime(System.currentTimeMillis());
                ret = true;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG,  "BcsTimer.setTimer failed - you're sol,  bloody hobbits", e);
        }

        return ret;
    }

    /**
     * Returns a full interval when no time is stored. Otherwise it returns the ms left of the
     * interval since then, or 0 once the elapsed time exceeds the interval. Example with 360 min:
     * stored 2 h ago gives 14,400,000; 7 h ago gives 0. abs() makes a stored time in the future
     * count like a past one.
     */
    private long timeLeft() {
      long last = getLastCheckinTime();
      long now = System.currentTimeMillis();

      long time = 0;
      if (-1 == last) {
          Log.d(LOG_TAG, "BcsTimer.timeLeft - last time not present");
          time = minToMillis(_config.interval());
      } else {
          time = Math.abs(now - last);
          Log.d(LOG_TAG,  String.format("" +
                "BcsTimer.timeLeft abs(%s - %s) = %s vs %s ",
                now, last, time, minToMillis(_config.interval())));

          // An elapsed time exactly equal to the interval falls into the else branch and still
          // yields 0, e.g. 21,600,000 - 21,600,000.
          if (time > minToMillis(_config.interval())) {
              time = 0;
          } else {
              time = minToMillis(_config.interval()) - time;
          }
      }

      return time;
    }

    private void registerForPollingIntent() {
        // This is the second registration of this receiver; the constructor's registerSource
        // already covers CHECKIN_RESPONSE.
        IntentFilter filter = new IntentFilter(INTENT_ACTION_POLLING_MANAGER);
        BSUtils.registerReceiver(_context, this, filter);
    }
}

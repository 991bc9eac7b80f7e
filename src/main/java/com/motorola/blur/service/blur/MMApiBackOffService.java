/*
 * Tracks, for each app name, a growing delay after failed web-service attempts, and when the delay
 * ends it broadcasts a try-now intent carrying that app name. Callers report each outcome through
 * connectStatus. A failure with no pending timer schedules a SchedulerCallback on the shared
 * executor at the app's next delay step. A success returns the app to its first step and cancels
 * any pending timer. All per-app state lives in mBackOffApps, guarded by the instance lock, and
 * each BackOffApp also locks its own fields.
 */
package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MMApiBackOffService implements IConnectStatus {
	private final static String LOG_TAG = "MMApiBackOffService";
	
    private ScheduledFuture<?> mTask;

    final static int THREAD_POOL_MIN_THREAD_COUNT = 2;

    public static final String MMAPI_TRY_NOW_ACTION = "com.motorola.blur.service.mmapi.trynow";
	private static MMApiBackOffService _instance = null;

	private Context mCtxt = null;
    /**
     * Entries are created the first time connectStatus or setBackOffValue names an app, and are
     * never removed; the cancel methods only stop timers.
     */
    private Map<String, BackOffApp> mBackOffApps = new HashMap<String, BackOffApp>();
    private IPlatform.Logger mLog;
    private MyScheduledExecutorService mScheduler;
	/**
	 * Delay steps in milliseconds from the configuration, shared by every BackOffApp until
	 * setBackOffValue gives it its own array.
	 */
	int[] mDefaultBackOffValues;

	private MMApiBackOffService(IPlatform env) {   
		mDefaultBackOffValues = env.getConfiguration().getBackOffTimeValues(); 
		mLog = env.getLogger();
		mCtxt = env.getContext();
		// A missing or too small pool size is raised to two threads, so a configured 1 gives 2 and
		// a configured 4 stays 4.
		Integer numThreads = env.getConfiguration().getThreadPoolSize();
		if (numThreads != null) {
		    numThreads = numThreads >=  THREAD_POOL_MIN_THREAD_COUNT ? numThreads : THREAD_POOL_MIN_THREAD_COUNT;
		} else {
		    numThreads =  THREAD_POOL_MIN_THREAD_COUNT;
		}
		mScheduler = new MyScheduledExecutorService(numThreads);
	}
	
    /**
     * Only the first call's env is used to build the instance; later callers get the same object
     * whatever env they pass.
     */
    final static public MMApiBackOffService getInstance(IPlatform env) {
    	if (_instance == null) { 
    		synchronized (MMApiBackOffService.class) {
    			if (_instance == null) {
    				_instance = new MMApiBackOffService(env);
    			}
    		}
    	}
    	return _instance;
    }
    
    public synchronized void connectStatus(String appName, boolean success) {    	
    	int backOff = 0;
    	BackOffApp app = mBackOffApps.get(appName);

    	if (app == null) {
    		app = new BackOffApp();
    		mBackOffApps.put(appName, app);
    	} 

    	if(success) {
    		app.reset();
    	}
    	else {
    		int[] appBackOffValues = app.getBackOff();
    		// A new timer starts only when none exists, the last one has finished, or its delay
    		// has run out. A failure reported while a timer is still pending leaves that timer
    		// alone.
    		if(app.getTask() == null  ||
		   app.getTask().isDone() ||
		   app.getTask().getDelay(TimeUnit.MILLISECONDS) <= 0) {
    			int index = app.getIndex();
    			// The index advances until the last entry and then stays there, so with steps
    			// {1000, 5000, 30000} successive failures wait 1000, 5000, 30000, 30000 ms. The
    			// array must hold at least one entry.
    			if(index < appBackOffValues.length - 1) {
    				app.setIndex(index + 1);
    			}
    			backOff = appBackOffValues[index];
    			mLog.i(LOG_TAG, "connectStatus(): app: "+appName +" backing off: "+backOff+" ms until next web service attempt");
    			// If scheduling fails, the stored task is null, so the next failure schedules
    			// again at the following step.
    			app.setTask(_scheduleBackOffTask(appName, backOff));
    		}
    		else {
			// The index already points one past the step in use, so one less names the interval
			// currently running.
			int index = app.getIndex() > 0 ?app.getIndex() - 1 : 0;
			mLog.i(LOG_TAG, "connectStatus(): app: "+appName +" already backing off for interval: "+appBackOffValues[index] );
		}
    	}
    }

    public synchronized void cancelAllBackoffs() {
        for (Map.Entry<String, BackOffApp> app: mBackOffApps.entrySet()) {
        	app.getValue().cancel();
        }
    }
    
    public synchronized void cancelBackOff(String appName) {
    	BackOffApp app = mBackOffApps.get(appName);
    	if (app != null) {
    		app.cancel();
    	}
    }
    
    public synchronized void setBackOffValue(String appName, int[] backOff) {
    	if (appName != null) {
    		BackOffApp app = mBackOffApps.get(appName);
        	if (app == null) {
        		app = new BackOffApp();
        		mBackOffApps.put(appName, app);
        	} 
        	app.setBackOff(backOff);
    	}
    }
    
    /**
     * True only while a scheduled timer still has time left; a timer that has fired, or a schedule
     * that failed, reads as not backing off.
     */
    public synchronized boolean isAppBackingOff(String appName) {
    	boolean isAppBackingOff = false;
    	if (appName != null) {
	    	BackOffApp app = mBackOffApps.get(appName);
	    	isAppBackingOff = (app != null && app.getTask() != null && app.getTask().getDelay(TimeUnit.MILLISECONDS) > 0);
    	}
    	return isAppBackingOff;
    }

    final private class SchedulerCallback implements Runnable {
        private final String mAppName;
        
        SchedulerCallback(String appName) {
            mAppName = appName;
        }
        
        /**
         * Runs on an executor thread and leaves the app's task in place. Its delay is then zero or
         * less, so the next failure schedules the following step.
         */
        public void run() {
            mLog.i(LOG_TAG, mAppName+" backOff fired!");
            Intent i = new Intent(MMAPI_TRY_NOW_ACTION);
            i.putExtra("com.motorola.blur.service.blur.iconnectstatus.appname", mAppName);
            BSUtils.sendIntent(mCtxt, i);
        }
    }

    final private class MyScheduledExecutorService extends ScheduledThreadPoolExecutor {
        public MyScheduledExecutorService(int numThreads) {
            // Threads come from BlurThreadFactory at Thread.MAX_PRIORITY.
            super(numThreads, new BlurThreadFactory("MMApiBackOffService-MyScheduledExecutorPool", Thread.MAX_PRIORITY));
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }
    }
    
    private ScheduledFuture<?> _scheduleBackOffTask(String appName,int delayMillis) {
        ScheduledFuture<?> retVal = null; 
        // Negative delays are clamped to zero, which runs the callback as soon as a thread is
        // free.
        if(delayMillis < 0) 
            delayMillis = 0;

        try {  
            retVal = mScheduler.schedule(new SchedulerCallback(appName),
                            delayMillis, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // Exceptions from the executor, such as a rejected task, are logged and handed back to
            // the caller as a null future.
            mLog.e(LOG_TAG, "scheduleTask"+delayMillis +" ex: " +ex);
        }
        return retVal;
    }
    
    private class BackOffApp {
    	private int mIndex = 0;
    	private int[] mBackOffValues = mDefaultBackOffValues;
    	private ScheduledFuture<?> mTask;
    	public synchronized void setIndex(int index) {
    		mIndex = index;
    	}
    	public synchronized int getIndex() {
    		return mIndex;
    	}
    	public synchronized void setTask(ScheduledFuture<?> task) {
    		mTask = task;
    	}
    	
    	public synchronized   ScheduledFuture<?> getTask() {
    		return mTask;
    	}
    	/**
    	 * Besides restoring the first step and cancelling the timer, this drops any array set by
    	 * setBackOffValue in favour of the defaults.
    	 */
    	public synchronized void reset() {
    		mIndex = 0;
    		mBackOffValues = mDefaultBackOffValues;
    		cancel();
    	}
    	public synchronized void cancel() {
    		if(mTask != null) {
    			// cancel(false) lets a callback that is already running finish its broadcast.
    			// Clearing mTask makes the next failure schedule a fresh timer.
    			mTask.cancel(false);
    			mTask = null;
    		}
    	}
    	
    	public synchronized void setBackOff(int[] backOff) {
    		mBackOffValues = backOff;
    	}
    	
    	public synchronized int[] getBackOff() {
    		return mBackOffValues; 
    	}
    }
}

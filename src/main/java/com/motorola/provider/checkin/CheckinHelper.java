/*
 * Sends check-in events to CCECheckin.logEvent, either directly on the caller's thread or through
 * a background looper thread. A lazily created, process-wide instance starts that thread when it
 * is constructed, and each logEvent call checks the synchronize flag to choose the path. In
 * asynchronous mode, the resolver, tag and message are packed into an array and posted to a
 * Handler that the looper thread creates. Callers block until that Handler exists, coordinated by
 * a read-write lock and an atomic flag that also serves as the wait monitor.
 */
package com.motorola.provider.checkin;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CheckinHelper {

    private static CheckinHelper sInstance = null;
    private boolean mSynchronize = false;
    private CheckinLooper mCheckinLooper; 

    private CheckinHelper(boolean synchronize) {
        mSynchronize = synchronize;
        mCheckinLooper = new CheckinLooper();
        mCheckinLooper.start();
    }

    public synchronized static CheckinHelper singleton() {
        // The instance starts in synchronous mode, so events go straight to CCECheckin until
        // setSynchronize(false) is called, though the looper thread is started either way.
        if (sInstance == null) sInstance = new CheckinHelper(true);
        return sInstance;
    }
    
    public void setSynchronize(boolean synchronize) {
        mSynchronize = synchronize;
    }
    
    void logEvent(ContentResolver resolver, String tag, String msg) {
    	if (mSynchronize) {
        	CCECheckin.logEvent(resolver, tag, msg, CCECheckin.PROCESS_TAGS);
        } else {
            mCheckinLooper.logEvent(resolver, tag, msg);
        }
    }
    
	private static class CheckinLooper extends Thread {

	    ReadWriteLock  mLock;
	    private AtomicBoolean mInitialized;

	    public CheckinLooper() {
	    	mLock =  new ReentrantReadWriteLock();
	    	mInitialized  = new AtomicBoolean(false);
	    }
	    private Handler mHandler;

	    private static final int LOG_IF_POSSIBLE_WITH_RESOLVER = 3;

	    @Override
	    public void run() {
	    	// The write lock is held while the Handler is built, so readers in handleMessage and
	    	// waitTillInitiallized block until mHandler is assigned.
	    	mLock.writeLock().lock();
	    	try {
		        Looper.prepare();
		        // A Handler built without a Looper binds to the current thread's looper, the one
		        // Looper.prepare just created, so messages are handled on this thread.
		        mHandler = new Handler() {
		                @Override
		                public void handleMessage(Message msg) {
		                	mLock.readLock().lock();
		                	try {
			                    int what = msg.what;
			                    int arg1 = msg.arg1;
			                    final ContentResolver resolver;
			                    final String tag;
			                    final String mesg;
			                    
			                    switch (what) {
			                    case LOG_IF_POSSIBLE_WITH_RESOLVER:
			                        Object[] contextAndtagAndMessage = (Object[]) msg.obj;
		                            // A message whose array is missing or has any null entry is
		                            // dropped without logging.
		                            if (contextAndtagAndMessage != null &&
		                                contextAndtagAndMessage[0] != null &&
		                                contextAndtagAndMessage[1] != null &&
		                                contextAndtagAndMessage[2] != null) {
		                                resolver = (ContentResolver) contextAndtagAndMessage[0];
		                                tag = (String) contextAndtagAndMessage[1];
		                                mesg = (String) contextAndtagAndMessage[2];
		                                CCECheckin.logEvent(resolver, tag, mesg, CCECheckin.PROCESS_TAGS );
		                            }
		                        break;
			                    }
		                	} finally {
			                	 mLock.readLock().unlock();
		                    }
		                }

		        };
	    	} finally {
	    		mLock.writeLock().unlock();
	    	}
	        // Setting the flag and notifying under the same monitor the waiter checks means a
	        // waiter cannot miss the wake-up.
	        synchronized (mInitialized) {
	        	mInitialized.set(true);
	        	mInitialized.notifyAll();
	        }
	        // loop() blocks and processes queued messages for the rest of the thread's life.
	        Looper.loop();
	    }

        private void waitTillInitiallized() {
        	for (;;){
     	       mLock.readLock().lock();
     	       try {
     	    	  if (mInitialized.get()) break;
     	       } finally {
     	           mLock.readLock().unlock();
     	       }
        	   try {
        		   // re-check under the monitor so the notify from run() cannot be missed
        		   synchronized (mInitialized) {
        			   if (!mInitialized.get()) {
        				   // wait can return without a notify, so the outer loop re-checks the
        				   // flag.
        				   mInitialized.wait();
        			   }
        		   }
				} catch (InterruptedException e) {
					// An interrupt stops the wait only if initialization has already finished;
					// otherwise the loop waits again.
					if (mInitialized.get()) break;
				}
        	}
        }
        
	    public void logEvent(ContentResolver resolver, String tag, String msg) {
	        Object[] contextAndtagAndMessage = new Object[3];
	        contextAndtagAndMessage[0] = resolver;
	        contextAndtagAndMessage[1] = tag;
	        contextAndtagAndMessage[2] = msg;
	        // Once the flag is true, callers skip the locking and waiting entirely.
	        if (!mInitialized.get()) {
	        	waitTillInitiallized();
	       }
	        // The two int arguments are unused by the handler, and the array travels as obj;
	        // messages are queued in order and logged later on the looper thread.
	        Message mesg = mHandler.obtainMessage(LOG_IF_POSSIBLE_WITH_RESOLVER,0,0,contextAndtagAndMessage);
	        mHandler.sendMessage(mesg);
	    }
	}
}

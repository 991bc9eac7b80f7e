package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.Callable;

/**
 * Sends a broadcast, then blocks the calling thread until the first intent matching the response
 * filter arrives, and returns it.
 */
public class WaitForResponseIntentTask implements Callable<Intent> {

    private final Context ctx;
    private final Intent requestIntent;
    private final String permission;
    private final IntentFilter responseFilter;

    public WaitForResponseIntentTask(Context ctx, Intent intent, String permission, IntentFilter filter) {
        this.ctx = ctx;
        requestIntent = intent;
        this.permission = permission;
        responseFilter = filter;
    }

    public Intent call() throws Exception {
        final Object waitObject = new Object();
        InteralResponseIntentReceiver otdcResponseIntentReceiver =
                new InteralResponseIntentReceiver(waitObject);
        // The receiver is registered and the request sent while holding the lock. onReceive cannot
        // notify until wait() releases the lock, so an immediate reply is not lost.
        synchronized (waitObject) {
            try {
                // A null scheduler delivers onReceive on the main thread. If call() ran on the
                // main thread it would block forever.
                ctx.registerReceiver(otdcResponseIntentReceiver, responseFilter, permission, null);
                ctx.sendBroadcast(requestIntent, permission);
                // There is no timeout, so this waits until a response arrives or the thread is
                // interrupted.
                while (otdcResponseIntentReceiver.getResponseIntent() == null) {
                    waitObject.wait();
                }
            } catch (InterruptedException ie) {
                ctx.unregisterReceiver(otdcResponseIntentReceiver);
                throw new Exception(ie.getMessage());
            }
        }
        ctx.unregisterReceiver(otdcResponseIntentReceiver);
        return otdcResponseIntentReceiver.getResponseIntent();
    }

    private class InteralResponseIntentReceiver extends BroadcastReceiver {

        Object waitObject;
        private Intent responseIntent;

        InteralResponseIntentReceiver(Object waitObject) {
            this.waitObject = waitObject;
            this.responseIntent = null;
        }

        public void onReceive(Context context, Intent intent) {
            this.responseIntent = intent;
            synchronized (waitObject) {
                waitObject.notify();
            }
        }

        public Intent getResponseIntent() {
            return responseIntent;
        }
    }

}

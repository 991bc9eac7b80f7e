/*
 * Turns a broadcast request and its reply into one blocking call. call registers a receiver for
 * the reply filter, sends the request under the same permission, and waits on a shared lock. It
 * returns once the inner receiver stores the first matching intent and notifies.
 */
package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.Callable;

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
        InternalResponseIntentReceiver responseReceiver =
                new InternalResponseIntentReceiver(waitObject);
        // The receiver is registered and the request sent while holding the lock, so a reply
        // cannot notify before the wait starts. onReceive blocks on the lock until wait releases
        // it. With a null scheduler, replies arrive on the main thread, so call must run on
        // another thread.
        synchronized (waitObject) {
            try {
                ctx.registerReceiver(responseReceiver, responseFilter, permission, null);
                ctx.sendBroadcast(requestIntent, permission);
                // The loop keeps waiting through wakeups that happen before a reply is stored.
                while (responseReceiver.getResponseIntent() == null) {
                    waitObject.wait();
                }
            } catch (InterruptedException ie) {
                ctx.unregisterReceiver(responseReceiver);
                throw new Exception(ie.getMessage());
            }
        }
        ctx.unregisterReceiver(responseReceiver);
        return responseReceiver.getResponseIntent();
    }

    private class InternalResponseIntentReceiver extends BroadcastReceiver {

        Object waitObject;
        private Intent responseIntent;

        InternalResponseIntentReceiver(Object waitObject) {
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

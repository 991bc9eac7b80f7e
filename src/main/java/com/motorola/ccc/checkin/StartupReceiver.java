/*
 * Starts background services when a broadcast arrives. The Blur service starts on every intent
 * received, and the checkin service starts as well only when the action is the CCE launch-checkin
 * action.
 */
package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;

/**
 * Startup the service.
 */
public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The debug line is written only when debug logging is enabled for this tag.
        if (Log.isLoggable("global frequency", Log.DEBUG)) {
            Log.d("global frequency", "CheckinService StartupReceiver...");
        }

        // start the Blur service
        context.startService(new Intent(context, BlurServiceMother.class));

        /*
         * Start the checkin service on the CCE_LAUNCH_CHECKIN intent
         */
        if ("com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN".equals(intent.getAction())) {
            context.startService(new Intent(context, CheckinService.class));
        }
    }
}

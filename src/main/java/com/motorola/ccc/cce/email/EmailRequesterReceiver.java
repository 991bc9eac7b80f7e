/*
 * Forwards every broadcast it receives, with its action and extras unchanged, to
 * EmailRequesterService by pointing the same intent at that service and starting it.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmailRequesterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, EmailRequesterService.class);
        context.startService(intent);
    }
}

/*
 * Shows one screen with BlurServiceMother's vital stats, starting that service on creation. It
 * refreshes the text whenever a services-started or config-updated broadcast arrives. The receiver
 * is registered in onCreate and removed in onDestroy, so refreshes happen only while the activity
 * exists.
 */
package com.motorola.blur.service.blur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.motorola.ccc.cce.R;

/**
 * The app, for testing purpose only.
 */
public class TestActivity extends Activity {
    static final String LOG_TAG = "BlrTstActvty";
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        Log.i(LOG_TAG, "onCreate() called");
        
        // The start request goes out before the layout exists; setText below shows whatever stats
        // are available at that moment.
        Intent i = new Intent(this, BlurServiceMother.class);
        startService(i);
        super.onCreate(icicle);
        
        setContentView(R.layout.main);
        setText();
        final String BLUR_SERVICES_STARTED_ACTION ="com.motorola.blur.service.blur.Actions.SERVICES_STARTED"; 
        IntentFilter intentFilter = new IntentFilter(BLUR_SERVICES_STARTED_ACTION);
        intentFilter.addAction("com.motorola.blur.service.mother.config.updated");
        BSUtils.registerReceiver(this, mMyReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver.
    **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BSUtils.unregisterReceiver(this, mMyReceiver);
    }

    private class MyIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same refresh; only services-started also logs.
            if (intent.getAction().equals("com.motorola.blur.service.mother.config.updated")) {
                setText();
            }
            else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.SERVICES_STARTED")) {
                Log.i(LOG_TAG, "Services Started...");
                setText();
            }
        }
    }
    
    private void setText() {
        try {
            TextView result = (TextView) findViewById(R.id.result);
            // The build line always shows NOT AVAILABLE; only the stats part changes between
            // refreshes.
            String OTAversion = "NOT AVAILABLE";
           
            String buildVer = OTAversion;
            
            result.setText("Build Date: " + buildVer + "\n" + BlurServiceMother.getVitalStats());
       } catch (Exception ex) {
           // Any failure, such as a missing view, is logged and leaves the text as it was.
           Log.w(LOG_TAG, ex);
       }
    }

}

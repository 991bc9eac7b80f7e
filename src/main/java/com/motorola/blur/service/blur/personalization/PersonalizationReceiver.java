/*
 * Forwards broadcasts to PersonalizationService as an explicit start. A device-provisioning
 * response becomes the service's initiate action only when its error extra is "ERROR_OK", and is
 * dropped otherwise. Any other action is passed through unchanged.
 */
package com.motorola.blur.service.blur.personalization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PersonalizationReceiver extends BroadcastReceiver {

    private static final String TAG = PersonalizationService.TAG;

    private static final String PROVISIONING_ERROR_OK = "ERROR_OK";
    private static final String PROVISIONING_KEY_ERROR =
            "com.motorola.blur.service.blur.deviceprovisioning.error";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")) {
            final String status = intent.getStringExtra(PROVISIONING_KEY_ERROR);
            // A missing extra is null and fails this test, because the constant is the receiver of
            // equals.
            if (!PROVISIONING_ERROR_OK.equals(status)) {
                return;
            }

            Log.d(TAG, "provisioning status: " + status);
            // The intent is replaced, so none of the provisioning extras reach the service.
            intent = new Intent(PersonalizationService.ACTION_P13N_INITIATE);
        }

        intent.setClass(context, PersonalizationService.class);
        context.startService(intent);
    }
}

/*
 * Decides, for each broadcast it receives, whether to start BlurServiceMother, and along the way
 * records the device type once in the blur_services_config preferences. Package-replaced events
 * count only for packages whose name contains com.motorola.ccc. While the service already runs,
 * every action except boot-completed is ignored. Before starting, it probes installed packages for
 * the device type, and an OLDMOTO result stops the start. When no start happens, an
 * accessory-provisioning request is handled directly by AccProvisionWS.
 */
package com.motorola.blur.service.blur;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.deviceprovisioning.AccProvisionWS;

import java.util.List;

/**
 * Broadcast receiver that starts the Blur Services.
 */
public class StartupReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "BlrStrtRcvr";
    
    private static final String PREFS_NAME = "blur_services_config";
    private static final String ACC_WS_RESPONSE = "com.motorola.ccc.AccProvisionResponse";
    private static final String ACC_WS_REQUEST  = "com.motorola.ccc.AccProvisionRequest";
    
	@Override
	public void onReceive(final Context ctx, final Intent intent) {  
	    boolean startService = true;
	    
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
		    // Must determine which package was updated
    	    Uri data = intent.getData(); 
    	    // A replaced-package intent without data gives no package name, so nothing is started.
    	    if (data == null) {
    	        startService = false;
    	    } else {
    	        String val = data.getSchemeSpecificPart();
    	        if (null == val || !val.contains("com.motorola.ccc")) {
    	            startService = false; // not a CCE package
    	        }
    	     }
		}
		// Boot-completed always proceeds, without consulting the running-service list.
		if ( (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) && isServiceRunning(ctx)) {
			startService = false;
		}
		if (startService) {

		        Log.d(LOG_TAG, "starting Blur Services");
		        CCEUtils.setAppContext(ctx.getApplicationContext());
		        boolean check = false;
		        // Detection runs only when the configured DEVICE_TYPE default is empty; a
		        // non-empty default skips it and leaves check false.
		        if(Configuration.DEVICE_TYPE.defaultValue().isEmpty()) {
		            
		            Log.d(LOG_TAG, "entered into device type");
		            SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		            SharedPreferences.Editor edit = mPrefs.edit();
		            
		            // try detecting if current device is moto or non-moto
		            try {
		              // The presence of this package alone marks the device MOTO; the returned
		              // info is not used.
		              PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.motorola.ccc.mainplm", 0);
		              edit.putString(Configuration.DEVICE_TYPE.dbName(),Configuration.MMApiDeviceType.MOTO.toString());
		            } catch (PackageManager.NameNotFoundException e) {
		              // MOTO central apk not found so we make sure we are on old Moto
		                try {
		                    PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.motorola.ccc.cce",PackageManager.GET_SERVICES);
		                    ServiceInfo[] si = pi.services;
		                    Log.d(LOG_TAG, " Size of the ServiceInfo " +si.length);
		                    // Each service that is not BlurServiceMother writes NONMOTO, and a
		                    // later match overwrites that with OLDMOTO before apply(), so the last
		                    // write wins. For example, services [A, BlurServiceMother] give
		                    // OLDMOTO.
		                    for(ServiceInfo serviceInfo: si) {
		                    	Log.d(LOG_TAG, " Name of each service "+ serviceInfo.name);
		                    	if(serviceInfo.name.equals("com.motorola.blur.service.blur.BlurServiceMother")) {
		                    		edit.putString(Configuration.DEVICE_TYPE.dbName(),Configuration.MMApiDeviceType.OLDMOTO.toString());
		                    		check = true;
		                    		break;
		                    	}else {
		                    		Log.i(LOG_TAG, " Central apk not found ");
		                    		edit.putString(Configuration.DEVICE_TYPE.dbName(),Configuration.MMApiDeviceType.NONMOTO.toString());
		                    	}
		                    }
		                } catch (PackageManager.NameNotFoundException ex){
		                    // MOTO central apk not found so we make sure we are NON Moto
		                    Log.i(LOG_TAG, " Central apk not found ");
		                    edit.putString(Configuration.DEVICE_TYPE.dbName(),Configuration.MMApiDeviceType.NONMOTO.toString());
		                }
		            }
		            // apply() writes to disk in the background, while readers in this process see
		            // the new value right away.
		            edit.apply();
		            Log.d(LOG_TAG, "applied device type");
		            
		       }
		       // check is true only for OLDMOTO, and in that case this receiver starts nothing.
		       if(!check){
		        // the Intent builder makes sure the intent is targeted to BlurServiceMother
		        Log.d(LOG_TAG, "starting Blur Services");
		        Intent start = new Intent(ctx, BlurServiceMother.class);
		        // an accessory request that starts the service goes with it, to be handled once it runs
		        if (ACC_WS_REQUEST.equals(intent.getAction()))
		            start.setAction(ACC_WS_REQUEST).putExtras(intent);
		        ComponentName name = ctx.startService(start);
		        // startService returns null when the service could not be found; the failure is
		        // only logged.
		        if (name != null) {
		            Log.i(LOG_TAG,"Blur Services started: " +name.toShortString());
		        } else {
		            Log.w(LOG_TAG,"Blur Services start failed.");
		        }
		    }
		} else {
			if (ACC_WS_REQUEST.equals(intent.getAction())) {
				// The "serial" extra is passed as the accessory id and is null if the sender left
				// it out.
				String uniqueId = intent.getStringExtra("serial");
				AccProvisionWS instance = AccProvisionWS.getInstance();
				instance.provisionAccessory(ctx.getApplicationContext(), uniqueId);
			}
		}
	}
    
    /**
     * Scans every running service, since the limit is Integer.MAX_VALUE, and returns true on the
     * first whose class name equals BlurServiceMother's. An empty or null list gives false.
     */
    public static boolean isServiceRunning(Context ctx) {
        boolean isRunning = false;
        
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if(services != null && services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                
                ActivityManager.RunningServiceInfo serviceInfo = services.get(i);
                String name = serviceInfo.service.getClassName(); 
                if (name.equals(BlurServiceMother.class.getName())) {
                    return true;

                }
            }
        }
        
        return isRunning;
    }
}

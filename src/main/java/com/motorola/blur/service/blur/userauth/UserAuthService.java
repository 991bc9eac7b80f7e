/*
 * Listens for the sign-on app's three request broadcasts and hands each one to a singleton worker:
 * LoginUser, UnlinkUser or UserDevice. The intent's string extras are passed straight through to
 * that worker. init() registers the receiver on the parent and starts a new MamaService.
 * shutdown() unregisters the receiver and shuts that MamaService down, so shutdown only makes
 * sense after init.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.mama.MamaService;

/**
 * The service-side home of the sign-on work: BlurServiceMother starts it when sign-on is enabled
 * and shuts it down with the service. It hands the sign-on app's requests to LoginUser, UnlinkUser
 * and UserDevice, and starts and stops MamaService, the account requests.
 */
public class UserAuthService {
    private static final String LOG_TAG = "UserAuthService";

    /** Login with a Google token (extras login, accessToken); answered by LOGIN_RESPONSE. */
    public static final String ACTION_LOGIN_REQUEST = "com.motorola.ccc.sso.LOGIN_REQUEST";
    /** Unlinks this device from the user (extra login); answered by LOGOUT_RESPONSE. */
    public static final String ACTION_LOGOUT_REQUEST = "com.motorola.ccc.sso.LOGOUT_REQUEST";
    /** Registers this device for the user (extras uid, accessToken); the result goes to the settings. */
    public static final String ACTION_USER_DEVICE_REQUEST = "com.motorola.ccc.sso.USER_DEVICE_REQUEST";

    /**
     * The context the receiver is registered on and the MamaService is built with.
     */
    private final BlurServiceMother mParent;
    /**
     * Set by init and cleared by shutdown, so it is null while the service is stopped.
     */
    private MamaService mMamaService;

    /**
     * Runs for each matching broadcast; an action outside the three is ignored, and a missing
     * extra reaches the worker as null.
     */
    private final BroadcastReceiver mRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "onReceive(): " + action);
            if (ACTION_LOGIN_REQUEST.equals(action)) {
                LoginUser.getInstance().login(intent.getStringExtra("login"), intent.getStringExtra("accessToken"));
            } else if (ACTION_LOGOUT_REQUEST.equals(action)) {
                UnlinkUser.getInstance().unlink(intent.getStringExtra("login"));
            } else if (ACTION_USER_DEVICE_REQUEST.equals(action)) {
                UserDevice.getInstance().createDevice(intent.getStringExtra("uid"), intent.getStringExtra("accessToken"));
            }
        }
    };

    public UserAuthService(BlurServiceMother parent) {
        mParent = parent;
    }

    public void init() {
        Log.d(LOG_TAG, "init()");
        // The filter holds exactly the actions the receiver tests for; an action added to
        // onReceive but not here is never delivered.
        IntentFilter filter = new IntentFilter(ACTION_LOGIN_REQUEST);
        filter.addAction(ACTION_LOGOUT_REQUEST);
        filter.addAction(ACTION_USER_DEVICE_REQUEST);
        BSUtils.registerReceiver(mParent, mRecv, filter);
        mMamaService = new MamaService(mParent);
        mMamaService.init();
    }

    public void shutdown() {
        Log.d(LOG_TAG, "shutdown()");
        BSUtils.unregisterReceiver(mParent, mRecv);
        // The null check and reset let a repeated shutdown leave the MamaService alone instead of
        // shutting it down twice.
        if (mMamaService != null) {
            mMamaService.shutdown();
            mMamaService = null;
        }
    }
}

package com.motorola.blur.service.blur.userauth;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.mama.MamaService;

/**
 * The service-side home of the sign-on work: BlurServiceMother starts it when sign-on is enabled
 * and shuts it down with the service. It starts and stops MamaService, the account requests.
 */
public class UserAuthService {
    private static final String LOG_TAG = "UserAuthService";

    private final BlurServiceMother mParent;
    private MamaService mMamaService;

    public UserAuthService(BlurServiceMother parent) {
        mParent = parent;
    }

    public void init() {
        Log.d(LOG_TAG, "init()");
        mMamaService = new MamaService(mParent);
        mMamaService.init();
    }

    public void shutdown() {
        Log.d(LOG_TAG, "shutdown()");
        if (mMamaService != null) {
            mMamaService.shutdown();
            mMamaService = null;
        }
    }
}

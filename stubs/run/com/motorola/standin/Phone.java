/*
 * Stand-in for the phone that hosts the app under Robolectric: it does the host's part only.
 * Robolectric records startService and bindService but runs neither, so this creates the services
 * the app starts (and destroys those that stop themselves), hands binders to the app's binds, keeps
 * the device clock moving with real time so that loopers, alarms and the app's threads run, gives
 * the phone's build version (ro.build.version.full), as a phone's build sets it, and points the app
 * at the stand-in cloud through cloud_override.prop, as a tester's phone would be.
 */
package com.motorola.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.ccc.checkin.CheckinService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    public static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
    private static final String APP_PACKAGE_ROOT = "com/motorola";

    public final Application app;
    public final StandInCloud cloud;
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final Map<String, Integer> mLastStartIds = new LinkedHashMap<>();
    private long mLastStep = System.currentTimeMillis();

    /**
     * A freshly booted phone of a released build: the app's state of an earlier run in this
     * process is gone, and cloud_override.prop on the SD card names the stand-in cloud.
     */
    public Phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = StandInCloud.get();
        forgetAppSingletons();
        ShadowSystemProperties.override("ro.build.version.full", "Blur_Version.1.0.8.MB200.T-Mobile.en.US");
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "cloud_override.prop"))) {
            w.write("blur.service.mmapi.url=" + StandInCloud.HOST + "\n");
        }
        // the account services' host is a setting of its own
        app.getSharedPreferences("blur_services_config", 0).edit()
                .putString("blur.service.motoid.cloud", StandInCloud.HOST).commit();
        // the phone's other apps
        SsoAccountProvider.install();
    }

    /** Delivers BOOT_COMPLETED and lets the phone run for a while. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(2000);
    }

    /**
     * The device-management app has provisioned the running service: it holds the device id and
     * session token the stand-in cloud issued.
     */
    public DeviceRegistry.Device provision() {
        DeviceRegistry.Device device = cloud.devices.issue("SERIAL1");
        BlurServiceMother.setConfigValue(Configuration.MMAPI_DEVICE_ID.dbName(), device.id, false);
        BlurServiceMother.setConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName(), device.sessionToken, false);
        return device;
    }

    /**
     * A user signed in: the sign-on app keeps the user's account, with its id and Google access
     * token, in the phone's account store.
     */
    public void signIn(String userId, String accessToken) {
        Bundle user = new Bundle();
        user.putString(AccountHelper.MOTOID_USER_ACCOUNT_ID, userId);
        user.putString(AccountHelper.MOTOID_GOOGLE_ACCESS_TOKEN, accessToken);
        AccountManager.get(app).addAccountExplicitly(new Account(userId, AccountHelper.MOTOID_USER_CREDS_TYPE), null, user);
    }

    /** Binds as an app would with the service action, and gives the binder it gets, or null. */
    public IBinder bind(String action) {
        final IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(action).setPackage(app.getPackageName()), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        runUntil(() -> bound[0] != null, 2000);
        return bound[0];
    }

    /** Sends a broadcast as an app holding the service permission would. */
    public void send(Intent intent) {
        app.sendBroadcast(intent, PERMISSION);
    }

    /** Lets the phone run for ms milliseconds. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs until the condition holds or timeoutMs pass; tells which. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Runs until checkin has its settings (at most timeoutMs) and has handled them; tells whether
     * they came. Checkin handles them on its own thread, holding its platform's lock
     * (BcsPlatformAndroid.onReceiveActions) until the first checkin is set, 2 minutes on.
     */
    public boolean awaitCheckinSettings(long timeoutMs) throws ReflectiveOperationException {
        boolean settled = runUntil(() -> app.getSharedPreferences("checkin_config", 0)
                .contains("blur.service.checkin.privacy.configured.bitfield"), timeoutMs);
        if (settled) {
            Field platform = CheckinService.class.getDeclaredField("_platform");
            platform.setAccessible(true);
            synchronized (platform.get(service(CheckinService.class))) {
                // waited for checkin to let it go
            }
        }
        return settled;
    }

    /** Lets d pass on the phone's clock at once: the tasks and alarms due in it run. */
    public void pass(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        mLastStep = System.currentTimeMillis();
    }

    /** The running instance of the service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = mServices.get(cls.getName());
        return c != null ? (T) c.get() : null;
    }

    private void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - mLastStep)));
        mLastStep = now;
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent start = shadowApp.getNextStartedService(); start != null; start = shadowApp.getNextStartedService()) {
            startService(start);
        }
        // Bindings are not counted when a service is stopped, either by stopService here or by
        // stopSelf in the loop that follows: the service is destroyed even while an app holds a
        // BIND_AUTO_CREATE binding to it. Android keeps such a service alive until its last
        // auto-create binding is unbound.
        for (Intent stop = shadowApp.getNextStoppedService(); stop != null; stop = shadowApp.getNextStoppedService()) {
            destroy(stop.getComponent().getClassName());
        }
        // a service stops itself with stopSelf(), or with the id of its newest start
        for (String name : new ArrayList<>(mServices.keySet())) {
            ShadowService service = shadowOf(mServices.get(name).get());
            if (service.isStoppedBySelf()
                    && (service.getStopSelfId() == 0 || Integer.valueOf(service.getStopSelfId()).equals(mLastStartIds.get(name)))) {
                destroy(name);
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric lists a bind that may create its service (an implicit intent) with the started
     * services: that creates the service but is not a start.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolve(intent);
        if (name == null) {
            return;
        }
        ServiceController<? extends Service> c = mServices.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service class " + name, e);
            }
            mServices.put(name, c);
            offerBinders(c.get());
            publishRunningServices();
        }
        if (intent.getComponent() != null) {
            int startId = mLastStartIds.merge(name, 1, Integer::sum);
            c.withIntent(intent).startCommand(0, startId);
        }
    }

    private String resolve(Intent intent) {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        return found.isEmpty() ? null : found.get(0).serviceInfo.name;
    }

    private void destroy(String name) {
        ServiceController<? extends Service> c = mServices.remove(name);
        mLastStartIds.remove(name);
        if (c != null) {
            c.destroy();
            publishRunningServices();
        }
    }

    /**
     * Binds that name an action of the service's manifest intent filters get the binder it gives
     * for that action.
     */
    private void offerBinders(Service service) {
        ComponentName component = new ComponentName(app, service.getClass());
        List<Intent> intents = new ArrayList<>();
        for (String action : serviceActions(service.getClass().getName())) {
            intents.add(new Intent(action).setPackage(app.getPackageName()));
        }
        for (Intent intent : intents) {
            // onBind runs as soon as the service is created, once for each action in its manifest
            // filters, even if no client binds. Android calls onBind only when a client first
            // binds with a matching intent, and once for each distinct intent.
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
        }
    }

    private List<String> serviceActions(String serviceName) {
        List<String> actions = new ArrayList<>();
        ComponentName component = new ComponentName(app.getPackageName(), serviceName);
        for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
            for (int i = 0; i < f.countActions(); i++) {
                actions.add(f.getAction(i));
            }
        }
        return actions;
    }

    /** Tells ActivityManager which services run, as the system does. */
    private void publishRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : mServices.keySet()) {
            // Only the component is filled in. The system's RunningServiceInfo also carries the
            // pid, process, start state and client count, and these stay at their defaults here.
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ((ShadowActivityManager) shadowOf(am)).setServices(running);
    }

    /**
     * The app keeps process-wide singletons (services, web-service engine, ...); a new phone in the
     * same process starts without those of an earlier one, as a rebooted phone would. Static
     * strings, numbers, enums and collections are left as they are.
     */
    private static void forgetAppSingletons() throws IOException {
        Path classes = Paths.get("target/classes");
        if (!Files.isDirectory(classes)) {
            return;
        }
        ClassLoader loader = Phone.class.getClassLoader();
        try (Stream<Path> files = Files.walk(classes.resolve(APP_PACKAGE_ROOT))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String rel = classes.relativize(p).toString();
                if (!rel.endsWith(".class")) {
                    continue;
                }
                try {
                    Class<?> cls = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, loader);
                    for (Field f : cls.getDeclaredFields()) {
                        int mod = f.getModifiers();
                        Class<?> t = f.getType();
                        if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !t.isPrimitive() && !t.isEnum()
                                && (t.getName().startsWith("com.motorola.") || Context.class.isAssignableFrom(t)
                                        || android.content.SharedPreferences.class.isAssignableFrom(t))) {
                            f.setAccessible(true);
                            f.set(null, null);
                        }
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    // a class that can't be loaded holds no state
                }
            }
        }
    }
}

package com.motorola.blur.service.blur.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of APIs which are blocked until a given time.
 * Blocking state is persisted in shared preferences and listeners can be notified when blocking has expired.
 */
public class MMApiBlockService {
    private static final String LOG_TAG = "MMApiBlockService";

    private static final long MIN_BLOCKING_TIMEOUT = 1 * 60 * 1000; // 1 minute
    /**
     * 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, computed in int before widening to long. More than
     * 24 days here would overflow the int product.
     */
    private static final long MAX_BLOCKING_TIMEOUT = 2 * 24 * 60 * 60 * 1000; // 2 days

    private Context mContext;
    private Storage mStorage;
    private TimeTracker mTimeTracker;
    private Set<UnblockListener> mListeners = new HashSet<UnblockListener>();

    private MMApiBlockService (IPlatform env) {
        mContext = env.getContext();
        mStorage = new Storage(mContext);
        mTimeTracker = new TimeTracker();
        init();
    }

    private static MMApiBlockService _instance;

    public static synchronized MMApiBlockService getInstance(IPlatform env) {
        // Only the first call's env is used. Later arguments are ignored.
        if (_instance == null) {
            _instance = new MMApiBlockService(env);
        }
        return _instance;
    }

    private void init() {
        Set<BlockInfo> blockedApis = mStorage.readAll();
        if (blockedApis != null) {
            for (BlockInfo api : blockedApis) {
                // Expired entries are purged at startup. Live entries without notification stay
                // only in storage and are checked when queried.
                if (api.isExpired()) {
                    mStorage.remove(api.api);
                } else if (api.notifyUnblocked) {
                    mTimeTracker.add(api);
                }
            }
        }
    }

    public static long getMaxBlockingTimeoutMillis() {
        return MAX_BLOCKING_TIMEOUT;
    }

    public static long getMinBlockingTimeoutMillis() {
        return MIN_BLOCKING_TIMEOUT;
    }

    public synchronized void reset() {
        // Storage and tracker are cleared together so no timer fires for a removed entry.
        mStorage.removeAll();
        mTimeTracker.reset();
    }

    /**
     * Blocks provided API until specified time.
     * Time will be adjusted to match timeout limits and blocking timeout can be increased up-to maximum timeout.
     * Blocking timeout won't be reduced.
     * Too old time won't be applied.
     * @param api address being blocked.
     * @param blockUntilMillis time to block until
     * @param trackUnblock set to true to receive notification when blocking time has expired.
     * @return false if provided time is outdated; true otherwise.
     */
    public synchronized boolean setBlocked(String api, long blockUntilMillis, boolean trackUnblock) {
        if (TextUtils.isEmpty(api)) throw new IllegalArgumentException("api is empty");

        boolean timeoutApplied = true;

        final long now = System.currentTimeMillis();

        // A time already passed is rejected with false, and any stored entry is left as it was.
        if (blockUntilMillis < now) {
            Log.w(LOG_TAG, "ignore blocking request for " + api + " since outdated time provided");
            timeoutApplied = false;

        } else {
            // apply min timeout
            if (blockUntilMillis < now + MIN_BLOCKING_TIMEOUT) {
                // Example: a request for now + 30 s becomes now + 60,000 ms, and one for now + 3
                // days becomes now + 172,800,000 ms.
                blockUntilMillis = now + MIN_BLOCKING_TIMEOUT;

                // apply max timeout
            } else if (blockUntilMillis > now + MAX_BLOCKING_TIMEOUT) {
                blockUntilMillis = now + MAX_BLOCKING_TIMEOUT;
            }

            // A shorter or equal block never replaces a longer stored one. The call still returns
            // true then, because the requested time itself was valid.
            BlockInfo prevInfo = mStorage.read(api);

            // update only if timeout will be increased
            if (prevInfo != null && blockUntilMillis <= prevInfo.blockUntil) {
                Log.w(LOG_TAG, api + " already blocked until: " + new Date(prevInfo.blockUntil));

            } else {
                // once set to true don't reset to false
                if (prevInfo != null && prevInfo.notifyUnblocked) {
                    // Tracking is sticky: once an entry asks for an unblock notification, a later
                    // call with false keeps it true.
                    trackUnblock = prevInfo.notifyUnblocked;
                }

                BlockInfo newInfo = new BlockInfo(api, blockUntilMillis, trackUnblock);
                mStorage.write(newInfo);

                if (newInfo.notifyUnblocked) {
                    mTimeTracker.add(newInfo);
                }

                Log.i(LOG_TAG, newInfo.api + " will be blocked until: " + new Date(newInfo.blockUntil));
            }
        }

        return timeoutApplied;
    }

    /**
     * Determines if provided API blocked or not.
     * @param api address being checked.
     * @return true if API is blocked.
     */
    public synchronized boolean isBlocked(String api) {
        return getActiveBlockedInfo(api) != null;
    }

    /**
     * Determines blocking timeout for provided API.
     * @param api address being checked.
     * @return blocking timeout in milliseconds, 0 if API is not blocked.
     */
    public synchronized long getBlockingTimeoutMillis(String api) {
        long timeout = 0;

        BlockInfo info = getActiveBlockedInfo(api);
        if (info != null) {
            timeout = info.getTimeout();
        }

        return timeout;
    }

    /**
     * @param api address being checked.
     * @return BlockInfo parsed from shared pref storage, null if not stored or expired.
     */
    private synchronized BlockInfo getActiveBlockedInfo(String api) {
        // Reading has side effects: an expired entry is deleted from storage and from the tracker
        // here, and the listeners of a tracked one are told, as its timer would have told them.
        // This is how expiry is found for entries that are not tracked.
        BlockInfo info = mStorage.read(api);

        if (info != null) {
            if (info.isExpired()) {
                mStorage.remove(info.api);

                if (info.notifyUnblocked) {
                    mTimeTracker.remove(api);
                    onUnblocked(info);
                }

                info = null;
            } else {
                Log.i(LOG_TAG, info.api + " blocked until: " + new Date(info.blockUntil));
            }
        }

        return info;
    }

    /**
     ** Cleanup storage and notify listeners
     **/
    private synchronized void onUnblocked(BlockInfo info) {
        // Storage is cleared for every expired entry, but listeners hear only about entries that
        // asked for notification. They run while the service lock is held.
        mStorage.remove(info.api);

        if (info.notifyUnblocked) {
            for (UnblockListener listener: mListeners) {
                listener.onUnblocked(info.api);
            }
        }
    }

    /**
     * Callback interface
     **/
    public interface UnblockListener {
        /**
         * Called when API is no longer blocked
         * @param api API whose blocking period has expired.
         */
        void onUnblocked(String api);
    }

    public synchronized void registerUnblockListener(UnblockListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unregisterUnblockListener(UnblockListener listener) {
        mListeners.remove(listener);
    }

    private class Storage {
        private static final String PREFS_FILE = "blocked_requests";
        private SharedPreferences mPrefs;

        Storage(Context context) {
            mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }

        void removeAll() {
            mPrefs.edit().clear().apply();
        }

        void remove(String api) {
            mPrefs.edit().remove(api).apply();
        }

        void write(BlockInfo info) {
            mPrefs.edit().putString(info.api, info.compose()).apply();
        }

        BlockInfo read(String api) {
            BlockInfo info = null;
            String formattedString = mPrefs.getString(api, null);

            // Missing or empty values give null. A value that fails to parse is deleted so it is
            // not parsed again.
            if (!TextUtils.isEmpty(formattedString)) {
                info = BlockInfo.parse(api, formattedString);
                if (info == null) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "failed to parse block info: " + formattedString);
                    }
                    remove(api);
                }
            }

            return info;
        }

        Set<BlockInfo> readAll() {
            Set<BlockInfo> blockedApis = null;

            Map<String, ?> entries;
            try {
                entries = mPrefs.getAll();
            } catch (Exception e) {
                Log.e(LOG_TAG, "failed to obtain stored data: " + e);
                // If the preferences cannot be read at all, every stored block is discarded.
                removeAll();
                entries = null;
            }

            if (entries != null && !entries.isEmpty()) {
                blockedApis = new HashSet<BlockInfo>();

                for (String api: entries.keySet()) {
                    BlockInfo i = read(api);
                    if (i != null) {
                        blockedApis.add(i);
                    }
                }
            }

            // Callers get null rather than an empty set when nothing valid is stored.
            if (blockedApis != null && blockedApis.isEmpty()) {
                blockedApis = null;
            }

            return blockedApis;
        }

    }

    private static class BlockInfo {
        String api;
        long blockUntil;
        boolean notifyUnblocked;

        BlockInfo(String api, long blockUntil, boolean notifyUnblocked) {
            this.api = api;
            this.blockUntil = blockUntil;
            this.notifyUnblocked = notifyUnblocked;
        }

        boolean isExpired() {
            return getTimeout() <= 0;
        }

        long getTimeout() {
            long timeout = 0;

            long now = System.currentTimeMillis();

            // An entry ending more than MAX_BLOCKING_TIMEOUT after now counts as expired with
            // timeout 0. A stored time that no longer fits the limit, for instance after the clock
            // moved back, is therefore dropped at the next check instead of blocking too long.
            if (blockUntil > now && blockUntil <= now + MAX_BLOCKING_TIMEOUT) {
                timeout = blockUntil - now;
            }

            return timeout;
        }

        String compose() {
            // Stored as "<blockUntil> <notifyUnblocked>", e.g. "90000 true". parse accepts exactly
            // these two space-separated fields.
            return String.format("%d %b", blockUntil, notifyUnblocked);
        }

        static BlockInfo parse(String api, String formatted) {
            BlockInfo info = null;

            try {
                String[] data = formatted.split(" ");

                if (!TextUtils.isEmpty(api) && data.length == 2) {
                    long blockTime = Long.parseLong(data[0]);
                    // Any text other than "true", ignoring case, reads as false.
                    boolean trackUnblock = Boolean.parseBoolean(data[1]);
                    info = new BlockInfo(api, blockTime, trackUnblock);
                }
            } catch (Exception ignored) {
            }

            // A bad number or wrong field count yields null rather than an exception.
            return info;
        }
    }

    // timer based on delayed Handler messages
    private class TimeTracker {
        private List<BlockInfo> mTrackedItems;
        private Handler mHandler;
        private static final int TIMER_EXPIRED_MESSAGE = 2014;

        TimeTracker() {
            mTrackedItems = new LinkedList<BlockInfo>();

            // Handler() binds to the Looper of the thread that creates the service. The first
            // getInstance call must come from a thread with a Looper, and expiry callbacks run on
            // that thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == TIMER_EXPIRED_MESSAGE) {
                        onTimerExpired();
                    }
                }
            };
        }

        void reset() {
            stopTimer();
            mTrackedItems.clear();
        }

        void add(BlockInfo info) {
            // reset timer
            stopTimer();

            // remove existing entry for the same API
            for (ListIterator<BlockInfo> iter = mTrackedItems.listIterator(); iter.hasNext(); ) {
                BlockInfo i = iter.next();
                if (TextUtils.equals(i.api, info.api)) {
                    iter.remove();
                    break;
                }
            }

            // find correct location to add to list, keep list sorted by end date
            for (ListIterator<BlockInfo> iter = mTrackedItems.listIterator(); ; ) {
                // The list stays sorted by ascending blockUntil, and a new entry goes after others
                // with the same time. Index 0 is always the nearest expiry.
                if (!iter.hasNext()) {
                    iter.add(info);
                    break;
                }

                BlockInfo i = iter.next();
                if (i.blockUntil > info.blockUntil) {
                    // previous() steps back so add() inserts before the first later entry.
                    iter.previous();
                    iter.add(info);
                    break;
                }
            }

            // restart timer
            scheduleTimer();
        }

        void remove(String api) {
            stopTimer();

            for (ListIterator<BlockInfo> iter = mTrackedItems.listIterator(); iter.hasNext(); ) {
                BlockInfo i = iter.next();
                if (TextUtils.equals(api, i.api)) {
                    iter.remove();
                    break;
                }
            }

            scheduleTimer();
        }

        private void onTimerExpired() {
            // Handler messages arrive outside the service's synchronized methods, so the outer
            // lock is taken here to guard the tracked list and storage.
            synchronized (MMApiBlockService.this) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "timer fired");
                }

                scheduleTimer();
            }
        }

        private void scheduleTimer() {
            // clean up all expired APIs
            long now = System.currentTimeMillis();
            for (Iterator<BlockInfo> iter = mTrackedItems.iterator(); iter.hasNext(); ) {
                BlockInfo i = iter.next();
                if (i.isExpired()) {
                    // Removal goes through the iterator so the list can shrink during the loop.
                    iter.remove();
                    onUnblocked(i);
                }
            }

            if (mTrackedItems.size() > 0) {
                BlockInfo nearestItem = mTrackedItems.get(0);

                // The first entry survived the expiry sweep just above, so this delay is positive.
                long timeout = nearestItem.blockUntil - now;
                // Clearing any pending message first keeps at most one timer message queued, aimed
                // at the earliest entry.
                mHandler.removeMessages(TIMER_EXPIRED_MESSAGE);
                mHandler.sendEmptyMessageDelayed(TIMER_EXPIRED_MESSAGE, timeout);

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "timer started (" + timeout / 1000 + " sec)");
                }
            }
        }

        private void stopTimer() {
            mHandler.removeMessages(TIMER_EXPIRED_MESSAGE);
        }
    }
}

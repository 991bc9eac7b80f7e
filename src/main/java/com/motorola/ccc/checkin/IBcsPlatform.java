package com.motorola.ccc.checkin;

import android.content.Context;

/**
 * This is the Checkin Service platform interface.
 *
 * The implementation of this class needs to provide configuration data,
 * a working logger, network and network state information, along with one
 * or more storage containers for the data.
 *
 */
interface IBcsPlatform {

    /**
     * This is the event handler interface. A handler implements this interface
     * to allow Checkin to dispatch an event to the handler. It should be
     * registered by calling {@link IBcsPlatform#registerHandler(IEventHandler)
     * registerHandler(IEventHandler)}.
     */
    interface IEventHandler {

        /*  types of events that an implementation of a handler needs to expect */
        public enum Event {
            /*  CALL_HOME_FT is the case when an initiator fast tracks a checkin */
            CALL_HOME, CONFIG, PERIODIC, PROFILE, CALL_HOME_FT
        }

        /**
         * Every event carries a request id and a fast-track type alongside the event kind.
         */
        public void handleEvent(Event event, int requestId, CheckinUtils.FastTrackType fastTrackType);
    }

    /**
     * This is the logging interface. It mirrors the Android log interface.
     */
    interface Logger {
        public void v(String tag, String msg, boolean isCheckinEventOnly);
        public void v(String tag, String msg);
        public void d(String tag, String msg);
        public void d(String tag, String msg, boolean isCheckinEventOnly);
        public void i(String tag, String msg);
        public void w(String tag, String msg);
        public void w(String tag, String msg, Throwable tr);
        public void e(String tag, String msg);
        public void e(String tag, String msg, Throwable tr);
        public void wtf(String tag, String msg);
        public void wtf(String tag, String msg, Throwable tr);
        public void setLogLevel(int level);
        public boolean isDebugLoggable(String tag);
    }

    /**
     * BcsTimer fetches the logger and config once in its constructor, so both must be ready by
     * then.
     */
    public Logger getLogger();

    public IBcsNet getNetwork();

    public IBcsNetState getNetworkState();

    public IBcsDS[] getDataSources();

    public IBcsConfig getConfig();

    public String getDeviceProperties();

    public String getDeviceInfoJSON();

    public void registerHandler(IEventHandler handler);

    /**
     * CheckinService calls this right after constructing the platform and before creating BcsCore.
     */
    public void init();

    /**
     * CheckinService calls this from onDestroy.
     */
    public void shutdown();

    public void handleConfigChanges();

    /**
     * Takes the event and request id together with the result Error.
     */
    public void eventDone(IEventHandler.Event event, int requestID, CheckinUtils.Error error);

    public Context getAppContext();
}

package com.motorola.ccc.checkin;

import android.os.Handler;
import android.os.SystemClock;

import com.motorola.ccc.datausage.DataUsageUtils;
import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Drives one checkin run as a series of uploads ("calls"): each successful upload re-enters
 * doCallHomeCore until there is no data left or maxCalls is passed. Only one run is active at a
 * time, tracked by _request.
 */
final class BcsCore implements IBcsPlatform.IEventHandler, IBcsNet.IResultHandler {
    
    public static final String CHECKIN_LOG_TYPE = "handset_checkin"; //$NON-NLS-1$

    private static final short FIRST_CHECKIN_DELAY_SECS = 120;
    
    private final IBcsPlatform _platform;
    private Call _request;
    private IBcsPlatform.Logger Log;
    
    private Handler _firstCheckinOnBootupHandler = new Handler();
    
    private int _currentUploadSize;

    // a forced checkin pending at boot, whose flag was cleared before the delayed first checkin
    private volatile boolean _forcedFirstCheckin;
    
    private Runnable mFirstCheckinTask = new Runnable() {

        @Override
        public void run() {
            Log.d("global frequency", "mFirstCheckinTask timed-out - trigger delayed checkin!"); //$NON-NLS-1$ //$NON-NLS-2$
            // A pending forced checkin is sent fast-tracked as DIFS; otherwise a normal checkin is
            // queued. The flag is cleared afterwards either way.
            boolean forcedCheckin = _forcedFirstCheckin || _platform.getConfig().needCheckin();
            if (forcedCheckin) {
                CheckinUtils.sendFastTrackedCheckin(_platform.getAppContext(),
                        0, CheckinUtils.FastTrackType.DIFS);
            } else {
                CheckinUtils.sendCheckin(_platform.getAppContext(), 0);
            }
            _platform.getConfig().clearCheckin();
        }
    };

    enum SpecialCheckinType{UPLOAD_LIMIT};
    
    public BcsCore(final IBcsPlatform platform) {
        
        _platform = platform;
        Log = _platform.getLogger();
        _platform.registerHandler(this);
    }

    @Override
    public synchronized void handleEvent(final IBcsPlatform.IEventHandler.Event event, final int id, CheckinUtils.FastTrackType ftType) {

        switch(event) {
            case CALL_HOME:
                doPeriodic(id);
                doCallHome(id, false, ftType);
                break;            
            case CALL_HOME_FT:
                doPeriodic(id);
                doCallHome(id, true, ftType);
                break;            
            case CONFIG:
                doConfig(id);                
                // On boot the checkin is deferred by FIRST_CHECKIN_DELAY_SECS rather than sent at
                // once; the pending flag is cleared here so the delayed task alone sends it.
                if (_platform.getConfig().justBooted()) {
                    startDelayedFirstCheckin(FIRST_CHECKIN_DELAY_SECS);
                    // apply the config changes picked up at boot right away
                    if (_platform.getConfig().updatedConfig()) {
                        _platform.handleConfigChanges();
                    }
                    // clear the pending checkin request; the delayed first checkin handles it
                    _forcedFirstCheckin = _platform.getConfig().needCheckin();
                    _platform.getConfig().clearCheckin();
                }                
                else if (_platform.getConfig().updatedConfig()) {
                    // config changed: trigger a checkin, then apply the changes
                    Log.d("global frequency", "BcsCore.handleEvent:CONFIG - config changed - do a checkin."); //$NON-NLS-1$ //$NON-NLS-2$
                    boolean forcedCheckin = _platform.getConfig().needCheckin();
                    if (forcedCheckin) {
                        CheckinUtils.sendFastTrackedCheckin(_platform.getAppContext(),
                                0, CheckinUtils.FastTrackType.DIFS);
                    } else {
                        CheckinUtils.sendCheckin(_platform.getAppContext(), 0);
                    }                    
                    //now update what needs to be updated
                    _platform.handleConfigChanges();
                    _platform.getConfig().clearCheckin();
                } else {
                    Log.d("global frequency", "BcsCore.handleEvent:CONFIG - config did not change, bail out"); //$NON-NLS-1$ //$NON-NLS-2$
                }            
                break;
            case PERIODIC:
                doPeriodic(id);
                break;
            case PROFILE:
                doProfileUpdate(id);
                break;
            default:
                break;
        }
    }
    
    private void startDelayedFirstCheckin(final short secs){

        Log.d("global frequency", String.format("BcsCore: startDelayedFirstCheckin(%d secs)", secs)); //$NON-NLS-1$ //$NON-NLS-2$
        
        // short * int gives int milliseconds, e.g. 120 * 1000 = 120000; even the largest short
        // (32767000 ms) fits.
        _firstCheckinOnBootupHandler.postDelayed(mFirstCheckinTask, secs*1000);

    }

    @Override
    public synchronized void status(final CheckinUtils.Error error) {

        Log.i("global frequency", "BcsCore.status() called with error code=" + error); //$NON-NLS-1$ //$NON-NLS-2$
        if (error != CheckinUtils.Error.ERROR_OK) {
            onCheckinIsDone();
            cleanupCallHome(error);
        } else {
            // Order matters: the events are cleared from their sources only after the upload
            // succeeded, and the count is raised before the next call so stats are not collected
            // again.
            onUploadSuccess(_currentUploadSize);
            _request.incCount();            // increment the count for the next call of this checkin
            _request.clearEvents();         // clear data from the buffers that was just sent up
            _request.clearStats();
            doCallHomeCore();
        }
    }
    
    private void doCallHome(final int id, final boolean isFastTracked, final CheckinUtils.FastTrackType ftType) {

        // Guards are checked in this order, and each one reports through eventDone except the
        // hourly-limit branch.
        if (_request != null) {
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_ALREADY);
        } else if (!_platform.getNetworkState().isHappy()) {
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, _platform.getNetworkState().why());
        } else if (_platform.getNetwork().inProgress()) {
            // this shouldn't happen, but check for completeness
            Log.wtf("global frequency", "BcsCore.doCallHome() - no request, but network in progress");//$NON-NLS-1$ //$NON-NLS-2$
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
        } else if (_platform.getConfig().maxCheckinsPerHour() != 0 &&
                maxCheckinsPerHourExceeded() &&
                ( !isFastTracked || (isFastTracked && ((ftType == CheckinUtils.FastTrackType.DIFS)
                        || (ftType == CheckinUtils.FastTrackType.SECRET_CODE))))) {
            // Bail out when the hourly checkin limit has been reached
            Log.i("global frequency", "BcsCore.doCallHomeCore: Exceeded maximum number of checkins for one hour. Bailing out"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            initCheckinRequest(id, isFastTracked);
            doCallHomeCore();
        }
    }
    
    /** If SW was changed, the newest time used to avoid resending events
     *  is lowered to the time of the SW change.
     *  **/
    private void initCheckinRequest(final int id, final boolean isFastTracked){
        
        // newestTime is the upper time bound for the events taken into this run.
        long newestTime = new Date().getTime();
        long uptime = SystemClock.elapsedRealtime();
        Log.d("global frequency", "doCallHome() rightNow: " + String.valueOf(newestTime) + " uptime: " + String.valueOf(uptime)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // After an upgrade the (newest) value is reset so that only newer data samples are used.
        boolean updateRequired = _platform.getConfig().softwareWasUpdated();
        // "0" marks that no change time is stored; any other value must parse as a decimal long.
        if ( updateRequired ) {
            // If the stored SW change time is not 0, it is used as newest time.
            // If it is 0, the boot time (current time minus uptime) is used and saved.
            String swChangeTimestamp = _platform.getConfig().getSWChangeTime();
            if (!swChangeTimestamp.equals("0")) {       // stored value is used as newest
                newestTime = Long.valueOf(swChangeTimestamp);
            } else {                                    // no stored value yet
                // Boot time in wall-clock ms, e.g. now 1000000000 with uptime 60000 gives
                // 999940000.
                newestTime -= uptime; // time of the last boot
                _platform.getConfig().updateSWChangeTime(newestTime); // and save it for future use
            }
                Log.d(
                        "global frequency", //$NON-NLS-1$
                        "doCallHome() - adjusting newestTime for upgrade case newestTime: " + newestTime); //$NON-NLS-1$
        }
        _request = new Call(id, _platform.getConfig().eventsPerCall(), _platform.getConfig().maxUploadSize(), newestTime, isFastTracked, _platform.getLogger() );
    }
        

    private void doCallHomeCore() {
        // If the checkin has exceeded the allowed number of checkins per run (maxCalls)
        // finish the uploads and cleanup.
        if(_request.getCount() > _platform.getConfig().maxCalls()) {
            Log.d("global frequency", "BcsCore.doCallHomeCore: going to stop because we hit max calls..."); //$NON-NLS-1$ //$NON-NLS-2$
            onCheckinIsDone();
            cleanupCallHome(CheckinUtils.Error.ERROR_OK);
            // also check if Checkin Over Wifi Only enabled,
            // if so, do not send Checkin Data if it is not on Wifi network.
        } else {
            if (_platform.getConfig().uploadCheckinOverWifi()) {                
                if (_platform.getNetworkState().isWifiConnected()) {
                    Log.d("global frequency", "BcsCore.doCallHomeCore: Since checkin upload over wifi is enabled, and we ARE on wifi network, uploading checkin data."); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    Log.d("global frequency", "BcsCore.doCallHomeCore: Checkin upload over wifi is enabled but we are not on wifi network. Bailing out, not uploading checkin data."); //$NON-NLS-1$ //$NON-NLS-2$
                    // The run ends without onCheckinIsDone, so last-checkin data is not updated.
                    cleanupCallHome(CheckinUtils.Error.ERROR_FAIL);
                    return;
                }
            }
            // Add event and stats data requested to the call
            // The call events aren't deleted now because the upload could fail
            IBcsDS[] dds = _platform.getDataSources();
            for (IBcsDS ds : dds) {
                _request.addEvents(ds);
                if (_request.getCount() == 0) {
                    // stats only go up on first call per checkin
                    _request.addStats(ds);
                }
            }

            // If the request has no data, don't upload any checkin data
            if (!_request.hasData()) {
                Log.d("global frequency", "BcsCore.doCallHomeCore: request has no data"); //$NON-NLS-1$ //$NON-NLS-2$
                // Count this checkin run towards the hourly limit once at least one call was uploaded
                if (_request.getCount() > 0 &&
                        _platform.getConfig().maxCheckinsPerHour() != 0) {
                    _platform.getConfig().incCheckinsForLastHour();
                }
                onCheckinIsDone();
                cleanupCallHome(CheckinUtils.Error.ERROR_OK);
            } else {
                if (_platform.getConfig().uploadLimitRuleEnabled()) {
                    if (!_platform.getNetworkState().isWifiConnected()) {
                        // Only off Wi-Fi: once over quota, the collected data is dropped from the
                        // request (sources keep it) and only the UPLOAD_LIMIT event is sent.
                        if (limitRuleExceeded()) {
                            Log.i("global frequency", "BcsCore.doCallHomeCore: Checkin UploadLimitRule BLOCKED CHECKIN!"); //$NON-NLS-1$ //$NON-NLS-2$
                            // clear all the events and stats
                            _request.clearEventMap();
                            _request.clearStatMap();
                            // Populate the data maps with only the UploadLimit event
                            for (IBcsDS ds : dds) {
                                _request.addEvents(ds, SpecialCheckinType.UPLOAD_LIMIT);
                            }
                        }
                    }
                } else {
                    // Refreshing the upload limit data
                    _platform.getConfig().updateUploadLimitStartTime(0L);
                    _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
                }
                // Then do the upload of events and stats
                boolean successful = _platform.getNetwork().marshalRequestData(_request.getEvents(), _request.getStats(), _request.isFastTracked());
                CheckinUtils.Error error;
                if (successful) {
                    // Remembered so status() can add it to the upload-limit total on success.
                    _currentUploadSize = (int) _platform.getNetwork().getCheckinPayloadSize();
                    Log.d("global frequency", "BcsCore.doCallHomeCore: bytes attempting to uploaded: " + _currentUploadSize); //$NON-NLS-1$ //$NON-NLS-2$
                    error = _platform.getNetwork().upload(this);
                } else {
                    error = CheckinUtils.Error.ERROR_FAIL;
                }

                Log.d("global frequency", "BcsCore.doCallHomeCore.upload : " + error); //$NON-NLS-1$ //$NON-NLS-2$

                // ERROR_OK only means the upload started; the result arrives later through
                // status().
                if(error != CheckinUtils.Error.ERROR_OK) {
                    cleanupCallHome(error);
                }
            }
        }
    }
    
    /**
     * Requires a non-null _request. Its id and count are read before it is nulled, and nulling it
     * lets the next doCallHome start a run.
     */
    private void cleanupCallHome(final CheckinUtils.Error error) {

        int id= _request.getId();
        int count = _request.getCount();

        // Clear the request reference and tell the doer we are done with its request
        _request = null;
        _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, error);

        FrameworkDeps.logEvent(_platform.getAppContext(),
                (error == CheckinUtils.Error.ERROR_OK) ? "CHECKIN_SUCCESS" : "CHECKIN_FAILURE", //$NON-NLS-1$//$NON-NLS-2$
                "call home count = " + count); //$NON-NLS-1$
    };
    
    private void doConfig(int id) {
    
        _platform.getConfig().update();
                
        // Data sources are reconfigured only when update() changed something.
        if (_platform.getConfig().updatedConfig()) {
            // update any data source that uses config info
            IBcsDS[] dss = _platform.getDataSources();
            for (IBcsDS ds: dss) {
                ds.configure(_platform.getConfig());
            }
        }
    }

    private void doPeriodic(int id){
                    
        // do anything data sources need to do here
        IBcsDS[] dss = _platform.getDataSources();
        
        for (IBcsDS ds: dss) {            
            ds.update(_platform.getConfig());
        }

        //if time to get stats, get and cache them for next checkin
        DataUsageUtils.checkinStats(_platform.getAppContext());
    }


    /**
     * Has side effects: when the window is older than an hour, it starts a new window, resets the
     * counter and returns false. Math.abs also resets it when the clock moved back more than an
     * hour.
     */
    private boolean maxCheckinsPerHourExceeded() {

        long currentTime = System.currentTimeMillis();
        // One hour = 3600000 ms; the long cast keeps the product in long.
        long limitRulePeriod = (long) 60 * 60 * 1000;
        boolean ret = false;

        if (Math.abs(currentTime - _platform.getConfig().maxCheckinCounterStartTime()) > limitRulePeriod) {

            // Set the checkin counter start time to current time
            _platform.getConfig().updateMaxCheckinCounterStartTime(currentTime);
            _platform.getConfig().resetCheckinsForLastHour();

        } else {
            // We are in the rule interval, check that we are not exceeding maxCheckinsPerHour
            if (_platform.getConfig().checkinsInLastHour() >= _platform.getConfig().maxCheckinsPerHour()) {
                // Exceeded max allowed checkins per hour, so discard messages
                ret = true;
            }
        }

        return ret;
    }

    private void doProfileUpdate(int id) {

        // Notify all dss to update profile
        IBcsDS[] dss = _platform.getDataSources();

        for (IBcsDS ds : dss) {
            ds.configure(_platform.getConfig());
        }
    }

     /**
     * After a checkin with at least one uploaded call, stores the SW version,
     * the metadata and the device properties of this checkin and resets the
     * SW change time.
     */
    private void onCheckinIsDone() {
        if (_request != null && _request.getCount() > 0) {
            String version = _platform.getConfig().getSwVersion();
            String metadata = _platform.getNetwork().getMetadataJSON();
            String devInfo = _platform.getNetwork().getDeviceProperties();
            
            if (version == null || version.length() == 0 || metadata == null
                    || metadata.length() == 0 || devInfo == null || devInfo.length() == 0) {

                Log.e("global frequency", "BcsCore.onCheckinIsDone() getting bad values for metadata, devInfo or version. bailing out!"); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            
            Log.d("global frequency", "BcsCore.onCheckinIsDone - storing the version, metadata and deviceInfo"); //$NON-NLS-1$ //$NON-NLS-2$
            _platform.getConfig().updateLastCheckinSwVersion(version);
            _platform.getConfig().updateLastCheckinMetadata(metadata);
            _platform.getConfig().updateLastCheckinDevProps(devInfo);
            Log.d("global frequency", "BcsMMApiWSGpb() updated lastCheckinSwVersion to : " +  version); //$NON-NLS-1$ //$NON-NLS-2$

            // 0 marks "no stored change time", so after the next update the time is taken from the
            // boot time again.
            _platform.getConfig().updateSWChangeTime(0L);
        }
    }
    
    /**
     * Adds to the quota only off Wi-Fi and with the rule enabled, e.g. 500000 + 20000 = 520000
     * bytes stored.
     */
    private void onUploadSuccess(int uploadedSize) {
        
        int currentUploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
        boolean isLimitRuleEnabled = _platform.getConfig().uploadLimitRuleEnabled();

        if (_platform.getNetworkState().isWifiConnected()) {
            Log.d("global frequency", "BcsCore.onUploadSuccess, WiFi is on, Checkin limit rule is not applied."); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            if (isLimitRuleEnabled) {
                int finalUploadSize = currentUploadedSize + uploadedSize;
                _platform.getConfig().updateUploadLimitCurrentUploadedSize(finalUploadSize);
                _platform.getConfig().update();
            }
        }
    }

    private boolean limitRuleExceeded() {
        boolean exceeded = false;
        int uploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
        long currentTime = System.currentTimeMillis();
        long limitRuleStartTime = _platform.getConfig().uploadLimitRuleStartTime();
        int limitRuleSize = _platform.getConfig().uploadLimitRuleSize();
        int rulePeriod = _platform.getConfig().uploadLimitRulePeriod();
        // rulePeriod is made long before multiplying: 30 days is 2592000000 ms, more than an int
        // can hold.
        long limitRulePeriod = (long) rulePeriod * 24 * 60 * 60 * 1000;

        // When the window has expired (or the clock moved back past it), the window restarts with
        // 0 bytes, and this call always returns false.
        if (Math.abs(currentTime - limitRuleStartTime) > limitRulePeriod) {

            // Reset the rule, as the rule interval expired
            limitRuleStartTime = currentTime;
            _platform.getConfig().updateUploadLimitStartTime(limitRuleStartTime);
            _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
            _platform.getConfig().update();
        } else {
            // Strictly greater: being exactly at the quota still allows an upload.
            if (uploadedSize > limitRuleSize) {
                // If already uploading the quota for now, don't upload anything else; just
                // discard the current data, till the rule quota is met again
                exceeded = true;
            }
        }

        return exceeded;
    }



    /**
     * One checkin run. _startTime is used as the upper time bound of the events read, and _count
     * is the number of calls uploaded so far.
     */
    private static final class Call {
        
        private IBcsPlatform.Logger Log;
        private final int _id;
        private final int _maxEvents;
        private final int _maxSize;
        private long _startTime;
        private int _count = 0;
        private final boolean _fastTracked;

        private final Map<IBcsDS, IBcsDS.IStatList> _statMap = new HashMap<IBcsDS, IBcsDS.IStatList>();
        private final Map<IBcsDS, IBcsDS.IEventList> _eventMap = new HashMap<IBcsDS, IBcsDS.IEventList>();
        
        public Call(final int id, final int events, final int size, final long newest, final boolean fastTracked, IBcsPlatform.Logger logger) {
            
            Log = logger;
            _id = id;
            _maxEvents = events;
            _maxSize = size;
            _fastTracked = fastTracked;
            _startTime = newest;
                    
            Log.d("global frequency", "BcsCore.Call() called with newest time: " + String.valueOf(newest) ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        public int getId() { return _id; }
        public int getCount() { return _count; }
        public void incCount() { _count += 1; }
        public boolean isFastTracked() {
            return _fastTracked;
        }

        public void addEvents(final IBcsDS ds) {
            
            // A lower limit of 0 means no lower bound.
            final IBcsDS.IEventList lEvents = ds.events(_maxEvents, _maxSize, 0L, _startTime);
            
            if(lEvents == null) {
                Log.e("global frequency", "BcsCore.Call.addEvents failed to read events from " + ds.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                _eventMap.put(ds, lEvents);
            }
        }

        public void addEvents(final IBcsDS ds, SpecialCheckinType ciType ) {

            final IBcsDS.IEventList lEvents = ds.events(ciType);

            if (lEvents == null) {
                Log.e("global frequency", "BcsCore.Call.addEvents(ds, BcsCore.SpecialCheckintype) failed to read events from " + ds.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                _eventMap.put(ds, lEvents);
            }
        }

        public void addStats(final IBcsDS ds) {
            
            final IBcsDS.IStatList lStats = ds.stats();
            
            if(lStats == null) {
                Log.e("global frequency", "BcsCore.Call.addStats failed to read stats from " + ds.toString()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                _statMap.put(ds, lStats);
            }
        }

        /**
         * Tells each source to drop what it has up to the newest sent time, then empties the
         * lists. Use only after a successful upload.
         */
        public void clearEvents() {

            for (final IBcsDS ds : _eventMap.keySet()) {
                ds.clearEvents(_eventMap.get(ds).newest());
                _eventMap.get(ds).clearData();
            }
            _eventMap.clear();
        }

        /**
         * Unlike clearEvents(), the sources keep their events.
         */
        public void clearEventMap() {
            _eventMap.clear();
        }

        public void clearStats() {
            for (final IBcsDS ds : _statMap.keySet()) {
                ds.clearStats(_statMap.get(ds));
            }
            _statMap.clear();
        }

        public void clearStatMap() {
            _statMap.clear();
        }

        public boolean hasData() {
            // Check for events
            for (final IBcsDS ds : _eventMap.keySet()) {
                
                Log.v("global frequency", ds.toString() +  //$NON-NLS-1$
                        " has " + (_eventMap.get(ds).events().size()) + " events ");       //$NON-NLS-1$ //$NON-NLS-2$
                
                if(!_eventMap.get(ds).events().isEmpty()) {
                    return true;
                }
            }
            
            // Check for stats
            for (final IBcsDS ds : _statMap.keySet()) {
                
                Log.v("global frequency", ds.toString() +  //$NON-NLS-1$
                        " has " +  (_statMap.get(ds).stats().size()) + " stats ");       //$NON-NLS-1$ //$NON-NLS-2$
                
                if(!_statMap.get(ds).stats().isEmpty()) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * HashMap order is unspecified, so the order of sources in the output may differ between
         * calls.
         */
        public List<CheckinProtocol.Event> getEvents() {
            
            // walk through the events added above and return a raw list
            final List<CheckinProtocol.Event> out = new LinkedList<CheckinProtocol.Event>();
            
            for (final IBcsDS ds : _eventMap.keySet()){
                List<CheckinProtocol.Event> el = _eventMap.get(ds).events();
                for (CheckinProtocol.Event e : el) {
                    out.add(e);
                }
            }
            return out;
        }

        public List<CheckinProtocol.Stat> getStats() {
            
            // walk through the stats added above and return a raw list
            final List<CheckinProtocol.Stat> out = new LinkedList<CheckinProtocol.Stat>();
            
            for (final IBcsDS ds : _statMap.keySet()){
                List<CheckinProtocol.Stat> sl = _statMap.get(ds).stats();
                for (CheckinProtocol.Stat s : sl) {
                    out.add(s);
                }
            }
            
            return out;
        }
    }
}

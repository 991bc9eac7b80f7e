/*
 * Tracks whether a checkin may use the network: connectivity and roaming flags are set from
 * broadcast intents passed to handleMessage, and credentials come from the IBcsNet given to the
 * constructor. isHappy requires all three conditions, and why reports the first one that fails.
 * Wi-Fi state is read live from ConnectivityManager on each call instead of from a stored flag.
 */
package com.motorola.ccc.checkin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @brief 
 * This defines the Network State instantiation for use with the default network socket drivers
 */
final class BcsNetStateAndroid implements IBcsNetState {

    /**
     * @brief flag set when connectivity is established
     */
    private volatile boolean _isConnected = true;

    /**
     * @brief flag set when in roaming state
     */    
    private volatile boolean _isRoaming = false;

    /**
     * @brief Network WS instantiation for telling if stuff is up and down at the moment (AIDL WS)
     */
    IBcsNet _netWS;

    /**
     * @brief data context
     */
    private Context _mContext;

    /**
     * @brief connectivity manager used for the WIFI check
     */
    private ConnectivityManager _cm;

    /**
     * @brief push down the network instantiation for GPB web services etc. (AIDL WS)
     * @param netForWS
     * @param ctxt data context
     */
    public BcsNetStateAndroid(IBcsNet netForWS, Context ctxt) {
        super();
        _netWS = netForWS;
        _mContext = ctxt;
        // The connectivity manager is fetched once here; isWifiConnected queries it on every call.
        _cm = (ConnectivityManager)_mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @brief answers the question as to if the Network has connectivity from the Polling Manager intent (broadcast-based as opposed to AIDL-based WS)
     * 
     * @return true or false depending on the connection state
     */
    public boolean isConnected() {
        // Starts true and changes only when a connectivity intent is handled, so before the first
        // one the network counts as connected.
        return _isConnected;
    }

    /**
     * @brief tells if data connection is connected to WIFI
     *
     * @return boolean connected
     */
    public boolean isWifiConnected() {
      boolean result = false;

      // Counts as Wi-Fi only when an active network exists, is neither DISCONNECTED nor BLOCKED,
      // and is of type TYPE_WIFI; no active network gives false.
      NetworkInfo info = _cm.getActiveNetworkInfo();
      if (info != null
          && (info.getState() != NetworkInfo.State.DISCONNECTED && info.getDetailedState() != NetworkInfo.DetailedState.BLOCKED)) {
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
          result = true;
        }
      }
      return result;
    }


    /**
     * @brief answers the question as to if the Network has auto data roaming from the Polling Manager intent (broadcast-based as opposed to AIDL-based WS)
     * 
     * @return true or false depending on the roaming state
     */
    public boolean isRoaming() {
        // Starts false and changes only when a roaming intent is handled.
        return _isRoaming;
    }

    /**
     * @brief Does this unit have credentials for communicating with the server from the AIDL WS object
     * 
     * @return boolean has valid credentials
     */
    public boolean hasCreds() {
        return _netWS.hasCreds();
    }

    /**
     * @brief answers if the Network is up and running (true / false), simple ANDing of _isConnected / not _isRoaming / has Creds
     *
     * @return true or false state or the network
     */    
    public boolean isHappy() {
        // All three must hold; e.g. connected with a device id but roaming gives false.
        return (_isConnected && !_isRoaming && hasCreds());
    }
    
    
    /**
     * @brief answers why the network is not happy if it's not
     *
     * @return error code, will be "ERROR_OK" if it's happy
     */    
    public CheckinUtils.Error why() {
        // Checks run in the same order as isHappy: disconnected and roaming both give ERROR_RADIO,
        // a missing device id gives ERROR_CREDS, otherwise ERROR_OK.
        return !_isConnected ? CheckinUtils.Error.ERROR_RADIO : _isRoaming ? CheckinUtils.Error.ERROR_RADIO : !hasCreds() ? CheckinUtils.Error.ERROR_CREDS : CheckinUtils.Error.ERROR_OK;
    }

    /**
     * @brief handles the connectivity and roaming intents from the Polling Manager
     * @param intent the radio connectivity or roaming state
     */
    public void handleMessage(Intent intent) {
    	// Other actions are ignored; a connectivity intent without the extra sets the flag to
    	// false.
    	if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
    		_isConnected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
    	} else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
    		boolean isRoaming = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
    		boolean isDataRoaming = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false);
    		// Roaming blocks checkins only when the device roams with data roaming off; roaming
    		// with data roaming on, or not roaming, clears the flag.
    		if (isRoaming && ! isDataRoaming) {
    			_isRoaming = true;	
    		} else {
    			_isRoaming = false;
    		}
    	}
    }
}

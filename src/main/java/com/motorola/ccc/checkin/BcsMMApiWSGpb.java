/*
 * Packs checkin events and stats into a gzipped protobuf request, hands it to a bound web service
 * proxy over AIDL, and reports the proxy's reply to a result handler. marshalRequestData builds
 * the request and stores it in _checkinDataBytes, so it must run before upload, which sends that
 * buffer with a JSON description of how to route it. Replies come back either through the AIDL
 * callback or through a broadcast; both paths end in handleWSResponse. The _rh field, guarded by
 * _lock, marks a pending upload: upload sets it, and the response path takes and clears it, so
 * only one upload can be outstanding and each is reported once. The constructor binds the proxy
 * and registers the receiver, and shutdown releases both.
 */
package com.motorola.ccc.checkin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.blur.service.blur.IMMApiWebServiceCallback;
import com.motorola.blur.service.blur.Version;
import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.motorola.data.gcs.protobuf.CommonProtocol;
import com.motorola.data.gcs.protobuf.GlobalCheckinService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief The iBCS NET Android implementation using the Blur Web Service
 *
 *        This class handles communication with Blur Service for checkin events. This also generates and sends the GPB Checkin request
 *        through the web service proxy
 */

public class BcsMMApiWSGpb implements IBcsNet {



  /**
   * Taken from the platform in the constructor; it is static, so all instances use the logger of
   * the one constructed most recently, and it is null before the first construction.
   */
  private static IBcsPlatform.Logger Log;


  /**
   * @brief static final prefix constant for secure communication
   */
  public static final String SECURE_PREFIX = "https://";
  
  private static final int RETRY_FOREVER = -1;

  private static final int RETRY_INTERACTIVE = 0;

  /**
   * Caller id passed on every proxy call; it is set to the package name at the end of the
   * constructor, after the bind has been requested, and is shared by all instances.
   */
  public static String MY_ID = null; 

  /**
   * @brief data context used for file operations
   */
  private Context _context;

  /**
   * @brief BUS Platform Interface
   */
  private IBcsPlatform _platform;

  /** @brief BUS Configuration Interface */
  private IBcsConfig _config;

  /**
   * @brief result handler field
   */
  private IBcsNet.IResultHandler _rh = null;

  /**
   * @brief object mutex for regulating access to the result handler
   */
  private final Object _lock = new Object();

  /**
   * @brief name of the GPB checkin file
   */
  private static final String FILE_NAME = "checkin.gpb";


  /**
   * @brief binary checkin request data buffer
   */
  private byte[] _checkinDataBytes;


  /**
   * Non-null only between onServiceConnected and a disconnect; sendAidlRequest checks it together
   * with mIsBound before calling the proxy.
   */
  private IMMApiWebService mService = null;
  /**
   * Set when a bind is requested, not when the connection arrives, so it can be true while
   * mService is still null; upload uses it to decide whether to rebind.
   */
  private boolean mIsBound = false;

  /**
   * connection to the web service proxy; registers and unregisters our AIDL callback
   */
  protected ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.d("global frequency", "BcsMMApiWSGpb.onServiceConnection()");
      // Wrap the binder as the proxy interface, then register mCallback under MY_ID so replies to
      // wsRequest come back through wsResponse.
      mService = IMMApiWebService.Stub.asInterface(service);
      try {
        mService.registerCallback(MY_ID, mCallback);
        Log.d("global frequency", "Registered for remote service callbacks...");
      } catch (RemoteException e) {
        Log.e("global frequency", "BcsMMApiWSGpb error registering our AIDL callback: " + e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // This is called when the remote service is unexpectedly killed, not when our Unbind() is called.
      try {
        mService.unregisterCallback(MY_ID);
        Log.d("global frequency", "Unregistered for remote service callbacks");
      } catch (RemoteException e) {
        Log.e("global frequency", "Error un-registering our callback with CCE: " + e);
      }
      // Clearing both makes the next upload see mIsBound false, start a new bind and return
      // ERROR_NO_WS.
      mService = null;
      mIsBound = false;
    }
  };


  /**
   * When the proxy is in another process this is called on a binder thread, which is why
   * handleWSResponse reads and clears _rh under _lock.
   */
  private IMMApiWebServiceCallback mCallback = new IMMApiWebServiceCallback.Stub() {
    @Override
    public void wsResponse(String jsonResponse) {
      // The reply is handled before it is logged; handleWSResponse reports to the result handler
      // itself and its return value is not used.
      handleWSResponse(jsonResponse);
      Log.d("global frequency", "BcsMMApiWSGpb() AIDL callback called with response: " + jsonResponse);
    }
  };

  /**
   * @brief constructor that binds to the web services and registers the response receiver
   * @param pl - platform interface
   */
  public BcsMMApiWSGpb(IBcsPlatform pl) {
    // Initalize the input data for per execution
    _platform = pl;
    // Config, context and logger are captured before bindWebServices, which needs _context.
    _config = pl.getConfig();
    _context = pl.getAppContext();
    _checkinDataBytes = null;
    Log = _platform.getLogger();
    bindWebServices();

    // Setup the receiver
    _mRecv = new MyReceiver();
    // Second reply path: a broadcast with this action carries the same JSON under the wsResponse
    // extra.
    IntentFilter filter = new IntentFilter(CheckinActions.CHECKIN_SERVICE_WS_RESPONSE_ACTION);
    _platform.getAppContext().registerReceiver(_mRecv, filter);
    MY_ID = _context.getPackageName();
  }


  /**
   * @brief BroadcastReceiver for handling web service responses
   */
  BroadcastReceiver _mRecv;


	/**
	 * @brief Custom BroadcastReceiver class
	 */
	private class MyReceiver extends BroadcastReceiver {

		String req;

		MyReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action, so getAction() is set here and the check always
			// matches.
			if (intent.getAction().equals(CheckinActions.CHECKIN_SERVICE_WS_RESPONSE_ACTION)) {
				String rsp = intent.getStringExtra("wsResponse");
				Log.d("global frequency", "Received CHECKIN_SERVICE_WS_RESPONSE_ACTION : " + rsp);
				// A reply with no pending upload is dropped inside handleWSResponse, so a reply
				// arriving on both the broadcast and the AIDL path is reported only once.
				handleWSResponse(rsp);
			}
		}
	}

  /**
   * Requests an auto-creating bind and sets mIsBound at once; mService is filled in later by
   * onServiceConnected.
   */
  private void bindWebServices() {
    _context.bindService(BSUtils.getWSProxyServiceIntent(_context), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
  }

  /**
   * @brief releases the web services binding and the response receiver of the constructor
   */
  public void shutdown() {
    // Unbind first so the callback is unregistered while mService is still available, then remove
    // the receiver registered in the constructor; Android rejects unregistering the same receiver
    // a second time with IllegalArgumentException.
    unbindWebServices();
    _context.unregisterReceiver(_mRecv);
  }

  private void unbindWebServices() {
    // Guarded by mIsBound, so a repeated call, or a call after onServiceDisconnected cleared it,
    // does nothing.
    if (mIsBound) {
      // mService is still null if the connection never arrived; then only the unbind runs.
      if (mService != null) {
        try {
          mService.unregisterCallback(MY_ID);
        } catch (RemoteException e) {
          Log.e("global frequency", "BcsMMApiWSGpb error un-registering our AIDL callback: " + e);
        }
      }
      _context.unbindService(mConnection);
      mIsBound = false;
    }
  }


  @Override
  public long getCheckinPayloadSize() {
    // Size in bytes of the last marshalled request, or 0 after cleanup or a failed marshal.
    if (_checkinDataBytes != null) {
      return _checkinDataBytes.length;
    }
    return 0;
  }


  /**
   * @brief Is a checkin attempt in progress
   * 
   * @return boolean in progress
   */
  public boolean inProgress() {
    synchronized (_lock) {
      // A stored handler means an upload was accepted and its reply has not yet been handled.
      return _rh != null;
    }
  }
  
  /**
   * @brief Does this unit have credentials for communicating with the server
   * 
   * isSet if we have a device ID
   * 
   * @return boolean has valid credentials
   */
  public boolean hasCreds() {
    // Credentials mean only a non-empty device id; BcsNetStateAndroid.hasCreds and isHappy
    // delegate to this.
    String deviceId = _config.getDeviceId();
    return (deviceId != null && !deviceId.isEmpty());
  }

  /**
   * @brief Prepares a checkin metadata string with the device info and the device properties
   *        
   * this is called from BCS during a network cycle
   * 
   * @return JSON string of the metadata, or null on failure
   */
  public String getMetadataJSON() {    
    // Stays null unless the device info parses and holds both imei and imsi; every JSON failure
    // ends in the catch.
    String res = null;
    Log.d( "global frequency", "getMetadataJSON()");
    
    StringBuilder clientBatch = new StringBuilder();
    
    try {       
      String devInfoStr = _platform.getDeviceInfoJSON();
      // The JSONObject constructor throws on bad input rather than returning null, so a parse
      // failure goes straight to the catch.
      JSONObject devInfo = new JSONObject(devInfoStr);
      
      if (devInfo == null)
      {
        Log.e("global frequency", "deviceInfo is NULL!");
      }
      else
      {
        // getString throws JSONException when a key is missing, so a device without an imsi entry
        // gets null metadata.
        String imei = devInfo.getString("imei");
        String imsi = devInfo.getString("imsi");
        
        // The property string is prefixed, e.g. DEVICE_PROPERTIES:blurid=...,version=...; with no
        // device id getDeviceProperties returns null and the text becomes DEVICE_PROPERTIES:null.
        clientBatch.append( "DEVICE_PROPERTIES" );
        clientBatch.append( ":" );
        clientBatch.append(getDeviceProperties(imei, imsi));
        
        JSONObject metadata = new JSONObject();
        
        if (devInfo != null)
        {
          // Device info is stored as a JSON string nested inside the metadata, not as an object,
          // so the metadata holds two string values.
          metadata.put("DeviceInfo", devInfo.toString());  
          metadata.put("DEVICE_PROPERTIES", clientBatch.toString());
          
          res = metadata.toString();
        }
        else
        {
          Log.e("global frequency", "Failed to create JSON object for getMetadataJSON");
        }
      }
     
    } catch (JSONException je) {
      Log.e("global frequency", "Failed to create JSON object for getMetadataJSON"+je);
    }
    return res;
  }


  /**
   * Reads imei and imsi from the platform's device info and delegates; returns null if the JSON
   * can't be parsed, a key is missing, any other exception is thrown, or no device id is set.
   */
  public String getDeviceProperties() {
    String ret = null;
    JSONObject devInfo = null;
    String imei = null;
    String imsi = null ;
    try {       
      devInfo = new JSONObject(_platform.getDeviceInfoJSON()); 
      imei = devInfo.getString("imei");
      imsi = devInfo.getString("imsi");
      } catch(JSONException je) {
        Log.e("global frequency", "Failed to pull IMEI/IMSI from JSON devInfo." + je);
        return ret;
      } 
      catch (Exception e) {
        Log.e("global frequency", "Failed in getDeviceProperties(), ." + e);
        return ret;
      }
    ret = getDeviceProperties(imei, imsi);
    return ret;
  }

  /**
   * @brief gets a subset of device properties as a comma separated list of key=value pairs
   * @param aImei - the IMEI
   * @param aImsi - the IMSI
   * @return the properties string, or null if no device id is provisioned
   */
  private String getDeviceProperties(String aImei, String aImsi) {
    // Stays null when no device id is provisioned, which callers receive as the property string.
    String logStr = null;
    
      // Passed to String.format as is, so a null phone number appears as the text null.
      String phone = _config.getConfigValue(Configuration.MMAPI_PHONE_NUM.dbName());

    String deviceId = _config.getDeviceId();
    if ((deviceId != null) && (deviceId.equals("") == false)) {
      
      Log.v("global frequency", "BcsMMApiWSGpb.getDeviceProperties read deviceID " + deviceId);
      
      String version = _config.getSwVersion(); 
      Version v = null;
      String crcStr = null;

      try {
        // crc is the version's build number in hex, e.g. build number 4660 gives 1234; if the
        // version can't be parsed or anything throws, FFFF is used and v stays null.
        v = Version.fromString(version);
        int crc = v.getBuildNumber();
        crcStr = Integer.toHexString(crc);
      } catch(Exception e) {
        Log.e("global frequency", "BcsDsCheckin.logProperties get crc " + version, e);
        crcStr = "FFFF";
      }

      // Build id and fingerprint become NOT_AVAILABLE when empty and also when the parsed version
      // reports isDefault; if parsing failed, v is null and the real values are kept.
      String bldid = BSUtils.getSystemStringProperty("ro.build.id");
      if (bldid == null || bldid.equals("")) {
        bldid = "NOT_AVAILABLE";
      } else if (v != null && v.isDefault()) {
        bldid = "NOT_AVAILABLE";
      }

      String brdPlat = BSUtils.getSystemStringProperty("ro.board.platform");
      if (brdPlat == null || brdPlat.equals("")) {
        brdPlat = "NOT_AVAILABLE";
      }

      String fingerPrint = BSUtils.getSystemStringProperty("ro.build.fingerprint");
      if (fingerPrint == null || fingerPrint.equals("")) {
        fingerPrint = "NOT_AVAILABLE";
      } else if (v != null && v.isDefault()) {
        fingerPrint = "NOT_AVAILABLE";
      }

      // Radio version falls back the same way, while barcode, checksum and boot device below are
      // used as returned, with no fallback.
      String modem = Build.getRadioVersion();
      if (modem == null || modem.length() == 0) {
        modem = "NOT_AVAILABLE";
      }

      String barcode = BSUtils.readBarcode();
      
      // Build.TYPE is the build type such as user or userdebug; an empty value becomes UNDEFINED.
      String deviceType = Build.TYPE;
      if ((deviceType == null) || (deviceType.isEmpty())) {
          deviceType = "UNDEFINED";
          Log.i("global frequency", String.format(
                  "failed to get ro.build.type system property. Setting deviceType to default: %s", deviceType));
      }

      // Fourteen values are then joined in fixed order as comma-separated key=value pairs,
      // starting with the device id and version; any null value prints as null.
      String swCheckSum = BSUtils.getSWChksum();
      String bootDevice = BSUtils.getBootDevice();

      // properties associated with device update
      logStr = String
          .format("blurid=%s,version=%s,crc=%s,imei=%s,barcode=%s,imsi=%s,phone=%s,buildType=%s,swchksum=%s,bldid=%s,brdplatfrm=%s,bldfngrprnt=%s,modem=%s,bootDevice=%s",
                  deviceId, version, crcStr, aImei, barcode, aImsi, phone, deviceType, swCheckSum, bldid, 
                  brdPlat, fingerPrint, modem, bootDevice);
    } else {
      Log.v("global frequency", "BcsMMApiWSGpb.logProperties: no device id - properties not logged...");
    }

    return logStr;
  }


  /**
   * @brief Builds the GPB checkin request from the given events and stats and stores it in _checkinDataBytes
   * 
   * @param events - list of Event from BCS
   * @param stats - list of Stat from BCS
   * @param isFastTracked - indicates if this is a fast tracked checkin
   * @return boolean indicates if the method was successful
   */
  public boolean marshalRequestData(List<CheckinProtocol.Event> events, List<CheckinProtocol.Stat> stats, boolean isFastTracked) {
    // Assigned on every path: false with no device id, no metadata or any exception, true only
    // once _checkinDataBytes holds the new request.
    boolean success;

    // clean up any leftover binaries from previous checkin attempt
    cleanup();

    // cleanup has already cleared _checkinDataBytes, so every failure below leaves the buffer null
    // and a following upload returns ERROR_FAIL.
    try {
      String globalDevId = _config.getDeviceId();
      // Without a device id nothing is built; the same id goes into the outer request as the
      // global device id.
      if ((globalDevId != null) && (globalDevId.isEmpty() == false)) {
        
        // Start building the request object, lowest level object first.
        GlobalCheckinService.MotoStoreDataRequest.Builder request = GlobalCheckinService.MotoStoreDataRequest.newBuilder();
        GlobalCheckinService.MotoLogRecord.Builder motoLogRecord = GlobalCheckinService.MotoLogRecord.newBuilder();
        CheckinProtocol.Request.Builder checkinReq = CheckinProtocol.Request.newBuilder();
        // Events and stats are added only when non-empty, so a request with neither still carries
        // version 1 and can be sent.
        checkinReq.setVersion(1);

        // adds events and stats to the request if present
        if (events != null && events.size() != 0) {
            checkinReq.addAllEvents(events);
        }
        if (stats != null && stats.size() != 0) {
            checkinReq.addAllStats(stats);
        }
        String metaData = null;
        
        // After a software update the metadata saved from the last checkin is reused when present;
        // otherwise, and when there was no update, fresh metadata is built from device info.
        boolean swUpdate = _config.softwareWasUpdated(); // did a software update just happen??
        if (swUpdate) {
          // there was a software update, use the metadata from the last checkin if there is one
          String lastMetadata = _config.lastCheckinMetadata();
          if ((lastMetadata != null) && (lastMetadata.length() > 0)) {
            Log.d("global frequency", "BcsMMApiWSGpb.marshalRequestData() - software change detected! Using metadata from last checkin.");
            metaData = lastMetadata;
          } else {
            metaData = getMetadataJSON();
          }
        } else {
          metaData = getMetadataJSON();
        }
        
        // bail out if no metadata available
        if (metaData == null) {
          Log.e("global frequency", "Failed to create JSON object for getMetadataJSON");
          success = false;
        } else {
          // Checkin type is FAST_TRACKED when asked for, otherwise NORMAL; device type comes from
          // config and log type from BcsCore.
          CommonProtocol.DeviceType devType = _platform.getConfig().deviceType();
          CommonProtocol.CheckinType checkinType = CommonProtocol.CheckinType.NORMAL;
          if (isFastTracked) {
            checkinType = CommonProtocol.CheckinType.FAST_TRACKED;
          }
          motoLogRecord.setCheckinType(checkinType);
          motoLogRecord.setDeviceType(devType);
          motoLogRecord.setLogType(BcsCore.CHECKIN_LOG_TYPE);
          
          motoLogRecord.setMetadata(metaData);
          
          request.setGlobalDeviceId(globalDevId);

          // the checkin request is gzipped into the log record data
          ByteArrayOutputStream boas = new ByteArrayOutputStream();
          // close must run before toByteArray because it writes the remaining compressed bytes and
          // the gzip trailer; the metadata stays uncompressed text beside the compressed data.
          GZIPOutputStream gos = new GZIPOutputStream(boas);
          checkinReq.build().writeTo(gos);
          gos.close();
          // copyFrom makes a ByteString from the compressed bytes, which become the record's data.
          motoLogRecord.setData(ByteString.copyFrom(boas.toByteArray()));
          
          // Add the record to the request object
          request.setRecord(motoLogRecord);

          // Convert the request to a byte array to get the final GPB buffer
          _checkinDataBytes = request.build().toByteArray();          
          // Only this path leaves _checkinDataBytes set; it holds the outer request with the
          // device id and the record.
          success = true;
        }
      } else {
        Log.e("global frequency", "No global device id provisioned yet... this sucks ... bailing...");     
        success = false;
      }
    } catch (Exception e) {
      Log.e("global frequency", "BcsMMApiWSGpb.marshalRequestData failed", e);
      success = false;
      // Any exception, including from gzip or protobuf writing, runs cleanup so the buffer is null
      // again.
      cleanup(); // clean up any leftover binaries from sub-step
    }

    return success;
  }

  /**
   * @brief removes leftover binaries from previous checkin attempt
   * 
   */
  private void cleanup() {
    // Clears the in-memory buffer and deletes checkin.gpb from the app's files directory if it
    // exists; runs at the start of every marshal and on every failed upload path.
    _checkinDataBytes = null;
    Log.d("global frequency", "BcsMMApiWSGpb.cleanup()");

    File gpbRequestFile = new File(_context.getFilesDir(), FILE_NAME);
    if (gpbRequestFile.exists()) {
      gpbRequestFile.delete();
      Log.d("global frequency", "BcsMMApiWSGpb.cleanup() found and deleted the latest GPB file.");

    } else {
       Log.d("global frequency", "BcsMMApiWSGpb.cleanup() completed ");
    }
  }
    

  /**
   * @brief Takes the most recently produced marshalled data from _checkinDataBytes and sends it to the WS Proxy
   * 
   * @param rh result handler object to report final status
   * @return reported status
   */
  public CheckinUtils.Error upload(IBcsNet.IResultHandler rh) {

    // gather requirements on connectivity
    boolean happy = _platform.getNetworkState().isHappy();
    // Starts as ERROR_FAIL; each branch below overwrites it.
    CheckinUtils.Error err = CheckinUtils.Error.ERROR_FAIL;
    
    // Checks run in order: network, binding, pending upload, marshalled data. Example: while
    // roaming isHappy is false, so the buffer is discarded and ERROR_RADIO returned without
    // touching _rh.
    if (happy == false) {
      cleanup();
      err = CheckinUtils.Error.ERROR_RADIO;
    } else if (mIsBound == false) {
      // A new bind is started for later attempts, but this call still discards the buffer and
      // returns ERROR_NO_WS, so the caller must marshal again.
      bindWebServices();
      cleanup();
      err = CheckinUtils.Error.ERROR_NO_WS;
    } else {

      synchronized (_lock) {
        
        // A pending upload leaves the handler and the buffer untouched and returns ERROR_ALREADY.
        if (_rh != null) {
          err = CheckinUtils.Error.ERROR_ALREADY;
        } else {

          if (_checkinDataBytes == null) {
            cleanup();
            err = CheckinUtils.Error.ERROR_FAIL;
          } 
          else {

            // _rh is set inside _lock before sending, so a reply on another thread waits on _lock
            // until this block ends and then finds the handler.
            err = CheckinUtils.Error.ERROR_OK;
            _rh = rh;
            
            try {
              String mmapi_app_id = _config.getConfigValue(Configuration.MMAPI_APP_ID.dbName());

              // Build the data structure that tells the web service proxy how to send the request
              JSONObject request = new JSONObject();
              // The proxy is asked to POST the protobuf bytes securely to the v1/cs/checkin path
              // with the device id appended and OAuth, and with the configured app id as the appId
              // query parameter.
              request.put("requestFormat", "pb");
              request.put("baseUrl", "v1/cs/checkin");
              request.put("isSecure", true);
              request.put("appendDeviceId", true);
              request.put("httpMethod", "post");
              request.put("useOAuth", true);

              JSONObject query_params = new JSONObject();
              query_params.put("appId", mmapi_app_id);

              JSONObject oauth_params = new JSONObject();

              request.put("queryParams", query_params);
            
              // now wrap the whole thing in the request object and send request
              JSONObject wrapper = new JSONObject();
              // The routing description is sent nested under a top-level request key, e.g.
              // {"request":{...,"queryParams":{"appId":...}}}.
              wrapper.put("request", request);

              // upload() completes asynchronously from the AIDL response callback; a request
              // that was not sent gets no response
              if (!sendAidlRequest(wrapper.toString(), _checkinDataBytes)) {
                // Clearing the handler keeps a later upload from being rejected with
                // ERROR_ALREADY.
                _rh = null;
                cleanup();
                err = CheckinUtils.Error.ERROR_FAIL;
              }

            } catch (JSONException jse) {
              Log.e("global frequency", "BcsMMApiWSGpb.upload() failed JSON encoding : ", jse);
              // Every failure path clears the handler and the buffer, as in the not-sent case.
              _rh = null;
              cleanup();
              err = CheckinUtils.Error.ERROR_FAIL;
            } catch (Exception e) {
              Log.e("global frequency", "BcsMMApiWSGpb.upload() failed: ", e);
              _rh = null;
              cleanup();
              err = CheckinUtils.Error.ERROR_FAIL;
            }
          }
        }
      } // synchronized
    }

    // ERROR_OK only means the proxy accepted the request; the final outcome reaches rh later
    // through handleWSResponse.
    return err;
  }

  
  /**
   * @brief Sends a request over AIDL to the web service, which will use it to make an external WS request
   * 
   * @param gpbMethod JSON wrapped web service request
   * @param data GPB request data
   * @return whether the web service took the request
   */
  private boolean sendAidlRequest(String gpbMethod, byte[] data) {
    // Returns false without calling the proxy when not bound or not yet connected, and on
    // RemoteException; otherwise it returns the proxy's own answer from wsRequest.
    boolean received = false;
    // Send the AIDL request  
    if ((mIsBound == true) && (mService != null)) {
      try {
        received = mService.wsRequest(MY_ID, gpbMethod, data);
        if (received == true) {
          Log.d("global frequency", "BcsMMApiWSGpb.sendAidlRequest() was sent by CCE successfully!");
        } else {
          Log.e("global frequency", "BcsMMApiWSGpb.sendAidlRequest() was not sent by CCE!");
        }
      } catch (RemoteException ex) {
        Log.e("global frequency", "BcsMMApiWSGpb.sendAidlRequest() failed: ", ex);
      }
    }
    return received;
  }
  
  /**
   * @brief takes the data buffer from _checkinDataBytes, and a file name and writes it to the file system
   * 
   * @param filename - name of the file to write
   */
  private File createCheckinFile(String filename) {
    // Writes _checkinDataBytes to filename in the app's files directory and returns that file, or
    // null if any step throws, including when the buffer is null.
    File checkinFile = null;
    try {
      FileOutputStream fOut = _context.openFileOutput(filename, Context.MODE_WORLD_READABLE);

      fOut.write(_checkinDataBytes);
      // write to file
      fOut.flush();
      fOut.close();
      checkinFile = new File(_context.getFilesDir(), filename);
    } catch (Exception e) {
      checkinFile = null;
    }

    return checkinFile;
  }
  
  
  /**
   * @brief takes a wrapped up BLUR req object and sends it to the WSProxy via broadcast
   * 
   * @param jsonReq JSON wrapped web service request
   */
  private void sendWSRequest(String jsonReq) {

    Log.d("global frequency", "sending checkin webservice request: " + jsonReq);

    // put broadcast requestIntent data
    Intent theIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
    
    JSONObject jsonObj;
    try {
      // The string is parsed into JSON first, so a malformed request is logged and never
      // broadcast; respondTo names the action MyReceiver listens for, which carries the reply back
      // to handleWSResponse.
      jsonObj = new JSONObject(jsonReq);
      theIntent.putExtra("wsRequest", jsonObj.toString());
      theIntent.putExtra("respondTo", CheckinActions.CHECKIN_SERVICE_WS_RESPONSE_ACTION);
      _platform.getAppContext().sendBroadcast(theIntent);
    } catch (JSONException e) {
      Log.e("global frequency", "Failed to create JSON message, request falling to the floor: " + e);
    }    
  }


  /**
   * @brief works on and handles a checkin response from the server only if the response handler is ready
   * 
   * @param wsResponse JSON web service response
   */
  private boolean handleWSResponse(String wsResponse) {
    // Pull out the results handler for the request, report good or bad result
    IBcsNet.IResultHandler tResultsHandler = null;
    
    // The handler is taken and cleared under the lock before any parsing, so one reply per upload
    // is reported and a duplicate or unsolicited reply returns false with no report.
    synchronized (_lock) {
      if (_rh == null) {
        Log.wtf("global frequency", "BcsMMApiWSGpb.handleWSResponse() - no stored response handler!");
        return false;
      } else {
        tResultsHandler = _rh;
        _rh = null;
      }
    }

    byte[] respGpbData = null;

    boolean success = false;

    try {
      // Unwrap the JSON response and check that it succeeded
      JSONObject rootObj = new JSONObject(wsResponse);
      // The reply must be {"response":{...}} with statusCode and error present, or JSONException
      // reports ERROR_FAIL; errorText and payload default to empty strings.
      JSONObject rsp = rootObj.getJSONObject("response");
      int statusCode = rsp.getInt("statusCode");
      String error = rsp.getString("error");
      String errorText = rsp.optString("errorText", "");
      String data = rsp.optString("payload");
  
      // statusCode is mapped through ErrorTranslator, and anything but None reports ERROR_FAIL
      // without looking at the payload.
      if (ErrorTranslator.ErrorCodes.None != ErrorTranslator.toErrorCode(statusCode)) {
        Log.d("global frequency", "Received WS response from CCE : " + "error: " + error + " errorText: " + errorText + " statusCode: " + statusCode + " data: " + data);
        tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
        success = false;
      } else {
        if (data != null) {
          // The payload holds the Base64 encoding of the protobuf MotoStoreDataResponse.
          respGpbData = Base64.decode(data, Base64.DEFAULT);

          if (respGpbData == null) {
            Log.e("global frequency", "BcsMMApiWSGpb.handleWSResponse() error with base64 decode of payload!");
            return false;
          }
        }
        
        try {

        // Parse the decoded payload of our WS response
        GlobalCheckinService.MotoStoreDataResponse theResponse = GlobalCheckinService.MotoStoreDataResponse.parseFrom(respGpbData);
        // Success needs both a None status code and ERROR_OK in the decoded response; any other
        // error value reports ERROR_FAIL.
        GlobalCheckinService.MotoStoreDataResponse.Error err = theResponse.getError();
  
        if (err == GlobalCheckinService.MotoStoreDataResponse.Error.ERROR_OK) {
          tResultsHandler.status(CheckinUtils.Error.ERROR_OK);
          success = true;
        } else {
          Log.e("global frequency", "BcsMMApiWSGpb.handleWSResponse() has failed: " + err.toString());
          tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
          success = false;             
        }
       
        } catch (InvalidProtocolBufferException ex) {
          // A payload that is not a valid protobuf message also reports ERROR_FAIL.
          Log.e("global frequency", "BcsMMApiWSGpb.handleWSResponse() has failed GPB decoding!: " + ex.toString());
          tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
          success = false;                        
        }
      }
    } catch (JSONException jex) {
      Log.e("global frequency", "Failed to decode the WS response from CCE!" + jex);
      tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
      success = false;
    }

    // The handler has already been told the outcome; both callers in this class ignore this value.
    return success;
  }
}

/*
 * Base for the web-service calls: it turns the server HttpHost into a base URL, stamps each
 * protobuf message with a fresh id, timestamp and version, and sends raw bytes by GET or POST over
 * the supplied DefaultHttpClient. A subclass builds its request with getMessageInfo, picks a URL
 * with a get...ServiceUrl method, and passes the serialized bytes to sendRequest. sendRequest
 * follows at most one 302 redirect and turns HTTP failures and exceptions into AccountException
 * codes through ErrorTranslator. The message id tags every log line of one exchange. sLog is not
 * set here, so a subclass must assign it in its constructor before sendRequest runs.
 */
package com.motorola.blur.accounts.api;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This class is top level handler class taking care of requests
 * that can be sent through to the server side
 *
 */
public abstract class GenericWSRequest {
    /**
     * Prefix of every log line, written as TAG(messageId): message by CustomLogger.
     */
    static final String TAG = "Mama";
    static final String GET_METHOD = "GET";
    static final String POST_METHOD = "POST";
    static final String ACCOUNT_SERVICES_URL = "/account-service-1.0/ws/";
    static final String ASSOCIATION_SERVICES_URL = "/association-service-1.0/ws/";
    /**
     * A second 302 within one sendRequest call fails, so at most one redirect is followed.
     */
    private static final int MAX_RETRY_COUNT = 2;
    	
    private static final String CLEAR_PREFIX = "http://"; 
    private static final String SECURE_PREFIX = "https://";
    private static final int CLEAR_PORT = 80;
    private static final int SECURE_PORT = 443;
    private static final int VERSION = 2;
    /**
     * Scheme name that alone selects plain http; it is compared ignoring case.
     */
    private static final String CLEAR_OVERRIDE = "clear";

    protected MotoAccount.AppInfo mAppInfo;
    protected String mHostname;
    protected int mPort;
    protected boolean mIsSecure;
    /**
     * Left null by this class; sendRequest logs through it, so subclasses assign it in their
     * constructor.
     */
    protected CustomLogger sLog;
    private DefaultHttpClient mHttpClient;
    
    /**
     * Prefixes each line with tag and message id, as in Mama(id): getting associations; d builds
     * its string only when debug logging is enabled.
     */
    class CustomLogger {
        private Log log = null;
        CustomLogger(Log logger) {
            log = logger;
        }
        
        void d(String tag, String messageId, String message) {
            if (log.isDebugEnabled())
                log.debug(tag+"(" + messageId + ")"+": " + message);
        }

        void e(String tag, String messageId, String message) {
            log.error(tag+"(" + messageId + ")"+": " + message);
        }
        
        void i(String tag, String messageId, String message) {
            log.info(tag+"(" + messageId + ")"+": " + message);
        }

        void w(String tag, String messageId, String message) {
            log.warn(tag+"(" + messageId + ")"+": " + message);
        }
    }
    
    GenericWSRequest(MotoAccount.AppInfo appData, HttpHost serverInfo,
                        DefaultHttpClient httpClient) {
        mAppInfo = appData;
        mHostname = serverInfo.getHostName();
        mPort = serverInfo.getPort();
        mIsSecure = !serverInfo.getSchemeName().equalsIgnoreCase(CLEAR_OVERRIDE);
        mHttpClient = httpClient;
    }  
    
    /**
     * Throws InvalidParamsError at the first null value; an empty argument list passes.
     */
    void validateInputs(Object... values) throws AccountException {
        for (Object value : values) {
        	if (value == null) {
        		throw new AccountException(ErrorTranslator.ErrorCodes.InvalidParamsError,
        				"Invalid or Null Arguments");
        	}
        }        
    }
    
    /**
     * Each call makes a new random UUID message id, so a caller reads it once and reuses it for
     * the request and its log lines, as AssociationsWSRequest does.
     */
    static MotoAccount.MessageInfo getMessageInfo() {
        return MotoAccount.MessageInfo.newBuilder()
            .setTimeStamp(System.currentTimeMillis())
            .setMessageId(UUID.randomUUID().toString())
            .setVersion(VERSION).build();
    }
    
    String getAccountServiceUrl(String resourceUrl) {
        StringBuilder builder = getUrlHeader();
        builder.append(ACCOUNT_SERVICES_URL);
        builder.append(resourceUrl);
        return builder.toString();
    }
    
    String getAssociationServiceUrl(String resourceUrl) {
        StringBuilder builder = getUrlHeader();
        builder.append(ASSOCIATION_SERVICES_URL);
        builder.append(resourceUrl);
        return builder.toString();        
    }
    
    StringBuilder getUrlHeader() {
        StringBuilder builder = new StringBuilder();
        if (mIsSecure)
            builder.append(SECURE_PREFIX);
        else
            builder.append(CLEAR_PREFIX);
        builder.append(mHostname);
         
        // a port of -1 means the host gave no port
        boolean isPortUnspecified = (mPort == -1) ? true : false;
        if (mIsSecure) {
            builder.append(":");
            builder.append((isPortUnspecified == true) ? SECURE_PORT : mPort);
        } else {
            if (!isPortUnspecified && mPort != CLEAR_PORT) {
                builder.append(":");
                builder.append(mPort);
            }            
        }
        return builder;
    }
    
    /**
     * Returns the body of the first 200 response; any other outcome ends in an AccountException.
     */
    byte[] sendRequest(String action, String resourceUrl, byte[] payload,
            String messageId) throws AccountException {
        int retryCount = 0;
        boolean done = false;
        
        // action is compared by reference, so callers pass the GET_METHOD or POST_METHOD constants
        // themselves; any other string, even an equal one built at runtime, is sent as GET.
        if (payload == null && POST_METHOD == action) {
            throw new AccountException(ErrorTranslator.ErrorCodes.InvalidParamsError, 
                "Invalid POST http-request with null payload");
        }

        String resUrl = resourceUrl;
        // Each pass builds a fresh request for resUrl, so a redirect re-sends the same payload to
        // the new URL.
        while (!done) {
            HttpRequestBase httpRequest;
            if (POST_METHOD == action) {
                HttpPost req = new HttpPost(resUrl);
                
                // add payload to post action
                ByteArrayEntity entity = new ByteArrayEntity(payload);
                req.setEntity(entity);

                httpRequest = req;
            } else {
                httpRequest = new HttpGet(resUrl);
            }

            // don't keep the connection alive between requests
            httpRequest.addHeader("Connection", "close");

            HttpEntity httpEntity = null;
            byte[] byteResponse = null;
            try {
                sLog.i(TAG, messageId, action + " " + resUrl);
                
                // request server
                long timeStart = System.currentTimeMillis();
                // mHttpClient is used as given; this class neither creates nor shuts it down.
                HttpResponse response = mHttpClient.execute(httpRequest);
                httpEntity = response.getEntity();

                // read server byte response
                int status = response.getStatusLine().getStatusCode();
                switch (status) {
                    case HttpStatus.SC_MOVED_TEMPORARILY: {
                        // Trace: the first 302 sets retryCount to 1 and the loop retries at the
                        // new URL; a second 302 makes it 2 and throws InternalServerError. Other
                        // 3xx statuses fall to the default branch.
                        retryCount += 1;
                        if (retryCount == MAX_RETRY_COUNT) {
                            String errorMsg = "Exceeded maximum number of redirects" +
                                    " for " + action + " " + resUrl;
                            sLog.e(TAG, messageId, errorMsg);
                            throw new AccountException(ErrorTranslator.ErrorCodes.InternalServerError,
                                                            errorMsg);
                        }
    
                        Header locationHeader = response.getFirstHeader("location");
                        if (locationHeader == null) {
                            String errorMsg = "No location header in redirect" +
                                    " response: " + response.getStatusLine();                        
                            sLog.e(TAG, messageId, errorMsg);
                            throw new AccountException(ErrorTranslator.ErrorCodes.InternalServerError,
                                                            errorMsg);
                        }
    
                        String location = locationHeader.getValue();
                        String redirectURIMessage = "Redirect requested to location '" +
                                location + "'";
                        sLog.d(TAG, messageId, redirectURIMessage);
                        // A Location naming a whole URL is followed as it is. Otherwise each
                        // occurrence of the host name in the URL is swapped for the Location
                        // value, while the rest of the URL stays as it was.
                        resUrl = location.contains("://") ? location : resUrl.replace(mHostname, location);
                        break;                                                
                    }
                    case HttpStatus.SC_OK: {
                        // A 200 without a body counts as no server response rather than an empty
                        // result.
                        if (httpEntity == null) {
                            String errorMsg = "Null http response from server";
                            sLog.e(TAG, messageId, errorMsg);
                            throw new AccountException(ErrorTranslator.ErrorCodes.NoServerResponseError,
                                                            errorMsg);
                        }
                        
                        byteResponse = EntityUtils.toByteArray(httpEntity);
                        long timeFinish = System.currentTimeMillis();
                        // The greedy pattern strips everything through the last "/ws/", so only
                        // the resource path, such as association/1/associationcrud, is logged with
                        // the body size and the milliseconds of this pass alone.
                        sLog.i(TAG, messageId, 
                            resUrl.replaceAll(".*/ws/", "")
                                    + " resp length: " + byteResponse.length
                                    + " time: " + (timeFinish - timeStart));
                        done = true;
                        break;
                    }
                    default: {
                        String errorMsg = "failed with http status " + status;
                        // ErrorTranslator picks the code from the status number for every status
                        // other than 200 and 302.
                        ErrorTranslator.ErrorCodes errCode = ErrorTranslator.toErrorCode(status);
                        sLog.e(TAG, messageId, errorMsg);
                        throw new AccountException(errCode, errorMsg);
                    }
                }
            } catch(AccountException e) {
                // the codes thrown above pass as they are; the catch below would make them UnknownError
                throw e;
            } catch(Exception e) {
                String errorMsg = "failed with exception " + e;
                // I/O failures from execute or from reading the body get a code chosen from the
                // exception itself.
                ErrorTranslator.ErrorCodes errCode = ErrorTranslator.toErrorCode(e);
                sLog.e(TAG, messageId, errorMsg);
                throw new AccountException(errCode, errorMsg);
            } finally {
                // Runs on every pass, including redirects and errors, so each response body is
                // drained before the next request; a failure here only logs a warning and never
                // replaces the result or the exception in flight.
                try {
                    if (httpEntity != null) {
                        httpEntity.consumeContent();
                    }
                } catch (Exception e) {
                    // quiet down
                    sLog.w(TAG, messageId, "failed to close the http " +
                        "response inputstream. Exception: " + e.getMessage());
                }
            }

            if (done) {
                return byteResponse;
            }
        }
        
        return null;
    }  
}

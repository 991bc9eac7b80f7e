/*
 * Sends HTTP requests described by MMApiWSRequest objects to a configured API server and turns
 * each reply into an MMApiWSResponse. A single shared instance is built from platform services.
 * updateConfiguration loads the base URL, OAuth values, timeout, time skew and chunk size, then
 * rebuilds the HTTP client, so each request uses whatever was last loaded. doRequest picks the
 * HTTP method, adds headers and an optional OAuth Authorization header, resends a 405 reply as a
 * POST with a PUT override, and reads the body either whole or split at newlines into callbacks.
 * Failures are stored on the returned response instead of being thrown.
 */
package com.motorola.blur.service.blur.ws;

import android.content.Context;

import com.motorola.blur.chunking.io.ChunkedInputStream;
import com.motorola.blur.service.blur.BlurBadSignatureException;
import com.motorola.blur.service.blur.BlurIllegalLengthException;
import com.motorola.blur.service.blur.BlurOAuthException;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.optimized.io.ItemListInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * This class implements the lower level logic necessary to make web service
 * calls to the MMI service.
 */
public class MMApiWSBase implements IMMApiWSRequestHandler {

    public static final String BACKOFF_APPNAME = "MMApiWSBase";

    private final static boolean LOCAL_LOGV = false;

    private static final String LOG_TAG = "MMApiWSBase";

    private static final String TIME_TAG = "CCE:TimeMarkers";

    private static final String SECURE_PREFIX = "https://";

    private static final String SECURE_PORT = "443";

    private static final String CLEAR_PREFIX = "http://";

    private static final String CLEAR_PORT = "80";

    private static final String INDIGO_SERVICE_VERSION = "v1";

    private static final int DEFAULT_TIMESKEW = 0;

    /**
     * Exclusive upper bound for the configured chunk size. updateConfiguration replaces a value at
     * or above it, or one at or below zero, with the configuration default.
     */
    private static final int MAX_CHUNK_SIZE = 256000;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile MMApiWSBase instance_ = null;

    /**
     * Replaced by a new client each time updateConfiguration runs, and read again from this field
     * by every request.
     */
    private DefaultHttpClient mHttpClient;

    private Context mContext;

    private Object mConfigLock = new Object();

    private IPlatform.Logger mLog;

    private IPlatform.Network mNetwork;

    private IPlatform.Configurations mConfig;

    private IWsENV mIWebServiceENV;

    private boolean mUseApnProxy;

    private String mAccountId;

    private String mDeviceId;

    private String mOAuthToken;

    private String mOAuthTokenSecret;

    private String mLoadBalancerValue;

    private String mChunkTokenSecret;

    private int mSocketTimeout;

    private int mChunkSize;

    /**
     * Number of seconds added to the OAuth timestamp in computeOAuthRequest. It is in seconds
     * because it is added to the current time divided by 1000.
     */
    private Long mTimeSkew;

    /**
     * Both URLs are set by constructMasterUrl. doRequest uses the SSL one when req.isSecure() is
     * true and the clear one otherwise.
     */
    private String mMasterServerUrlSSL;

    private String mMasterServerUrlClear;

    private String mServerUrlBaseSSL;

    private String mServerUrlBaseClear;

    private long mFreebieTime;

    private long mWakeLockTime;

    private String mGratisMasterServerUrlSSL;

    private String mGratisMasterServerUrlClear;

    private String mGratisServerUrlBaseSSL;

    private String mGratisServerUrlBaseClear;

    private Map<String, String> mSecureReqs;

    private Set<String> mGratisReqs;

    private Set<String> mFreebieReqs;

    private Set<String> mFreebieReqsLTO;

    private boolean mFreebieReqsPossible;

    private boolean mOverrideSecure;

    private AtomicReference<IMMApiWSRequestHandler> mMMApiWSRequestHandler;

    private AtomicBoolean mShutdown;

    /**
     * The platform services and wsEnv must be stored before updateConfiguration runs, because it
     * reads mConfig, logs through mLog and calls mIWebServiceENV.
     */
    private MMApiWSBase(IPlatform platformEnv, IWsENV wsEnv) {
        mContext = platformEnv.getContext();
        mLog = platformEnv.getLogger();
        mLog.registerTag(LOG_TAG);
        mNetwork = platformEnv.getNetwork();
        mConfig = platformEnv.getConfiguration();
        mIWebServiceENV = wsEnv;
        updateConfiguration();
    }

    /**
     * Double-checked locking. The arguments are used only by the call that creates the instance;
     * later calls return that instance whatever they pass.
     */
    public static MMApiWSBase getInstance(IPlatform platformEnv, IWsENV wsEnv) {
        if (instance_ == null) {
            synchronized (MMApiWSBase.class) {
                if (instance_ == null) {
                    instance_ = new MMApiWSBase(platformEnv, wsEnv);
                }
            }
        }
        return instance_;
    }

    /**
     * The value set here lasts only until the next updateConfiguration call, which reloads the
     * skew from configuration.
     */
    void setTimeSkew(long timeSkew) {
        mTimeSkew = new Long(timeSkew);
    }

    /**
     * The order of steps matters. The URLs and settings are loaded first, setupHttpClient then
     * uses mSocketTimeout, and the environment hook runs last so it adjusts the new client.
     */
    public void updateConfiguration() {

        constructMasterUrl();

        mOAuthToken = mConfig.getOAuthToken();

        mOAuthTokenSecret = mConfig.getOAuthSecret();

        mSocketTimeout = mConfig.getSocketTimeout();

        // A missing skew in configuration becomes 0, so OAuth timestamps then follow the device
        // clock unchanged.
        mTimeSkew = mConfig.getTimeSkew() != null ? mConfig.getTimeSkew()
                .longValue() : DEFAULT_TIMESKEW;

        mChunkSize = mConfig.getChunkSize();

        // For example, a configured size of 300000 or 0 falls back to the default, while 4096 is
        // kept.
        if (mChunkSize <= 0 || mChunkSize >= MAX_CHUNK_SIZE) {
            mChunkSize = mConfig.getChunkSizeDefault();
        }

        setupHttpClient();

        mLog.d(LOG_TAG, String.format("MMApiWSBase configured as "
                + "mSocketTimeout=%s, mTimeSkew=%s, " + "mChunkSize=%s",
                mSocketTimeout, mTimeSkew, mChunkSize));
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);

    }

    /**
     * Both the connect timeout and the read timeout come from mSocketTimeout. If building the SSL
     * factory throws, the error is logged and only the http scheme is registered, so https URLs
     * cannot be run by this client.
     */
    private void setupHttpClient() {
        BasicHttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, mSocketTimeout);

        HttpConnectionParams.setSoTimeout(params, mSocketTimeout);

        HttpConnectionParams.setSocketBufferSize(params, 8192);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            KeyStore keyStore = loadDefaultKeystore();

            schemeRegistry.register(new Scheme("https",
                    new SSLSocketFactory(keyStore), 443));
        } catch (Exception e) {
            mLog.e(LOG_TAG, "exception creating SSL socket factory ", e);
        }

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);

        mHttpClient = new DefaultHttpClient(cm, params);
        // A retry count of 0 turns off automatic retries. The only resend is the explicit 405
        // handling in doRequest.
        mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    }

    /**
     * Loads the Android system CA store, and load(null, null) initialises it. Each listed
     * exception is logged and swallowed. The result is null if getInstance failed, or an instance
     * that was never loaded if load failed.
     */
    private KeyStore loadDefaultKeystore() {
        KeyStore keyStore = null;

        String keyStoreName = "AndroidCAStore";
        try {
            keyStore = KeyStore.getInstance(keyStoreName);
            keyStore.load(null, null);
        } catch (CertificateException ce) {
            mLog.e(LOG_TAG, "CertificateException creating SSL socket factory. keyStoreName="
                    + keyStoreName, ce);
        } catch (NoSuchAlgorithmException nae) {
            mLog.e(LOG_TAG,
                    "NoSuchAlgorithmException creating SSL socket factory. keyStoreName="
                            + keyStoreName,
                    nae);
        } catch (IOException ioe) {
            mLog.e(LOG_TAG, "IOException creating SSL socket factory. keyStoreName="
                    + keyStoreName, ioe);
        } catch (KeyStoreException kse) {
            mLog.e(LOG_TAG, "KeyStoreException creating SSL socket factory. keyStoreName="
                    + keyStoreName, kse);
        }
        return keyStore;
    }

    public DefaultHttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * Runs doRequest with no chunk notifier.
     */
    public MMApiWSResponse executeRequest(MMApiWSRequest req, String deviceId, String appId,
            String appSecret, String userId, String authToken) {
        return doRequest(req, deviceId, appId, appSecret, userId, authToken, null);
    }

    /**
     * rnt receives one response for each newline-terminated chunk when the request defines a chunk
     * separator.
     */
    public MMApiWSResponse doRequestWithCallback(MMApiWSRequest req, String deviceId,
            String appId, String appSecret, String userId, String authToken,
            WSRequestNotifyType rnt) {
        return doRequest(req, deviceId, appId, appSecret, userId, authToken, rnt);
    }

    /**
     * Builds the request, sends it once, and sends it a second time only on a 405 reply. It then
     * reads the body and wraps the result in a response. Exceptions never escape from the main
     * try; they are stored and attached to the response at the end.
     */
    private MMApiWSResponse doRequest(MMApiWSRequest req, String deviceId, String appId,
            String appSecret, String userId, String authToken, WSRequestNotifyType rnt) {

        // Runs the environment's client hook again before each request, because
        // updateConfiguration may have replaced mHttpClient.
        mIWebServiceENV.getServices().doAnyHttpClientConfig(mHttpClient);

        Exception ex = null;
        HttpEntity respEntity = null;
        MMApiWSResponse resp = null;
        HttpRequestBase httpRequest = null;

        // reqLength adds up URL characters, body sizes and header string lengths. respLength
        // counts the response body bytes read and is logged in the finally block.
        int reqCount = 0, errCount = 0;
        int reqLength = 0;
        int respLength = 0;

        try {

            String serverUrl;
            boolean isSecure = req.isSecure();

            if (isSecure) {
                serverUrl = mMasterServerUrlSSL;
            } else {
                serverUrl = mMasterServerUrlClear;
            }

            // The base URL passed in depends on whether the request is secure, so the URL scheme
            // and port follow req.isSecure().
            String url = req.getUrl(serverUrl, appId, deviceId, null);
            reqLength += url.length(); // for the URL

            MMApiWSRequest.HttpRequestType reqtype = req.getHttpRequestType();

            // here we check whether the operation type is specified as part of
            // the request
            if (reqtype != MMApiWSRequest.HttpRequestType.NONE) {
                // With an explicit method type, PUT and POST get an entity only when the request
                // has data. GET and DELETE never get a body.
                switch (reqtype) {
                    case PUT:
                        HttpPut putReq = new HttpPut(url);
                        httpRequest = putReq;
                        if (req.hasData()) {
                            putReq.setEntity(req.getEntity());
                            reqLength += req.getBodySize();
                        }
                        break;
                    case POST:
                        HttpPost postReq = new HttpPost(url);
                        httpRequest = postReq;
                        if (req.hasData()) {
                            postReq.setEntity(req.getEntity());
                            reqLength += req.getBodySize();
                        }
                        break;
                    case GET:
                        HttpGet getReq = new HttpGet(url);
                        httpRequest = getReq;
                        break;
                    case DELETE:
                        HttpDelete deleteReq = new HttpDelete(url);
                        httpRequest = deleteReq;
                        break;
                    // Any other enum value is logged and sent as a GET.
                    default:
                        mLog.e(LOG_TAG, "doRequest(): invalid http method specified: " + reqtype);
                        mLog.d(LOG_TAG, "doRequest(): using HTTP GET as the default method type ");
                        httpRequest = new HttpGet(url);
                }
            } else { // fall back to the older way of specifying request types
                // Older requests that name no method become a POST when they carry data and a GET
                // otherwise.
                if (req.hasData()) {
                    HttpPost r = new HttpPost(url);
                    httpRequest = r;
                    r.setEntity(req.getEntity());
                    reqLength += req.getBodySize();
                } else {
                    HttpGet r = new HttpGet(url);
                    httpRequest = r;
                }
            }

            // Connection: close asks for the connection to be closed after the reply rather than
            // kept alive.
            Header header = new BasicHeader("Connection", "close");
            httpRequest.addHeader(header);
            reqLength += getHeaderSize(header);

            // add all the request headers
            List<Header> hdrs = req.getHeaders();
            for (final Header element : hdrs) {
                httpRequest.addHeader(element);
                reqLength += getHeaderSize(element);
            }

            // The signature covers the method and the full URL, so it must be computed after the
            // URL is final. For the same reason the 405 retry signs again with "POST" and the
            // changed URL.
            if (req.useOAuth()) {
                OAuthMessage reqMsg = computeOAuthRequest(httpRequest.getMethod(), url, appId,
                        appSecret, authToken);
                header = new BasicHeader("Authorization", reqMsg.getAuthorizationHeader(""));
                httpRequest.addHeader(header);

                reqLength += getHeaderSize(header);
            }

            mLog.i(LOG_TAG, "doRequest(): url: " + httpRequest.getURI());

            long time = System.currentTimeMillis();
            reqCount++;
            HttpResponse response = mHttpClient.execute(httpRequest);

            String msg = "";

            int statusCode = response.getStatusLine().getStatusCode();

            // HTTP 405 means Method Not Allowed. The first body is drained so its connection is
            // released, then the request is sent once more as a POST carrying both an override
            // query parameter and an override header. No further retry follows.
            if (statusCode == 405) {
                errCount++;
                respEntity = response.getEntity();

                // drain the entity of the rejected request
                byte data[] = null;
                if (respEntity != null) {
                    data = EntityUtils.toByteArray(respEntity);
                    respLength += data.length;
                }
                mLog.i(LOG_TAG, "doRequest(): got http error code 405 - "
                        + "retrying this request as a POST");

                // mark the url with the PUT method override param
                url = url + "&xhttpmethod=PUT";
                // The whole new URL length is added on top of the first one, so reqLength covers
                // both attempts.
                reqLength += url.length();
                HttpPost postReqAlt = new HttpPost(url);
                httpRequest = postReqAlt;

                if (req.hasData()) {
                    postReqAlt.setEntity(req.getEntity());
                    reqLength += req.getBodySize();
                }

                // force close the connection
                header = new BasicHeader("Connection", "close");
                postReqAlt.addHeader(header);
                reqLength += getHeaderSize(header);

                // let the server know this is a PUT
                header = new BasicHeader("X-HTTP-Method-Override",
                        "PUT");
                postReqAlt.addHeader(header);
                reqLength += getHeaderSize(header);

                // add all the request headers
                for (final Header element : hdrs) {
                    postReqAlt.addHeader(element);
                    reqLength += getHeaderSize(element);
                }

                if (req.useOAuth()) {
                    OAuthMessage reqMsg = computeOAuthRequest("POST",
                            url, appId, appSecret, authToken);
                    header = new BasicHeader("Authorization",
                            reqMsg.getAuthorizationHeader(""));
                    postReqAlt.addHeader(header);

                    reqLength += getHeaderSize(header);
                }

                mLog.i(LOG_TAG, "doRequest(): url: " + postReqAlt.getURI());

                long altTime = System.currentTimeMillis();
                reqCount++;
                response = mHttpClient.execute(postReqAlt);

                statusCode = response
                        .getStatusLine()
                        .getStatusCode();
            }

            // The statusCode checked here is the final one, taken after the retry when a retry was
            // made.
            if (statusCode >= 400) {
                errCount++;
            }

            respEntity = response.getEntity();

            byte[] data = null;

            // A non-null separator turns on chunked streaming. The split is made on '\n' bytes;
            // the separator's own value is not compared.
            String chunkSeparator = req.getChunkSeparator();

            // read the response entity
            if (respEntity != null) {
                // Only 200 and 400 bodies are streamed, and only they can be split into chunks.
                // Any other status reads the whole body at once and logs it as text.
                if (statusCode != 200 && statusCode != 400) {
                    // for http error codes other than 200 or 400,
                    // read the whole body at once
                    msg = "doRequest(): error in response: " + statusCode;
                    mLog.i(LOG_TAG, msg);

                    data = EntityUtils.toByteArray(respEntity);

                    respLength += data.length;

                    // An empty body is turned into null, so createResponse gets null when there is
                    // no content.
                    if (data.length == 0) {
                        data = null;
                    }

                    if (data != null) {
                        mLog.i(LOG_TAG, "doRequest(): error in response: " + new String(data));
                    }

                } else {
                    InputStream in = respEntity.getContent();

                    ByteArrayBuffer bab;
                    int readThisTime;

                    // The read buffer and the first accumulator start at mChunkSize bytes.
                    // ByteArrayBuffer grows if a chunk is longer than that.
                    byte[] tData = new byte[mChunkSize];

                    bab = new ByteArrayBuffer(mChunkSize);

                    int chunkCounter = 0;

                    do {
                        readThisTime = in.read(tData);

                        if (readThisTime != -1) {
                            if (chunkSeparator != null) {
                                mLog.d(TIME_TAG, "Read " + readThisTime + " bytes");
                                int offset = 0;
                                // every newline-terminated chunk is handed to the listener
                                for (int index = 0; index < readThisTime; index++) {
                                    if (tData[index] == '\n') {
                                        bab.append(tData, offset, index - offset);
                                        // we've found a complete chunk
                                        mLog.d(TIME_TAG, "Packing chunk #: " + chunkCounter);

                                        MMApiWSResponse wsResponse = req.createResponse(
                                                statusCode,
                                                bab.toByteArray());

                                        wsResponse.setMessageFormat(req
                                                .getMessageFormat());

                                        rnt.notifyOfResponse(wsResponse);

                                        mLog.d(TIME_TAG, "Chunk #: " + chunkCounter++ + " sent");

                                        bab = new ByteArrayBuffer(mChunkSize);
                                        offset = index + 1;
                                    }
                                }
                                bab.append(tData, offset, readThisTime - offset);
                            } else {
                                bab.append(tData, 0, readThisTime);
                            }
                        }
                    } while (readThisTime != -1);

                    // In chunked mode this holds only the bytes after the last newline. That is
                    // often empty, in which case it becomes null.
                    data = bab.toByteArray();

                    respLength += data.length;

                    if (data.length == 0) {
                        data = null;
                    }

                }
            }

            // The response gets the final status code and the data left after reading.
            resp = req.createResponse(statusCode,
                    data);

            resp.setMessageFormat(req.getMessageFormat());

        } catch (RuntimeException e) {
            ex = e;

            if (httpRequest != null) {
                // Release the connection.
                httpRequest.abort();
            }
        } catch (final ChunkedInputStream.BadSignatureException e) {
            // Stream signature and length errors, and OAuth problems, are rewrapped as the
            // service's own exception types. Every other exception is stored as it is.
            ex = new BlurBadSignatureException(e.toString());
        } catch (final ItemListInputStream.IllegalLengthException e) {
            ex = new BlurIllegalLengthException(e.toString());
        } catch (OAuthProblemException e) {
            ex = new BlurOAuthException(e.getMessage(), e.getCause());
        } catch (Exception e) {
            ex = e;

        } finally {
            // Consuming what is left of the body frees the connection for the manager. A failure
            // at this point replaces any exception recorded earlier.
            if (respEntity != null) {
                try {
                    respEntity.consumeContent();
                } catch (Exception e) {
                    ex = e;
                }
            }

            // If nothing was built, a response with status 0 and no data is created, so the caller
            // still gets an object carrying the request key and any exception.
            if (resp == null) {
                resp = req.createResponse(0, null);
            }

            resp.setReqKey(req.getReqKey());

            mLog.d(LOG_TAG, "doRequest(): " + req.getRootUrl() + " resp length: " + respLength);
        }

        if (ex != null) {
            mLog.e(LOG_TAG, "doRequest(): got exception: " + ex);
            resp.setException(ex);
        }

        return resp;
    }

    /**
     * Measures a header by the length of its toString form. For example, "Connection: close" gives
     * 17 characters. A null header counts as 0.
     */
    private int getHeaderSize(final Header header) {
        String data = null;

        if (header != null) {
            data = header.toString();
        }

        return data != null ? data.length() : 0;
    }

    /**
     * Sign the request URL with OAuth.
     */
    private OAuthMessage computeOAuthRequest(String type,
            String url, String appId, String appSecret, String authToken)
            throws IOException, OAuthException, URISyntaxException {
        // The consumer has no callback URL or service provider, and the accessor holds only the
        // access token, with no request token or token secret. The timestamp is set first so that
        // addRequiredParameters keeps it, then that call fills in the remaining OAuth parameters.
        // For example, a clock of 1,000,000 s with a skew of -30 gives 999,970.
        OAuthConsumer consumer = new OAuthConsumer(null, appId, appSecret, null);
        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.accessToken = authToken;
        accessor.requestToken = null;
        accessor.tokenSecret = null;
        OAuthMessage request = new OAuthMessage(type, url, null);

        request.addParameter("oauth_timestamp",
                String.valueOf((System.currentTimeMillis() / 1000) + mTimeSkew));
        request.addRequiredParameters(accessor);
        return request;
    }

    /**
     * @return Returns the mOverrideSecure.
     */
    public boolean usingSSLOverride() {
        return mOverrideSecure;
    }

    private void constructMasterUrl() {
        String master = mConfig.getMmiApiBaseUrl();
        // if the MMI URL contains the port, we don't want the default SSL port
        // to be appended
        if (master.contains(":")) {

            mLog.d(LOG_TAG,
                    "constructMasterUrl(): MMI URL already contains port, not adding "
                            + "default ssl/clear ports to url: " + master);
            mMasterServerUrlSSL = SECURE_PREFIX + master;
            mMasterServerUrlClear = CLEAR_PREFIX + master;
        } else {
            mMasterServerUrlSSL = SECURE_PREFIX + master + ":" + SECURE_PORT;
            mMasterServerUrlClear = CLEAR_PREFIX + master;
        }
    }

    /**
     * Returns null without sending anything. Requests are sent through executeRequest or
     * doRequestWithCallback.
     */
    @Override
    public MMApiWSResponse doRequest(MMApiWSRequest req, WSRequestNotifyType rnt) {
        return null;
    }

}

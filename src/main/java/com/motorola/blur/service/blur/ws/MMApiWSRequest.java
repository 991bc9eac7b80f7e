/*
 * Holds what one call to the cloud needs: the body bytes, the format that sets its content type,
 * the app and session credentials, the signing flags, extra headers and retry counters. A subclass
 * supplies the root URL, an id and createResponse, which turns a status and body into the matching
 * MMApiWSResponse. Retries are counted in two separate counters: mRetryCount for attempts and
 * another for OAuth signature rejections. The offset and request key are only stored; the response
 * carries the same pair.
 */
package com.motorola.blur.service.blur.ws;

import android.net.Uri;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to the MMApi cloud. Subclasses name its root URL and build its response; the fields
 * say how it is sent (method, body, credentials, retries).
 */
public abstract class MMApiWSRequest {

    /**
     * Decides the content type in getEntity: GPB sends protobuf, anything else JSON.
     */
    public enum MessageFormat {
        JSON, GPB
    }

    public enum HttpRequestType {
        NONE, GET, POST, PUT, DELETE
    }

    protected byte[] mData;
    protected String mAppId;
    protected String mAppSecret;
    protected String mSessionToken;
    protected boolean mUseUserSession = false;
    /**
     * NONE until a subclass picks a method.
     */
    protected HttpRequestType mHttpRequestType = HttpRequestType.NONE;
    protected boolean mUseOAuth = true;
    protected boolean mSignPayloadWithAppSecret = false;
    protected MessageFormat mMessageFormat = MessageFormat.JSON;
    /** Retries after the first attempt; negative retries for ever. */
    protected int mMaxRetries = 0;
    /** Most requests need a provisioned device and are signed with its session token. */
    protected boolean mUseGlobalProvisioning = true;

    /**
     * Extra headers in the order added; getHeaders returns this same list, so changes made through
     * it reach the request.
     */
    private final List<Header> mHeaders = new ArrayList<Header>();
    private String mChunkSeparator;
    private int mRetryCount = 0;
    /**
     * Kept apart from mRetryCount: shouldRetry never reads it, so signature rejections do not use
     * up the retries allowed by mMaxRetries.
     */
    private int mOAuthSigInvalidRetryCount = 0;
    private long mOffset = 0;
    private String mReqKey;

    protected abstract String getRootUrl();

    public abstract MMApiWSResponse createResponse(int statusCode, byte[] data);

    public abstract String id();

    /**
     * The server URL, the root URL and the app id as the query: e.g.
     * "https://host:443/v1/dp/legaltext.pb?appid=APP".
     */
    public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
        // Only the app id is escaped with Uri.encode; the server base and root URL are joined as
        // given, with nothing added between them.
        return serverUrlBase + getRootUrl() + "?appid=" + Uri.encode(appId);
    }

    public boolean isSecure() {
        return false;
    }

    public HttpRequestType getHttpRequestType() {
        return mHttpRequestType;
    }

    public MessageFormat getMessageFormat() {
        return mMessageFormat;
    }

    public boolean hasData() {
        // An empty array counts as no data, the same as null.
        return mData != null && mData.length > 0;
    }

    /**
     * The body to sign: the request's data, empty when it has none.
     */
    public byte[] getData() {
        // A fresh empty array for a null body, so callers never get null.
        return mData != null ? mData : new byte[0];
    }

    public int getBodySize() {
        return mData != null ? mData.length : 0;
    }

    public HttpEntity getEntity() {
        // The content type follows mMessageFormat, so a subclass setting GPB must also fill mData
        // with protobuf bytes.
        ByteArrayEntity entity = new ByteArrayEntity(mData);
        entity.setContentType(mMessageFormat == MessageFormat.GPB ? "application/x-protobuf" : "application/json");
        return entity;
    }

    public void addHeader(Header header) {
        mHeaders.add(header);
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    public boolean useOAuth() {
        return mUseOAuth;
    }

    public boolean useUserSession() {
        return mUseUserSession;
    }

    public boolean useGlobalProvisioning() {
        return mUseGlobalProvisioning;
    }

    public boolean getSignPayloadWithAppSecret() {
        return mSignPayloadWithAppSecret;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getToken() {
        return mSessionToken;
    }

    /**
     * A non-null separator makes the response body be handed on line by line.
     */
    public void setChunkSeparator(String separator) {
        mChunkSeparator = separator;
    }

    public String getChunkSeparator() {
        return mChunkSeparator;
    }

    /**
     * Counts an attempt; called before each one.
     */
    public void upRetryCount() {
        mRetryCount++;
    }

    /**
     * Whether another attempt is allowed: always for a negative maximum, else while the attempts
     * made do not exceed the retries allowed.
     */
    public boolean shouldRetry() {
        // Example with mMaxRetries 2: the counts after each attempt are 1, 2 and 3, and
        // shouldRetry answers true, true, false, giving three attempts in all; with 0 there is
        // only one.
        return mMaxRetries < 0 || mRetryCount <= mMaxRetries;
    }

    public int getOAuthSigInvalidRetryCount() {
        return mOAuthSigInvalidRetryCount;
    }

    public void upOAuthSigInvalidRetryCount() {
        mOAuthSigInvalidRetryCount++;
    }

    public long getOffset() {
        return mOffset;
    }

    public void setOffset(long offset) {
        mOffset = offset;
    }

    public String getReqKey() {
        return mReqKey;
    }

    public void setReqKey(String reqKey) {
        mReqKey = reqKey;
    }

    @Override
    public String toString() {
        // Used in logs: the subclass name and its root URL.
        return getClass().getSimpleName() + "(" + getRootUrl() + ")";
    }
}

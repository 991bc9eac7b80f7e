/*
 * Carries one cloud answer: the status, the raw body and the error code derived from them. The
 * constructor maps the status to an error. Only for a failed response with a body does it read the
 * error name, text and blocking timeout from the body's JSON. setException can later replace the
 * error with the exception's and mark the response not ok, keeping what the body gave. The offset,
 * request key and message format are set by the caller after construction.
 */
package com.motorola.blur.service.blur.ws;

import com.motorola.blur.accounts.exception.ErrorTranslator;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A response of the MMApi cloud. The error comes from the HTTP status, or from the exception that
 * stopped the request; a failed response's JSON body may name the cloud's error ("error"), its
 * text ("error_text") and how many seconds such requests are blocked ("blocking_timeout").
 */
public abstract class MMApiWSResponse {

    protected final int mStatusCode;
    protected byte[] mData;
    protected boolean mIsOk = false;
    protected ErrorTranslator.ErrorCodes mError;
    protected Exception mException;
    protected String mErrorMsg;
    protected String mErrorText;

    private long mBlockingTimeout = 0;
    private long mOffset = 0;
    private String mReqKey;
    /**
     * JSON unless the caller sets another format.
     */
    private MMApiWSRequest.MessageFormat mFormat = MMApiWSRequest.MessageFormat.JSON;

    public MMApiWSResponse(int statusCode, byte[] data) {
        mStatusCode = statusCode;
        mData = data;
        // mException is still null here, so the error comes from the status alone.
        mError = _getError();
        // A successful or bodiless response skips the parse, so its message and text stay null and
        // its timeout stays 0.
        if (mError != ErrorTranslator.ErrorCodes.None && data != null) {
            try {
                // Example: a failed status with body {"error":"E","blocking_timeout":60} gives
                // mErrorMsg "E", mErrorText null and a 60 second timeout.
                JSONObject body = new JSONObject(new String(data, StandardCharsets.UTF_8));
                mErrorMsg = body.optString("error", null);
                mErrorText = body.optString("error_text", null);
                mBlockingTimeout = body.optLong("blocking_timeout", 0);
            } catch (JSONException e) {
                // not a JSON error body: the status alone tells the error
            }
        }
    }

    /**
     * The intent action a broadcast response goes out with.
     */
    public abstract String getAction();

    /**
     * The intent category of a broadcast response, null for none.
     */
    public String getIntentCategory() {
        return null;
    }

    /**
     * The error the exception maps to, or else the HTTP status's (None for 200).
     */
    protected ErrorTranslator.ErrorCodes _getError() {
        return mException != null ? ErrorTranslator.toErrorCode(mException)
                : ErrorTranslator.toErrorCode(mStatusCode);
    }

    public ErrorTranslator.ErrorCodes getError() {
        return mError;
    }

    public void setError(ErrorTranslator.ErrorCodes error) {
        mError = error;
    }

    public void setException(Exception e) {
        mException = e;
        // Recomputed because _getError prefers the exception over the status; an mErrorMsg read
        // from the body still wins in getErrorMsg.
        mError = _getError();
        mIsOk = false;
    }

    /**
     * The body as received, null when there was none.
     */
    public byte[] getRawMsgData() {
        return mData;
    }

    public boolean isOk() {
        return mIsOk;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * The cloud's name for the error, or else the name of the error the response carries ("None"
     * on success): the WS proxy's answers always carry one, and their readers (e.g. checkin)
     * rely on it.
     */
    public String getErrorMsg() {
        return mErrorMsg != null ? mErrorMsg : String.valueOf(mError);
    }

    public String getErrorText() {
        return mErrorText;
    }

    /**
     * Seconds that requests of this kind must wait.
     */
    public long getBlockingTimeout() {
        return mBlockingTimeout;
    }

    public void setBlockingTimeout(long seconds) {
        mBlockingTimeout = seconds;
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

    public void setMessageFormat(MMApiWSRequest.MessageFormat format) {
        mFormat = format;
    }

    public MMApiWSRequest.MessageFormat getMessageFormat() {
        return mFormat;
    }
}

/*
 * Response type for item results that adds a one-byte app id, which is 0 until set, reports an
 * empty action, and exposes the inherited raw data.
 */
package com.motorola.blur.service.blur.ws;

public class MMApiWSItemResponse extends MMApiWSResponse {
    private byte mAppId = 0;

    public MMApiWSItemResponse(int statusCode, byte[] data) {
        super(statusCode, data);
    }

    @Override
    public String getAction() {
        return "";
    }

    public void setAppId(byte appId){
        mAppId = appId;
    }

    public byte getAppId(){
        return mAppId;
    }

    public byte[] getData(){
        return mData;
    }
}

package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.CloudConfig;
import com.motorola.blur.service.blur.Configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Posts a signed JSON body to the activation location server, retrying on 5xx replies and I/O
 * errors.
 */
class ActivationLocationUploader {
    // find out if debugging is enabled or disabled
    private static final boolean DEBUG_ENABLED = ActivationLocationService.DEBUG_ENABLED;
    private static final String TAG = "ActivationLocation";

    // http connection default parameters
    private static final int REQUEST_CONNECTION_TIMEOUT = 30 * 1000; // 30 seconds
    private static final int REQUEST_SOCKET_READ_TIMEOUT = 30 * 1000; // 30 seconds

    // basic configuration
    private static final int MAX_RETRIES_IF_ERROR = 5;
    private static final int FIRST_RETRY_WAIT_TIME_IF_ERROR = 5 * 1000; // 5 Seconds

    // retry timer in millis seconds
    private long mLastRetryWaitTimeIfError;

    private Context mContext;

    /**
     * SUCCESSFUL means the server returned 200. RETRY_AFTER_FAILED means every attempt hit a 5xx
     * or I/O error, so a later upload may still work.
     */
    enum Status {
        // notes... if successful = true then retriable must be false.

        SUCCESSFUL(true, false),  // is successfull
        FAILED(false, false),     // is not successfull
        RETRY_AFTER_FAILED(false, true); // is not successfull and will retry

        private boolean mIsSuccessful;
        private boolean mIsRetriable;

        Status(boolean isSuccessful, boolean isRetriable) {
            mIsSuccessful = isSuccessful;
            mIsRetriable = isRetriable;
        }

        boolean isSuccessful() {
            return mIsSuccessful;
        }

        boolean isRetriable() {
            return mIsRetriable;
        }
    }

    // HMAC signing key (placeholder)
    private static final byte[] KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    ActivationLocationUploader(Context context) {
        mContext = context;
        mLastRetryWaitTimeIfError = FIRST_RETRY_WAIT_TIME_IF_ERROR;
    }

    /**
     * HMAC-SHA256 over the body's UTF-8 bytes, the bytes that are sent. The result is Base64
     * without line breaks so it fits on one header line. Returns null if the MAC cannot be set up.
     */
    private String generateSignature(String textToProcess) {
        String signature = null;
        try {
            // Get an hmac_sha256 instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));

            signature = Base64.encodeToString(mac.doFinal(textToProcess.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot get HmacSHA256 algorith!");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid HMAC key!");
        }

        // return the generated signature,  null in case not generated.
        return signature;
    }

    /**
     * QA builds use the compiled-in URL. All other builds read it from the config database.
     */
    private String getUrl() {
        if (CloudConfig.MMAPI_URL_TYPE == Configuration.MMApiUrlType.QA) {
            return Configuration.getActivationLocationUrl();
        }

        return BlurServiceMother.getConfigValue(Configuration.ACTIVATION_LOCATION_URL.dbName());
    }

    /**
     * Blocks the calling thread. On a fresh instance it makes up to 5 attempts, sleeping 5, 10, 20
     * and 40 s between them (75 s in total), plus up to 60 s of timeouts per attempt.
     */
    Status upload(String body) {
        int noOfRetries = 1;
        while (true) {
            // define http client object
            HttpClient httpClient = new DefaultHttpClient();

            // define connection timeout setting - in milliseconds
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                    REQUEST_CONNECTION_TIMEOUT);
            // define socket read timeout setting (socket timeout) - in milliseconds
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), REQUEST_SOCKET_READ_TIMEOUT);

            // Read again on every attempt, so a configuration change takes effect mid-retry.
            String url = getUrl();
            if (DEBUG_ENABLED) {
                Log.d(TAG, "Sending activation location data to server...");
                Log.d(TAG, "url=" + url);
                Log.d(TAG, "body=" + body);
            }
            HttpPost postRequest = new HttpPost(url);

            String signature = generateSignature(body);
            // Retrying would not produce a signature, so this fails at once without a retry.
            if (signature == null) {
                Log.e(TAG, "ERROR - Failed to generate the signature!");
                return Status.FAILED;
            }

            // set a custom header
            postRequest.addHeader("Authorization", "Motorola " + signature);

            if (DEBUG_ENABLED) {
                Log.d(TAG, "Authorization header: Motorola " + signature);
            }

            postRequest.addHeader("Content-Type", "application/json");

            // now, send the actual data...
            try {
                StringEntity entity = new StringEntity(body, "UTF-8");
                postRequest.setEntity(entity);
            } catch (UnsupportedCharsetException e) {
                Log.e(TAG, "ERROR - Unsuported encoding on body." + e);
                return Status.FAILED;
            }

            // execute the post request
            try {
                HttpResponse response = httpClient.execute(postRequest);
                int statusCode = response.getStatusLine().getStatusCode();

                // Only 200 counts as success. Other 2xx, 3xx and 4xx codes all end as FAILED
                // without a retry.
                if (statusCode == HttpStatus.SC_OK) {
                    Log.i(TAG, "Location data sent successfully! [" + url + "]");
                    return Status.SUCCESSFUL;
                } else if (statusCode < 500) {
                    // Under 5xx are client side errors - no need to retry
                    Log.e(TAG, "Request failed - " + statusCode);
                    return Status.FAILED;
                } else {
                    // An error in server (HTTP response 5xx)
                    Log.e(TAG, "Request failed - " + statusCode);
                    // The counter starts at 1, so this check ends the loop on the fifth attempt.
                    if (noOfRetries >= MAX_RETRIES_IF_ERROR) {
                        Log.e(TAG, "ERROR - All retries failed - Could not execute request.");
                        return Status.RETRY_AFTER_FAILED;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Request failed - " + e.toString());
                if (noOfRetries >= MAX_RETRIES_IF_ERROR) {
                    Log.e(TAG, "Exception - All retries failed - Could not execute request.");
                    return Status.RETRY_AFTER_FAILED;
                }
            } finally {
                // Shut down connection manager to release all resources
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            if (DEBUG_ENABLED)
                Log.d(TAG, "Retrying in " + (mLastRetryWaitTimeIfError / 1000) + " seconds ..");
            // Reached only after a 5xx or IOException that still has attempts left.
            SystemClock.sleep(mLastRetryWaitTimeIfError);
            noOfRetries++;
            mLastRetryWaitTimeIfError *= 2;
        }
    }

}

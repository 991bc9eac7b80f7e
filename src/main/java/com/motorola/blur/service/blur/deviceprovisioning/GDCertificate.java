/*
 * Loads a certificate and an RSA private key bundled as raw resources and uses them to produce
 * Base64 strings for a provisioning exchange. getCertificate returns the certificate bytes,
 * Base64-encoded. sign builds deviceId followed by nonce, signs its UTF-8 bytes with SHA256withRSA
 * and returns the Base64 signature. Both resources are read through readRawResource and cached in
 * fields after the first success, and checked failures are rethrown as GDCException with a
 * message.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.motorola.ccc.cce.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class GDCertificate {
    private static final String TAG = GDCertificate.class.getSimpleName();
    /**
     * Chunk size for copying a resource; it limits each read, not the size of the resource.
     */
    public static final int BUFFER_SIZE = 2048;

    private final Context mContext;
    private PrivateKey mPrivateKey;
    private byte[] mRawCert;

    public GDCertificate(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls read the resource only once; the cached bytes
     * are encoded again on every call. NO_WRAP keeps the output on one line.
     */
    public synchronized String getCertificate() throws GDCException {
        if (mRawCert == null) {
            try {
                mRawCert = readRawResource(R.raw.cert);
            } catch (IOException e) {
                throw new GDCException("Failed to read cert from raw resource: " + e.getMessage());
            }
        }
        return Base64.encodeToString(mRawCert, Base64.NO_WRAP);
    }

    public String sign(String deviceId, String nonce) throws GDCException {
        try {
            // Plain concatenation with no separator: deviceId "AB" with nonce "12" signs the bytes
            // of "AB12". A null argument becomes the text "null".
            String data = deviceId + nonce;
            Signature sigAlgo = Signature.getInstance("SHA256withRSA");
            sigAlgo.initSign(getPrivateKey());
            sigAlgo.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(sigAlgo.sign(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new GDCException("Failed to read key from resource");
        } catch (NoSuchAlgorithmException e) {
            throw new GDCException("No such signing algorithm: " + e.getMessage());
        } catch (InvalidKeyException e) {
            throw new GDCException("Invalid private key: " + e.getMessage());
        } catch (SignatureException e) {
            throw new GDCException("Failed to sign: " + e.getMessage());
        }
    }

    /**
     * On first use, parses the key resource as PKCS#8 bytes into an RSA key and caches it. It is
     * synchronized for the same reason as getCertificate. If parsing throws, the field stays null
     * and the next call tries again.
     */
    private synchronized PrivateKey getPrivateKey()
            throws GDCException {
        if (mPrivateKey == null) {
            try {
                byte[] rawKey = readRawResource(R.raw.key);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(rawKey);
                KeyFactory keyFactory;
                keyFactory = KeyFactory.getInstance("RSA");
                mPrivateKey = keyFactory.generatePrivate(keySpec);
            } catch (IOException e) {
                throw new GDCException("Failed to read key from resource");
            } catch (NoSuchAlgorithmException e) {
                throw new GDCException("No such key algorithm: " + e.getMessage());
            } catch (InvalidKeySpecException e) {
                throw new GDCException("Invalid key spec: " + e.getMessage());
            }
        }
        return mPrivateKey;
    }

    /**
     * Copies the whole resource into memory in BUFFER_SIZE chunks until read returns -1 at end of
     * stream. The stream is closed in finally even if a read throws; a failure to close is only
     * logged, so it never replaces the read's own exception.
     */
    private byte[] readRawResource(int resId) throws IOException {
        InputStream is = mContext.getResources().openRawResource(resId);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close raw resource");
            }
        }

        return baos.toByteArray();
    }

    /**
     * A non-static inner class, so each exception belongs to a GDCertificate instance, and code
     * outside can create one only through such an instance.
     */
    public class GDCException extends Exception {
        public GDCException(String msg) {
            super(msg);
        }
    }
}

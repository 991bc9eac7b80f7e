/*
 * Computes and compares HMAC-SHA1 signatures for stream chunks, keyed by the UTF-8 bytes of an
 * auth token. calculate feeds the MAC every field of a chunk, and each variable field is preceded
 * by its length as a 4-byte big-endian int, so the chunk writer and the chunk reader derive the
 * same bytes from the same fields. compare then checks a received signature against one computed
 * here.
 */
package com.motorola.blur.chunking.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ChunkSignature {
    private static final byte[] EMPTY_SIGNATURE = new byte[0];
    private static final String MAC_NAME = "HmacSHA1";

    public static byte[] calculate(String authToken, String dataKey, int chunkOffset, byte[] data,
            int dataOffset, int dataLength, byte[] padding) throws InvalidKeyException {

        // With no token there is nothing to key the MAC with, so the result is a zero-length
        // array; compare matches that only against another zero-length signature.
        if (authToken == null || authToken.length() == 0) {
            return EMPTY_SIGNATURE;
        }

        Mac mac = null;
        try {
            mac = Mac.getInstance(MAC_NAME);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        try {
            SecretKey key = new SecretKeySpec(authToken.getBytes("UTF-8"), MAC_NAME);
            mac.init(key);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // One 4-byte buffer is reused: putInt(0, ...) overwrites it in place, and each update
        // consumes its bytes before the next write. Example: key "ab", offset 0, three data bytes
        // and no padding feed 00000002, 'a', 'b', 00000000, 00000003, the three bytes, then
        // 00000000.
        final ByteBuffer buffer = ByteBuffer.allocate(4);

        // update the hash with the key length then the key
        int keyLen = (dataKey != null) ? dataKey.length() : 0;
        mac.update(buffer.putInt(0, keyLen).array());
        if (keyLen > 0) {
            try {
                mac.update(dataKey.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        /* Update the hash with all the data included in the chunk */
        mac.update(buffer.putInt(0, chunkOffset).array());
        mac.update(buffer.putInt(0, dataLength).array());
        if(dataLength > 0) {
            mac.update(data, dataOffset, dataLength);
        }

        int paddingLength = (padding != null) ? padding.length : 0;
        mac.update(buffer.putInt(0, paddingLength).array());
        if (paddingLength > 0) {
            mac.update(padding);
        }

        return mac.doFinal();
    }

    /**
     * Arrays of different lengths never match. Both arguments must be non-null. Every byte is
     * compared, so the time taken does not tell where a wrong signature differs.
     */
    public static boolean compare(byte sigone[], byte sigtwo[]) {
        int diff = 0;
        if(sigone.length == sigtwo.length) {
            for(int i = 0; i < sigone.length; i++) {
                diff |= sigone[i] ^ sigtwo[i];
            }
        } else {
            return false;
        }
        return diff == 0;
    }
}

/*
 * Hex encoding helper for byte arrays.
 */
package com.motorola.blur.service.blur;

public final class SRPUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private SRPUtil() {
    }

    /**
     * Two lower-case hex digits per byte: {0x0f, 0xa0} gives "0fa0".
     */
    public static String tohex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift strips sign extension: byte 0xa0 is negative, yet (b >> 4)
            // & 0xf still gives 10, which indexes 'a'.
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the maker's string utility library: only what this app calls.
 */
package com.motorola.blur.util;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The text as it may go into a log: the first character and what follows an '@' stay, the rest
     * becomes '*' ("jane@example.com" gives "j***@example.com"). Null gives "null".
     */
    public static String obfuscate(String text) {
        if (text == null || text.isEmpty()) {
            return String.valueOf(text);
        }
        int at = text.indexOf('@');
        int end = at < 0 ? text.length() : at;
        StringBuilder out = new StringBuilder(text.length());
        out.append(text.charAt(0));
        for (int i = 1; i < end; i++) {
            out.append('*');
        }
        return out.append(text.substring(Math.max(end, 1))).toString();
    }
}

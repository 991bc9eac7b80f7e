/*
 * Stand-in for the maker's I/O utility library: only what this app calls.
 */
package com.motorola.blur.util.io;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    private IOUtils() {
    }

    /** Closes c, if any, ignoring a failure to close. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do about it
            }
        }
    }
}

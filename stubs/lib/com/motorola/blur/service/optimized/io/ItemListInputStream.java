/*
 * Stand-in for the maker's optimized I/O library: only what this app names.
 */
package com.motorola.blur.service.optimized.io;

import java.io.IOException;

public final class ItemListInputStream {
    private ItemListInputStream() {
    }

    /**
     * An item's length field does not fit the data that follows it.
     */
    public static class IllegalLengthException extends IOException {
        private static final long serialVersionUID = 1L;

        public IllegalLengthException(String msg) {
            super(msg);
        }
    }
}

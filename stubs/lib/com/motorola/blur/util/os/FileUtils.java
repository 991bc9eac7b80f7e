/*
 * Stand-in for the maker's OS utility library: only what this app calls.
 */
package com.motorola.blur.util.os;

import android.system.ErrnoException;
import android.system.Os;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Sets the file's mode and, when uid or gid is not negative, its owner; 0 on success, -1 when
     * either fails.
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        try {
            Os.chmod(path, mode);
            if (uid >= 0 || gid >= 0) {
                Os.chown(path, uid, gid);
            }
            return 0;
        } catch (ErrnoException e) {
            return -1;
        }
    }
}

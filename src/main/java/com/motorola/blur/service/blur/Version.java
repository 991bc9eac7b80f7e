/*
 * Parses a dot-separated build version string into its numeric and text parts. Anything malformed
 * is rejected with IOException, so callers can treat a bad string as absent.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;

/**
 * A build version string of the form Blur_Version.major.minor.build.hwType.carrier.language.geography,
 * e.g. "Blur_Version.1.0.8.MB200.T-Mobile.en.US".
 */
public final class Version {
    private static final String PREFIX = "Blur_Version";

    private final int mMajor;
    private final int mMinor;
    private final int mBuild;
    private final String mHardwareType;
    private final String mCarrier;
    private final String mGeography;

    private Version(int major, int minor, int build, String hwType, String carrier, String geography) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
        mHardwareType = hwType;
        mCarrier = carrier;
        mGeography = geography;
    }

    /**
     * Throws IOException for anything that is not of that form: a null string, another prefix, a
     * part count other than eight, an empty part or a non-numeric version number.
     */
    public static Version fromString(String version) throws IOException {
        if (version == null) {
            throw new IOException("no version string");
        }
        // A limit of -1 keeps trailing empty strings, so a string ending in a dot yields nine
        // parts and is rejected instead of being silently trimmed.
        String[] parts = version.split("\\.", -1);
        if (parts.length != 8 || !PREFIX.equals(parts[0])) {
            throw new IOException("malformed version string: " + version);
        }
        // Part 0 was already checked against the prefix; every other part must be non-empty,
        // including the language at index 6, which is not stored.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                throw new IOException("empty part in version string: " + version);
            }
        }
        try {
            // Parts 1 to 3 must be integers; a value such as "1a" throws NumberFormatException,
            // which is rethrown as IOException.
            return new Version(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), parts[4], parts[5], parts[7]);
        } catch (NumberFormatException e) {
            throw new IOException("non-numeric version number: " + version);
        }
    }

    public int getBuildNumber() {
        return mBuild;
    }

    /**
     * A development build's stand-in version, 0.0.x, rather than a released one.
     */
    public boolean isDefault() {
        return mMajor == 0 && mMinor == 0;
    }

    public String getHardwareType() {
        return mHardwareType;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getGeography() {
        return mGeography;
    }
}

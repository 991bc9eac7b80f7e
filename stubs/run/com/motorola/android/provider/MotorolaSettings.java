/*
 * Stand-in for the phone platform's Motorola settings class (com.motorola.android.provider), which
 * the app reaches by reflection; it is on the run's class path only, as the platform's is on a
 * phone. The values live in the system settings table; a change is announced on the setting's
 * URI, as the platform's provider does.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

public final class MotorolaSettings {
    public static final String AUTHORITY = "com.motorola.android.providers.settings";

    private MotorolaSettings() {
    }

    public static int getInt(ContentResolver cr, String name, int def) {
        return Settings.System.getInt(cr, name, def);
    }

    /** Throws Settings.SettingNotFoundException for a setting that was never set. */
    public static int getInt(ContentResolver cr, String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(cr, name);
    }

    public static boolean putInt(ContentResolver cr, String name, int value) {
        boolean stored = Settings.System.putInt(cr, name, value);
        cr.notifyChange(getUriFor(name), null);
        return stored;
    }

    public static Uri getUriFor(String name) {
        return Uri.parse("content://" + AUTHORITY + "/settings/" + name);
    }
}

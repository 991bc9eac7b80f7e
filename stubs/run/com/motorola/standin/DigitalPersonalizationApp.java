/*
 * Stand-in for the digital-personalization app (package com.motorola.digitalpersonalization): it
 * is installed, its provider (content://com.motorola.digitalpersonalization.dpprovider/bootstrap)
 * gives the bootstrap id and secret the user entered in it, and its DpReceiver keeps the
 * personalization info broadcasts it gets. Tests (and the start) install it.
 */
package com.motorola.standin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class DigitalPersonalizationApp {
    public static final String PACKAGE = "com.motorola.digitalpersonalization";
    public static final String ACTION_PERSONALIZATION_INFO =
            "com.motorola.cce.personalization.ACTION_PERSONALIZATION_INFO";

    /** The personalization info broadcasts the app's DpReceiver got. */
    public final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    private DigitalPersonalizationApp() {
    }

    /** Installs the app holding the bootstrap id and secret the user entered. */
    public static DigitalPersonalizationApp install(Application app, String bootstrapId, String secret) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        DpProvider provider = Robolectric.setupContentProvider(DpProvider.class, PACKAGE + ".dpprovider");
        provider.mId = bootstrapId;
        provider.mSecret = secret;
        DigitalPersonalizationApp dp = new DigitalPersonalizationApp();
        app.registerReceiver(dp.new DpReceiver(), new IntentFilter(ACTION_PERSONALIZATION_INFO));
        return dp;
    }

    /** The app's receiver of personalization info. */
    public final class DpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    /** The app's bootstrap provider: one row, bootstrap_id and bootstrap_secret. */
    public static final class DpProvider extends ContentProvider {
        volatile String mId;
        volatile String mSecret;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = projection != null ? projection : new String[] { "bootstrap_id", "bootstrap_secret" };
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = "bootstrap_id".equals(columns[i]) ? mId : "bootstrap_secret".equals(columns[i]) ? mSecret : null;
            }
            c.addRow(row);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}

/*
 * Stand-in for the notification app's provider: the notifications it has received, each with an
 * id and a process state (NotificationsContent). Tests register it under its authority with
 * install(), add rows and send the app's NEW_NOTIFICATION broadcast.
 */
package com.motorola.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.motorola.ccc.notification.NotificationsContent;

import org.robolectric.Robolectric;

/**
 * Keeps notification rows in an in-memory SQLite table of id and process state; every query,
 * insert, update and delete goes to that one table whatever URI is given.
 */
public final class NotificationProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    public static NotificationProvider install() {
        return Robolectric.setupContentProvider(NotificationProvider.class, NotificationsContent.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE notifications (" + NotificationsContent.ID + " INTEGER PRIMARY KEY, "
                + NotificationsContent.PROCESS_STATE + " INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query("notifications", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(NotificationsContent.CONTENT_URI, mDb.insert("notifications", NotificationsContent.ID, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("notifications", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("notifications", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

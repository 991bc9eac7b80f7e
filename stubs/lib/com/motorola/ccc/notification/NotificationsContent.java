/*
 * Stand-in for the notification app's provider contract: where its notifications are and the
 * columns of a notification.
 */
package com.motorola.ccc.notification;

import android.net.Uri;

public final class NotificationsContent {
    public static final String AUTHORITY = "com.motorola.ccc.notification";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");
    public static final String ID = "_ID";
    /** 2 once the notification's checkin went up */
    public static final String PROCESS_STATE = "NOTIFICATION_PROCESS_STATE";

    private NotificationsContent() {
    }
}

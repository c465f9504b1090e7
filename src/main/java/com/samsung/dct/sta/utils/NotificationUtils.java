/*
 * Builds and posts status-bar notifications after trimming and shortening title and message, with
 * vibration and sound taken from default shared preferences. The shorter displayNotification
 * overloads supply an id from a static counter and a null action, then reach the full form.
 * isNotificationShowing asks the NotificationManager for active notifications on API levels above
 * 23 and otherwise reads a boolean stored through FileUtils under IS_NOTIFICATION_SHOWING.
 */
package com.samsung.dct.sta.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {

    private final static String LOG_TAG = NotificationUtils.class.getSimpleName();

    /**
     * Next id for the id-less overload; it starts at 1000, advances after each use and, being a
     * static field, restarts with the process.
     */
    private static int notificationId = 1000;

    public static final String SETTINGS_VIBRATE = "pref_vibrate";
    public static final String SETTINGS_RINGTONE = "pref_ringtone";
    /**
     * Used when the ringtone preference has no stored value.
     */
    private static final String DEFAULT_RINGTONE = "content://settings/system/notification_sound";

    private static final String SUSPENSIONS = "...";
    /**
     * Limits include the three-character ellipsis, so a shortened message keeps 77 original
     * characters and a shortened title keeps 27.
     */
    private static final int MSG_MAX_LEN = 80;
    private static final int TITLE_MAX_LEN = 30;

    private static final int NOTIFICATION_BASE = 0x10000000;

    /**
     * Equals 0x100000CA, since 202 is 0xCA.
     */
    public static final int NOTIFICATION_UPDATE_APP = (NOTIFICATION_BASE + 202);

    private static final int NOTIFICATION_ERROR = (NOTIFICATION_BASE + 1);
    private static final int NOTIFICATION_NORMAL = (NOTIFICATION_BASE + 2);
    private static final int NOTIFICATION_LAST = (NOTIFICATION_BASE + 3);

    /**
     * Milliseconds of vibration, used as the "on" time after a zero delay in the pattern built
     * below.
     */
    private static final int VIBRATE_TIME_INTERVAL = 500;

    public static void displayNotification(Context context, int icon, String title, String message, android.app.PendingIntent resultIntent, boolean autoincrement) {
        // Post-increment: the first call posts with id 1000 and getCrtNotificationId then returns
        // 1001.
        displayNotification(context, notificationId ++, icon, title, message, resultIntent, autoincrement);
    }

    public static void displayNotification(Context context, int id, int icon, String title, String message, android.app.PendingIntent resultIntent, boolean autoincrement) {
        displayNotification(context, id, icon, title, message, resultIntent, autoincrement, null );
    }

    public static void displayNotification(Context context, int id, int icon, String title, String message, android.app.PendingIntent resultIntent, boolean autoincrement, NotificationCompat.Action action) {
        Log.d(LOG_TAG, "displayNotification: preparing");

        // A null or blank title or message aborts before anything is posted; the two-argument
        // Log.e used here writes even when the log mask refuses errors.
        if ((title == null) || (title.trim().isEmpty())) {
            Log.e(LOG_TAG, "displayNotification: no title to display");
            return;
        }

        if ((message == null) || (message.trim().isEmpty())) {
            Log.e(LOG_TAG, "displayNotification: no message to display");
            return;
        }

        title = title.trim();
        if (title.length() > TITLE_MAX_LEN) {
            // A 35-character title becomes its first 27 characters plus "...", exactly 30.
            title = title.substring(0, TITLE_MAX_LEN - SUSPENSIONS.length()) + SUSPENSIONS;
        }

        message = message.trim();
        if (message.length() > MSG_MAX_LEN) {
            message = message.substring(0, MSG_MAX_LEN - SUSPENSIONS.length()) + SUSPENSIONS;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long[] vibration = null;
        if (preferences.getBoolean(SETTINGS_VIBRATE, false) == true) {
            // Pattern is wait 0 ms, then vibrate 500 ms; with the preference off, the array stays
            // null and is passed as is.
            vibration = new long[]{0L, VIBRATE_TIME_INTERVAL};
        }

        // A stored ringtone string is parsed without checks; the default points at the system
        // notification sound setting.
        Uri alarmSound = Uri.parse(preferences.getString(SETTINGS_RINGTONE, DEFAULT_RINGTONE));

        // The autoincrement flag drives two settings: true cancels the notification on tap and
        // leaves it not ongoing, while false makes it ongoing and keeps it after a tap.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(icon)
                        .setAutoCancel(autoincrement)
                        .setContentIntent(resultIntent)
                        .setVibrate(vibration)
                        .setSound(alarmSound)
                        .setOngoing(autoincrement == false)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (action != null) {
            // Only the action's icon, title and intent are copied into a new button;
            // setOnlyAlertOnce stops re-posts under the same id from sounding or vibrating again.
            mBuilder.addAction(action.icon, action.title, action.actionIntent);
            mBuilder.setOnlyAlertOnce(true);
        }

        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under an id that is already showing replaces that notification.
        if (notificationMgr != null) {
            notificationMgr.notify(id, mBuilder.build());
        }
    }
	
	public static int getCrtNotificationId() {
		return notificationId;
	}

    public static final String IS_NOTIFICATION_SHOWING = "isNotificationShowing";

    // Newer APIs query active notifications; older ones fall back to a stored flag
    @SuppressLint("NewApi")
    public static boolean isNotificationShowing(Context context, int id) {
        // getActiveNotifications exists from API 23, but this branch starts at 24, so API 23 also
        // reads the stored flag.
        if (Build.VERSION.SDK_INT > 23) {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] allNotification = notificationMgr.getActiveNotifications();
            // Only the id is compared, so a notification with that id under any tag counts as
            // showing.
            for (StatusBarNotification sbn : allNotification) {
                if (sbn.getId() == id) {
                    return true;
                }
            }
            return false;
        } else {
            // Reflects whatever was last written under this key, not what the status bar currently
            // shows.
            return FileUtils.getBoolFromPrefs(context, IS_NOTIFICATION_SHOWING);
        }
    }
}

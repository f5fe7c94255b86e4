/*
 * Reschedules the next alarm on every broadcast it receives and records the platform version in
 * preferences. When the stored version is below Android 10 and the device now runs Android 10 or
 * later, it posts a notification whose button sends a broadcast to EraseAppDataReceiver. The
 * current version is then stored, so the notice appears only once for each such upgrade.
 */
package com.dratara.base.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;

import unnamed.AlarmScheduler;
import unnamed.AppResources;
import unnamed.LogUtil;

/**
 * Broadcast Receiver, that sets the next alarm time.
 */
public class BootReceiver extends BroadcastReceiver {
    private static String logTag = BootReceiver.class.getSimpleName();
    private static String versionKey = "ANDROID_VERSION";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug(logTag, "onReceive()");
        SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        try {
            AlarmScheduler.rescheduleNextAlarm(prefs, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (needsDataClear(prefs) && isAndroidQOrLater()) {
            showClearAppNotification(context);
        }
        // Written on every receive, after the check, so the next run compares against this
        // version.
        prefs.edit().putInt(versionKey, Build.VERSION.SDK_INT).apply();
    }

    private void showClearAppNotification(Context context) {
        // An explicit broadcast to EraseAppDataReceiver. Request code 0 and flags 0 reuse any
        // matching pending intent as it is.
        PendingIntent confirmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, EraseAppDataReceiver.class), 0);

        Notification notification = new Notification.Builder(context, "StartAlarmInfoChannel")
                .setSmallIcon(AppResources.drawable.ic_logo_notif)
                .setContentTitle(context.getString(AppResources.string.app_name))
                .setContentText(context.getString(AppResources.string.show_clear_app_notification_title))
                .setStyle(new Notification.BigTextStyle().bigText(context.getString(AppResources.string.show_clear_app_notification_text)))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .addAction(AppResources.drawable.ic_delete_white_48dp, context.getString(AppResources.string.show_clear_app_notification_action_clear_data), confirmIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(2984, notification);
        }
    }

    protected boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private boolean needsDataClear(SharedPreferences prefs) {
        // A stored 28 gives true and a stored 29 gives false. With no stored value, as on the
        // first run, contains is false and no notice is shown.
        return prefs.contains(versionKey) && prefs.getInt(versionKey, 0) < Build.VERSION_CODES.Q;
    }
}

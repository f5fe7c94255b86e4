/*
 * Handles alarm broadcasts. Three action strings from notification buttons turn off the status-bar
 * notification, skip the next alarm or undo that skip, each working on the shared preferences
 * through AlarmScheduler. Any other intent counts as the alarm firing: a wake lock turns the
 * screen on, and the alarm activity opens with the "alarm" extra copied from the broadcast. From
 * Android 10 on, the next alarm is rescheduled first and the activity is launched through a
 * full-screen notification, because background apps there may not start activities; older versions
 * start it directly.
 */
package com.dratara.base.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.dratara.base.AlarmActivity;

import org.json.JSONException;

import unnamed.AlarmScheduler;
import unnamed.AppResources;
import unnamed.LogUtil;

/**
 * BroadcastReceiver for the alarm. Starts the alarm activity or handles the notification actions.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so a later broadcast can release a lock still held from an earlier one. Each firing
     * replaces it.
     */
    public static PowerManager.WakeLock wakeLock = null;

    private static String logTag = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug(logTag, "onReceive()");

        // BootReceiver opens the same preferences file name.
        SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        if ("BaseApplication.RemoveStatusBarIcon".equals(intent.getAction())) {
            // disable the notification
            prefs.edit().putBoolean("showNotifications", false).commit();
            try {
                // reschedule next alarm
                AlarmScheduler.rescheduleNextAlarm(prefs, context);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        } else if ("BaseApplication.SkipNextAlarm".equals(intent.getAction())) {
            LogUtil.logDebug(logTag, "skip next alarm button pressed");
            AlarmScheduler.skipNextAlarm(prefs, context);
        }else if ("BaseApplication.UnSkipNextAlarm".equals(intent.getAction())) {
            LogUtil.logDebug(logTag, "unskip next alarm button pressed");
            AlarmScheduler.unskipNextAlarm(prefs, context);
        }
        else {
            LogUtil.logDebug(logTag, "start Activity");
            // SDK_INT greater than P means Android 10 or later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A lock that is still held is released first, so this receiver holds at most one
                // lock at a time.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the
                // partial lock keeps the CPU running.
                wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "alarmclock:AlarmReceiverWL");
                // The 30000 ms timeout releases the lock by itself.
                wakeLock.acquire(30 * 1000L);

                try {
                    // The next alarm is scheduled before the activity is shown. A JSONException
                    // only prints a trace, and the alarm still shows.
                    AlarmScheduler.rescheduleNextAlarm(prefs, context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent alarmActivity;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // Looks for an AlarmActivity class in the running app's package and falls back
                    // to the base AlarmActivity when the class or the package info cannot be
                    // found.
                    alarmActivity = new Intent(context, Class.forName(packageInfo.packageName + ".AlarmActivity"));
                }catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    alarmActivity = new Intent(context, AlarmActivity.class);
                }
                alarmActivity.putExtra("alarm",
                        intent.getStringExtra("alarm"));
                alarmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // With request code 0 and UPDATE_CURRENT, a matching pending intent is reused with
                // its extras replaced, so the newest alarm JSON is delivered.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alarmActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                // The full-screen intent with high priority lets the system launch the activity
                // directly from the notification.
                Notification notification = new Notification.Builder(context, "StartAlarmInfoChannel")
                        .setSmallIcon(AppResources.drawable.ic_logo_notif)
                        .setContentTitle(context.getString(AppResources.string.app_name))
                        .setContentText(context.getString(AppResources.string.alarmActivity_startForeground_Text))
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setOngoing(true)
                        .setFullScreenIntent(pendingIntent, true)
                        .build();
                // Adds insistent to the flags set by the builder, so the ongoing flag stays.
                notification.flags |= Notification.FLAG_INSISTENT;

                LogUtil.logDebug(logTag, "start Activity with notify");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1983, notification);
            } else {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "alarmclock:AlarmReceiverWL");
                // On this path the lock has no timeout; it stays held until it is released through
                // the static field.
                wakeLock.acquire();
                Intent alarmActivity;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    alarmActivity = new Intent(context, Class.forName(packageInfo.packageName + ".AlarmActivity"));
                }catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    alarmActivity = new Intent(context, AlarmActivity.class);
                }

                LogUtil.logDebug(logTag, "start Activity with context");
                // Pass the alarm on to the activity
                alarmActivity.putExtra("alarm",
                        intent.getStringExtra("alarm"));
                alarmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Versions before Android 10 allow a receiver to start an activity. NEW_TASK is
                // required because the context is not an Activity.
                context.startActivity(alarmActivity);
                Log.d(logTag, "start activity from receiver");
                Log.d(logTag, "start activity kill wakelock");
            }
        }
    }

}

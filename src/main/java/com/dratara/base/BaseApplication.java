/*
 * Sets up process-wide services once per app start: crash reporting, file logging, the shared
 * preferences store, notification channels, a first-launch install date, the next alarm's schedule
 * and analytics. The steps run in a fixed order in onCreate. prefs must be assigned before the
 * timestamp, alarm and analytics steps because each of them reads it. getPrefs hands this same
 * SharedPreferences instance to callers and returns null until onCreate has run.
 */
package com.dratara.base;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.dratara.base.gdpr.ConsentActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONException;

import unnamed.AlarmScheduler;
import unnamed.AppResources;
import unnamed.LogUtils;
import unnamed.TimestampStore;

@ReportsCrashes
public class BaseApplication extends MultiDexApplication {
    private static String TAG = "BaseApplication";
    private SharedPreferences prefs;
    private TimestampStore settings;

    public SharedPreferences getPrefs() {
        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting: BaseActivity switches ACRA's ErrorReporter on or off by consent.
        ACRA.init(this);
        /*
         * Setup log file
         */
        File logDir = LogUtils.getLogDir(this);
        try {
            // The size argument is 10 × 1024 × 1024 = 10,485,760 bytes. An IOException is only
            // logged, and startup goes on without that log setup.
            LogUtils.init(this, logDir, "dratara_log", 1024*1024*10, false);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        prefs = getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);

        this.createNotificationChannels();

        // Cancel the notification with id 2
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);

        this.settings = new TimestampStore(this.prefs);
        // The date is written only when absent, so it keeps the first launch. It is rounded down
        // to local midnight: a first start at 14:37:12.345 stores that day's 00:00:00.000 as epoch
        // milliseconds.
        if (!settings.hasTimestamp("installdate")) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            settings.setTimestamp("installdate", calendar.getTimeInMillis());
        }

        try {
            // Runs after prefs is set because rescheduling is given this app's prefs; a
            // JSONException is logged and startup continues.
            this.initDefaults();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        /*
         * FB Analytics
         */
        AppEventsLogger.activateApp(this);

        /*
         * Firebase Analytics
         */
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection stays enabled when the analytics preference has never been written.
        firebaseAnalytics.setAnalyticsCollectionEnabled(this.prefs.getBoolean(ConsentActivity.analyticsPref, true));
    }

    public void createNotificationChannels() {
        // Channels exist only from API 26 (O); earlier releases skip all of this. Creating them on
        // each start keeps the ids present, and Android keeps an existing channel's importance and
        // sound instead of resetting them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

            // For this one package name the two alarm channels are skipped, and only the
            // information channel is created.
            if (!this.getPackageName().equals("com.waave_radio.app")) {
                Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + AppResources.raw.void_sound); // Uri for void sound
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // Low importance, with a silent sound resource played under notification usage.
                NotificationChannel alarmsChannel = new NotificationChannel("AlarmsChannel", "Alarm", NotificationManager.IMPORTANCE_LOW);
                alarmsChannel.setSound(soundUri, audioAttributes);
                notificationManager.createNotificationChannel(alarmsChannel);

                soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + AppResources.raw.classic_alarm); // Uri for classic alarm sound

                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                // High importance, with the alarm sound under USAGE_ALARM, so it plays on the
                // alarm audio stream.
                NotificationChannel defaultChannel = new NotificationChannel("StartAlarmInfoChannel", "Start Alarm", NotificationManager.IMPORTANCE_HIGH);
                defaultChannel.setSound(soundUri, audioAttributes);
                notificationManager.createNotificationChannel(defaultChannel);
            }

            NotificationChannel infoChannel = new NotificationChannel("InformationChannel", "Information", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(infoChannel);
        }
    }

    public void initDefaults() throws JSONException {
        AlarmScheduler.rescheduleNextAlarm(this.getPrefs(), this);
    }
}

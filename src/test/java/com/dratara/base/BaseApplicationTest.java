/*
 * Checks the start-up work of BaseApplication under Robolectric. One test checks the notification
 * channels it creates and an install date aligned to midnight. The other checks the log file it
 * writes to the files directory, and that running onCreate again after alarms are saved in shared
 * preferences registers the next alarm clock with AlarmManager. Both tests use the application
 * Robolectric has already created, so its start-up has run before any assertion.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startCreatesChannelsAndStoresInstallDate() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("AlarmsChannel"));
        assertNotNull(manager.getNotificationChannel("StartAlarmInfoChannel"));
        assertNotNull(manager.getNotificationChannel("InformationChannel"));

        // The stored install date must be the start of today: hour 0, and less than a day before
        // now. A missing key reads as 0, which lies decades back and fails the second check.
        long installDate = app.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE).getLong("ts_installdate", 0);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(installDate);
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        assertTrue(System.currentTimeMillis() - installDate < 24L * 3600 * 1000);
    }

    @Test
    public void startWritesTheLogFileAndReschedulesTheNextAlarm() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "dratara_log_com_valbelio_app.log").exists());

        // A daily alarm at 06:30, on all seven weekdays and enabled. commit writes it
        // synchronously, so the onCreate call that follows can read it.
        app.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE).edit().putString("alarms", "[{\"name\":\"Work\","
                + "\"time\":\"06:30\",\"repeat\":true,\"weekdays\":[true,true,true,true,true,true,true],\"stream\":"
                + "{\"title\":\"Alpha Pop Radio\",\"url\":\"x\",\"volume\":0.4},\"enabled\":true}]").commit();
        // Running onCreate again makes the application read the saved alarms and schedule the next
        // one.
        app.onCreate();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
        assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        // With every weekday set, the next 06:30 is at most a day away. For example, at 07:00 it
        // is 23.5 hours ahead.
        assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 24L * 3600 * 1000);
    }
}

package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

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

        long installDate = app.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE).getLong("ts_installdate", 0);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(installDate);
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY));
        assertTrue(System.currentTimeMillis() - installDate < 24L * 3600 * 1000);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Alarms.ALL;
import static testing.Alarms.alarm;
import static testing.Alarms.at;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dratara.base.tools.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import testing.Alarms;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    @Rule
    public final ExternalResource noon = Alarms.noon();

    private static long next(JSONObject alarm) throws Exception {
        return AlarmScheduler.computeNextTrigger(alarm).getTimeInMillis();
    }

    @Test
    public void nextTriggerRules() throws Exception {
        // once: later today rings today, a time already passed today rings tomorrow
        assertEquals(at(0, 18), next(alarm("18:00", false, ALL)));
        assertEquals(at(1, 6), next(alarm("6:00", false, ALL)));

        // only today's weekday (index 0 = Monday) and the time has passed: a week later
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean[] today = new boolean[7];
        today[(dayOfWeek + 5) % 7] = true;
        assertEquals(at(7, 6), next(alarm("6:00", true, today)));

        // index 6 is Sunday; the search wraps into the next week
        boolean[] sunday = new boolean[7];
        sunday[6] = true;
        assertEquals(at((Calendar.SUNDAY - dayOfWeek + 7) % 7, 18), next(alarm("18:00", true, sunday)));

        // a skipped occurrence moves on to the next enabled day
        assertEquals(at(1, 18), next(alarm("18:00", true, ALL).put("skipUntil", at(0, 18))));

        // no weekday at all: it never rings
        assertNull(AlarmScheduler.computeNextTrigger(alarm("18:00", true, new boolean[7])));
    }

    @Test
    public void schedulesTheNextEnabledAlarmWithItsNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        JSONObject next = alarm("18:00", true, ALL);
        prefs.edit().putString("alarms", new JSONArray().put(alarm("7:00", false, ALL).put("enabled", false))
                .put(alarm("20:00", true, ALL)).put(next).toString()).commit();

        AlarmScheduler.rescheduleNextAlarm(prefs, context);

        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(at(0, 18), scheduled.getTriggerAtMs());
        assertNotNull(scheduled.getAlarmClockInfo());
        assertEquals(79, shadowOf(scheduled.operation).getRequestCode());
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("BaseApplication.StartNextAlarm", fired.getAction());
        assertEquals(next.toString(), fired.getStringExtra("alarm"));

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Next alarm: " + new SimpleDateFormat("EEEE").format(at(0, 18)) + ", 18:00",
                shadowOf(notification).getContentText().toString());
        assertEquals("Skip next alarm", notification.actions[0].title.toString());
    }
}

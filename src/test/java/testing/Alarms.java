package testing;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** Alarms as AddAlarmActivity stores them, a clock zone where it is noon now, and touches on the ringing screen. */
public final class Alarms {
    public static final boolean[] ALL = {true, true, true, true, true, true, true};

    private Alarms() {
    }

    /** Runs a test in a zone without summer time where it is noon now, so 6:00 has passed today and 18:00 has not. */
    public static ExternalResource noon() {
        return new ExternalResource() {
            private TimeZone zone;

            @Override
            protected void before() {
                zone = TimeZone.getDefault();
                long day = 24L * 3600 * 1000;
                TimeZone.setDefault(new SimpleTimeZone((int) (day / 2 - System.currentTimeMillis() % day), "noon"));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(zone);
            }
        };
    }

    /** An enabled alarm on the stand-in's station 101; weekdays start with Monday. */
    public static JSONObject alarm(String time, boolean repeat, boolean... weekdays) throws Exception {
        return new JSONObject().put("name", "Wake " + time).put("time", time).put("repeat", repeat)
                .put("weekdays", new JSONArray(weekdays)).put("enabled", true).put("snoozetime", 5)
                .put("increasevolume", false).put("increasevolumetime", 30).put("vibration", false)
                .put("wifionly", false).put("connSpeakerOnly", false).put("autostop", 0)
                .put("stream", new JSONObject().put("title", "Alpha Pop Radio").put("id", 101).put("volume", 0.5)
                        .put("url", "http://stream.radio-stub.example/icy/1"));
    }

    /** Today plus the given days at the given full hour, local time. */
    public static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Touches the view at the given offsets (ms from now): down, up, down, up... An odd count leaves the finger down. */
    public static void tap(View view, long... times) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < times.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now + times[i - i % 2], now + times[i],
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }
}

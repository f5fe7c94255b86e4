/*
 * Robolectric tests of the alarm ringing screen. Each test stores one alarm in prefs, binds the
 * player service through Host, and launches an AlarmActivity with the alarm JSON as an extra. It
 * then waits on player state, shadows of system services, and the reports StubServer has recorded.
 * The tests cover snoozing and stopping by taps, deferral during a phone call, the fallback from a
 * dead station, and the volume ramp ending in auto-stop.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Alarms.ALL;
import static testing.Alarms.alarm;
import static testing.Alarms.at;
import static testing.Alarms.tap;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import com.dratara.base.player.PlayerService;

import stubserver.StubServer;
import testing.Alarms;
import testing.Host;
import unnamed.AlarmScheduler;
import unnamed.AppResources;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    /**
     * This rule from testing.Alarms wraps every test in the class.
     */
    @Rule
    public final ExternalResource noon = Alarms.noon();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the prefs file the app reads alarms from.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarmManager = shadowOf(context.getSystemService(AlarmManager.class));

    @BeforeClass
    public static void server() {
        // The server starts once for the whole class, so its report counts add up across tests.
        // That is why tests read a baseline before they act.
        StubServer.start();
    }

    /** Stores the alarm and opens the ringing screen as AlarmReceiver does when the package has no AlarmActivity of its own. */
    private ActivityController<AlarmActivity> ring(JSONObject alarm) throws Exception {
        return ring(AlarmActivity.class, alarm);
    }

    private <T extends AlarmActivity> ActivityController<T> ring(Class<T> screen, JSONObject alarm) throws Exception {
        // The Picasso content provider is registered under this app's authority before the screen
        // is created.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
        // commit writes synchronously, so the alarm is stored before the activity reads it.
        prefs.edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        Host.bindPlayerService();
        // setup drives the activity through create, start and resume, with the alarm passed as a
        // JSON string extra.
        return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("alarm", alarm.toString())).setup();
    }

    /** How often the stand-in got a report of the given kind (countUp, reportBroken) for the station. */
    static int recorded(String kind, int streamId) {
        try {
            // The recorded JSON has one object per kind, keyed by station id as a string. optInt
            // gives 0 for a station with no reports yet. A missing kind throws, and this becomes
            // an AssertionError.
            return new JSONObject(StubServer.recorded()).getJSONObject(kind).optInt(String.valueOf(streamId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Notification notification(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void ringsThenTapSnoozesAndDoubleTapStops() throws Exception {
        // The 24-hour setting makes the snooze notification text match the HH:mm format checked
        // below.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // This is the baseline count, because the server keeps counts from earlier tests.
        int countUps = recorded("countUp", 101);
        AlarmActivity activity = ring(alarm("18:00", false, ALL).put("vibration", true)).get();
        Host.await(() -> activity.getCurrentState() != null);
        assertEquals(4, context.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM));
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        Notification ringing = shadowOf(activity.getService()).getLastForegroundNotification();
        assertEquals("Snooze", ringing.actions[0].title.toString());
        assertEquals("Stop", ringing.actions[1].title.toString());
        // both the alarm screen and the player count the station up
        Host.await(() -> recorded("countUp", 101) == countUps + 2);

        // a tap snoozes for the alarm's snoozetime (5 minutes)
        long before = System.currentTimeMillis();
        tap(activity.rootView, 0, 50);
        // Advancing the main looper by 400 ms runs the work posted after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        long after = System.currentTimeMillis();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(View.GONE, activity.headerView.getVisibility());
        assertTrue(((TextView) activity.findViewById(AppResources.id.tvSnooze)).getText().toString().matches("Snooze: 0[45]:\\d\\d left"));
        ShadowAlarmManager.ScheduledAlarm snoozed = alarmManager.peekNextScheduledAlarm();
        // Example: with snoozetime 5, the trigger has to land between before + 300000 ms and after
        // + 300000 ms.
        assertTrue(snoozed.getTriggerAtMs() >= before + 300000 && snoozed.getTriggerAtMs() <= after + 300000);
        // The snooze PendingIntent carries the same alarm JSON, so the screen rings again with the
        // same settings.
        assertEquals(activity.alarmConfig.toString(), shadowOf(snoozed.operation).getSavedIntent().getStringExtra("alarm"));
        // Notification 2 shows the snooze end time in the same format the test computes.
        assertEquals("Snoozing until " + new SimpleDateFormat("HH:mm").format(snoozed.getTriggerAtMs()),
                shadowOf(notification(2)).getContentText().toString());

        // a double tap stops: the one-shot alarm is disabled and nothing is left scheduled
        tap(activity.rootView, 0, 50, 150, 200);
        assertTrue(activity.isFinishing());
        // loadAlarms reads the stored list back from prefs, which confirms the disabled flag was
        // saved.
        assertFalse(AlarmScheduler.loadAlarms(prefs, true).getJSONObject(0).getBoolean("enabled"));
        assertNull(alarmManager.peekNextScheduledAlarm());
        assertNull(notification(2));
    }

    @Test
    public void alarmDuringACallPlaysOnceTheCallEnds() throws Exception {
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        // OFFHOOK puts the phone in an active call while the alarm rings.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AlarmActivity activity = ring(alarm("18:00", false, ALL)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two idle seconds there is still no player state, so playback has not started
        // during the call.
        assertNull(activity.getCurrentState());

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once the call goes idle, the player reaches STATE_READY without any further action.
        Host.await(() -> activity.getCurrentState() == PlayerService.PlayerState.STATE_READY);
    }

    @Test
    public void failingStationFallsBackToTheBackupSoundThenTheClassicAlarm() throws Exception {
        // The backup sound uses the same dead URL as the station, so both sources fail and the
        // classic alarm file is all that is left.
        JSONObject alarm = alarm("18:00", true, ALL)
                .put("backupsound", new JSONObject().put("url", "http://stream.radio-stub.example/dead").put("volume", 0.3));
        alarm.getJSONObject("stream").put("id", 106).put("url", "http://stream.radio-stub.example/dead");
        // This is a baseline for station 106's broken reports, taken before the screen opens.
        int reported = recorded("reportBroken", 106);
        // the app's own ringing screen, which AlarmReceiver opens in this app
        AlarmActivity activity = ring(com.valbelio.app.AlarmActivity.class, alarm).get();

        // both fallbacks report the station as broken; the classic alarm file plays at the end,
        // with the message under the title, each in its own view
        Host.await(() -> "Station not reachable, playing the backup sound.".equals(activity.infoText.getText().toString()));
        assertEquals(alarm.getJSONObject("stream").getString("title"), activity.titleView.getText().toString());
        // Two reports are expected on top of the baseline, one from each fallback.
        Host.await(() -> recorded("reportBroken", 106) == reported + 2);
    }

    @Test
    public void volumeIncreasesUntilAVolumeKeyAndAutoStopEndsTheAlarm() throws Exception {
        long start = System.currentTimeMillis();
        // autostop 10 matches the 600000 ms window checked below, and skipUntil is set to at(0,
        // 18).
        ActivityController<AlarmActivity> controller = ring(alarm("18:00", true, ALL)
                .put("increasevolume", true).put("autostop", 10).put("skipUntil", at(0, 18)));
        AlarmActivity activity = controller.get();
        AudioManager audio = context.getSystemService(AudioManager.class);
        Host.await(() -> activity.getCurrentState() != null);
        // the ramp starts from silence (the stream's own volume would be 4 of 7)
        Host.await(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == 1);
        // The volume key stops the ramp and raises the volume by one step, from 1 to 2.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals("Volume increase stopped.", ShadowToast.getTextOfLatestToast());

        // getNextScheduledAlarm removes the auto-stop alarm from the shadow. That way, peek below
        // sees only what was scheduled after the stop.
        ShadowAlarmManager.ScheduledAlarm autoStop = alarmManager.getNextScheduledAlarm();
        assertTrue(autoStop.getTriggerAtMs() >= start + 600000 && autoStop.getTriggerAtMs() <= System.currentTimeMillis() + 600000);
        // Delivering the saved intent through newIntent acts as the auto-stop alarm firing.
        controller.newIntent(shadowOf(autoStop.operation).getSavedIntent());

        // a repeating alarm stays on, loses its skip and is scheduled again
        assertTrue(activity.isFinishing());
        JSONObject stored = AlarmScheduler.loadAlarms(prefs, true).getJSONObject(0);
        assertTrue(stored.getBoolean("enabled"));
        assertFalse(stored.has("skipUntil"));
        // The next trigger equals at(0, 18), the skipUntil value the alarm started with.
        assertEquals(at(0, 18), alarmManager.peekNextScheduledAlarm().getTriggerAtMs());
    }
}

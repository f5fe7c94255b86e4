package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Alarms.ALL;
import static testing.Alarms.alarm;
import static testing.Alarms.tap;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratara.base.player.PlayerService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;
import testing.Alarms;
import testing.Host;
import unnamed.AlarmScheduler;
import unnamed.AppResources;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    @Rule
    public final ExternalResource noon = Alarms.noon();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Test
    public void receiverRingsTheSongDoubleTapSnoozesLongPressStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
        Host.bindPlayerService();
        File song = new File(context.getFilesDir(), "song.mp3");
        Files.copy(Paths.get("stubs/server/tone.mp3"), song.toPath());
        DataSource source = DataSource.toDataSource(context, Uri.parse(song.getPath()));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Good Morning Sunshine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Early Birds");
        JSONObject alarm = alarm("18:00", false, ALL);
        alarm.getJSONObject("stream").put("title", "song").put("url", song.getPath()).remove("id");
        SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        prefs.edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        AlarmScheduler.rescheduleNextAlarm(prefs, context);

        // the alarm fires: AlarmReceiver posts the full-screen alarm notification for this app's screen
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification ringing = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1983);
        Intent start = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(alarm.toString(), start.getStringExtra("alarm"));

        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, start).setup();
        AlarmActivity activity = controller.get();
        // the song's own title and artist, and the cover found for them
        TextView title = activity.findViewById(AppResources.id.tvTitle);
        Host.await(() -> activity.getCurrentState() == PlayerService.PlayerState.STATE_READY);
        assertEquals("Good Morning Sunshine", title.getText().toString());
        assertEquals("The Early Birds", ((TextView) activity.findViewById(AppResources.id.tvStationName)).getText().toString());
        Host.await(() -> activity.coverView.getDrawable() instanceof BitmapDrawable);

        // a single tap does nothing here, a double tap snoozes
        View screen = activity.findViewById(AppResources.id.wrapper);
        TextView snooze = activity.findViewById(AppResources.id.tvSnooze);
        tap(screen, 0, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, snooze.getVisibility());
        long before = System.currentTimeMillis();
        tap(screen, 0, 50, 150, 200);
        assertEquals(View.VISIBLE, snooze.getVisibility());
        long snoozedUntil = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(snoozedUntil >= before + 300000 && snoozedUntil <= System.currentTimeMillis() + 300000);

        // a long press stops and disables the one-shot alarm
        tap(screen, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertFalse(AlarmScheduler.loadAlarms(prefs, true).getJSONObject(0).getBoolean("enabled"));
    }
}

/*
 * Tests PlayerService playback as StreamDetailActivity drives it. open builds the station JSON on
 * the stub host and clicks Play, since no Wi-Fi network is set up here. exo reads the ExoPlayer
 * held in the service's MediaPlayerController through reflection, and shows tells which picture
 * the cover holds by its top-left pixel. Together they check playlist resolution, audio usage and
 * volume, the foreground notification, ICY titles and covers, release of the player, failover,
 * broken-station reports and the 403 dialog.
 */
package com.dratara.base.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.StreamDetailActivity;
import com.dratara.base.player.PlayerService.PlayerState;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testing.Host;
import unnamed.AppResources;
import unnamed.MediaPlayerController;

/** The station preview plays through PlayerService, as the station list opens it (no Wi-Fi: Play button). */
@RunWith(RobolectricTestRunner.class)
public class StationPlaybackTest {
    /**
     * Every station url is this host plus a path that StubServer serves.
     */
    static final String HOST = "http://stream.radio-stub.example";
    PlayerService service;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void bind() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
        service = Host.bindPlayerService();
    }

    /**
     * logo is written as a JSON string, or as JSON null when it is null, and the title is
     * "Station" plus the id. Play is clicked right after setup, before the service has bound,
     * which the first test relies on.
     */
    static ActivityController<StreamDetailActivity> open(int id, String url, String logo, boolean speaker) {
        String stream = "{\"id\":" + id + ",\"title\":\"Station " + id + "\",\"url\":\"" + HOST + url
                + "\",\"genre\":\"Pop\",\"country\":\"Germany\",\"logo\":" + (logo == null ? "null" : "\"" + logo + "\"") + "}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class)
                .putExtra("stream", stream).putExtra("playThroughSpeaker", speaker);
        ActivityController<StreamDetailActivity> screen = Robolectric.buildActivity(StreamDetailActivity.class, intent).setup();
        screen.get().findViewById(AppResources.id.bPlay).performClick();
        return screen;
    }

    static void close(ActivityController<StreamDetailActivity> screen) {
        // Back lets the screen leave as a user would; pause, stop and destroy then finish the
        // lifecycle, after which the first test finds the player released.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
    }

    /**
     * Reads the private player field of the service's controller. The field is null once the
     * player has been released, which the tests use as their check for release.
     */
    SimpleExoPlayer exo() throws Exception {
        Field player = MediaPlayerController.class.getDeclaredField("player");
        player.setAccessible(true);
        return (SimpleExoPlayer) player.get(service.player);
    }

    static String text(StreamDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The stand-in paints the top left of the picture at this path in a colour taken from the path. */
    static boolean shows(StreamDetailActivity a, String path) {
        ImageView cover = a.findViewById(AppResources.id.imageView);
        // Until a bitmap has loaded, the cover may hold another drawable, so this returns false
        // and the waits keep polling.
        if (!(cover.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // Robolectric keeps the pixels of the decoded picture only, not of its resized copy
        while (shadowOf(bitmap).getCreatedFromBitmap() != null) {
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        }
        // Expected colour: full alpha, ORed with the path's hash code and with 0x404040; the pixel
        // must match exactly.
        return bitmap.getPixel(0, 0) == (0xFF000000 | path.hashCode() | 0x404040);
    }

    @Test
    public void playlistStationPlaysOnceServiceBindsAndQueuedCommandsRun() throws Exception {
        ActivityController<StreamDetailActivity> screen = open(102, "/playlist/rock.m3u", "berlinrock.png", false);
        StreamDetailActivity a = screen.get();
        a.startForegroundNotification(AppResources.drawable.ic_logo_notif, "Station 102", "playing");
        // Play has been clicked but binding is still pending, and the notification request above
        // was also made before binding.
        assertNull(a.getService());

        Host.await(() -> a.getCurrentState() == PlayerState.STATE_READY);
        // The m3u playlist has been resolved to the url the player actually plays.
        assertEquals(Uri.parse(HOST + "/icy/7"), exo().getCurrentMediaItem().playbackProperties.uri);
        // No volume is in the JSON, so the player runs at 0.5 and the system music volume is half
        // its maximum, rounded up.
        assertEquals(0.5f, exo().getVolume(), 0);
        assertEquals(C.USAGE_MEDIA, exo().getAudioAttributes().usage);
        AudioManager audio = a.getSystemService(AudioManager.class);
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The notification requested before binding reached the service once it bound.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Station 102", notification.extras.getString(Notification.EXTRA_TITLE));

        a.stopForegroundNotification(false);
        assertTrue(shadowOf(service).isForegroundStopped());
        close(screen);
        // Closing the screen released the player.
        assertNull(exo());
    }

    @Test
    public void streamTitleShowsWithItsCoverElseTheStationLogo() throws Exception {
        ActivityController<StreamDetailActivity> screen = open(101, "/icy/1", "alpha.png", true);
        StreamDetailActivity a = screen.get();
        Host.await(() -> text(a, AppResources.id.tvInfo).equals("The Early Birds - Good Morning Sunshine"));
        // With the speaker flag, the audio attributes use USAGE_ALARM instead of USAGE_MEDIA.
        assertEquals(C.USAGE_ALARM, exo().getAudioAttributes().usage);
        Host.await(() -> shows(a, "/art/1.png"));
        close(screen);

        // a file without ICY metadata: no title, and when it ends the station logo
        StreamDetailActivity b = open(113, "/audio/tone.mp3", "bigapple.png", false).get();
        Host.await(() -> shows(b, "/img/stations/medium/bigapple.png"));
        assertEquals("No title information", text(b, AppResources.id.tvInfo));

        // a title with the artist marker but no closing quote keeps the artist's rest
        service.onMetadataUpdated("Morning Show - text=\"Anna Berg");
        Host.await(() -> text(b, AppResources.id.tvInfo).equals("Morning Show - Anna Berg"));
    }

    @Test
    public void destroyingTheServiceReleasesItsPlayer() throws Exception {
        StreamDetailActivity a = open(101, "/icy/1", "alpha.png", false).get();
        Host.await(() -> a.getCurrentState() == PlayerState.STATE_READY);
        service.onDestroy();
        assertNull(exo());
    }

    @Test
    public void deadUrlFailsOverLastOneIsReportedAndForbiddenIsTold() throws Exception {
        ActivityController<StreamDetailActivity> screen = open(107, "/playlist/failover.m3u", "wecker.png", false);
        // The playlist's first url fails, and the player moves on to the next one, whose ICY title
        // then shows.
        Host.await(() -> text(screen.get(), AppResources.id.tvInfo).equals("Nora Lane - City Lights"));
        assertEquals(Uri.parse(HOST + "/icy/2"), exo().getCurrentMediaItem().playbackProperties.uri);
        close(screen);

        // Counts for stations 106 and 101 are taken before those stations play, so the changes can
        // be compared.
        int broken = reports(106), forbiddenBroken = reports(101);
        ActivityController<StreamDetailActivity> dead = open(106, "/dead", null, false);
        Host.await(() -> text(dead.get(), AppResources.id.bPlay).equals("Reconnect"));
        assertEquals("Station not reachable", text(dead.get(), AppResources.id.tvInfo));
        // The report is sent asynchronously, so the count is awaited rather than asserted at once.
        Host.await(() -> reports(106) == broken + 1);
        close(dead);

        // ExoPlayer's error for an HTTP 403 answer
        StreamDetailActivity forbidden = open(101, "/icy/1", "alpha.png", false).get();
        Host.await(() -> forbidden.getCurrentState() != null);
        // The error goes straight to the player's error callback. Waiting for a non-null state
        // first makes sure the screen already has a state from the service.
        service.player.onPlayerError(ExoPlaybackException.createForSource(new HttpDataSource.InvalidResponseCodeException(
                403, "Forbidden", Collections.emptyMap(), new DataSpec(Uri.parse(HOST + "/icy/1")), new byte[0])));
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("This station cannot be played.", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The 403 shows the dialog but does not count station 101 as broken.
        assertEquals(forbiddenBroken, reports(101));
    }

    /**
     * Turns the JSON exception into an AssertionError so callers need not declare it; a station
     * never reported counts as 0.
     */
    static int reports(int id) {
        try {
            return new JSONObject(StubServer.recorded()).getJSONObject("reportBroken").optInt(String.valueOf(id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

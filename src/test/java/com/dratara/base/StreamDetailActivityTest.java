/*
 * Tests the station preview screen against StubServer and a bound PlayerService. They check when
 * it plays, how its volume bar drives the system volume, what Done returns, how sleep-timer
 * choices map to minutes, and how favourites and player errors are handled. Stations are passed as
 * JSON in the "stream" extra, and the server's recorded calls are read back as JSON to count
 * reports per station id. Network state decides the flow: tests that call wifi() expect playback
 * to start by itself, the others expect a visible Play button.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.player.PlayerService;
import com.dratara.base.player.PlayerService.PlayerState;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testing.Host;
import unnamed.AppResources;
import unnamed.FavouritesStore;

@RunWith(RobolectricTestRunner.class)
public class StreamDetailActivityTest {
    /**
     * Station 113 carries no volume, so the first test expects the bar at its default of 50.
     */
    private static final String BIG_APPLE = "{\"id\":113,\"title\":\"Big Apple News\",\"url\":\"http://stream.radio-stub.example/audio/tone.mp3\",\"genre\":\"News\",\"country\":\"United States\",\"logo\":\"bigapple.png\"}";
    /**
     * The service bound in setUp, kept so a test can feed player errors to it directly.
     */
    private PlayerService service;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        Stations.device();
        service = Host.bindPlayerService();
    }

    /**
     * Adds a connected Wi-Fi network to Robolectric's ConnectivityManager; with it the screen
     * starts playing without a Play click, as the Wi-Fi tests show.
     */
    private static void wifi() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the screen through the full Robolectric lifecycle. sleepTimer shows the duration
     * spinner, and speaker routes playback to the alarm stream, as the tests check.
     */
    private static StreamDetailActivity preview(String stream, boolean sleepTimer, boolean speaker) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class)
                .putExtra("stream", stream).putExtra("showSleepTimerSpinner", sleepTimer).putExtra("playThroughSpeaker", speaker);
        return Robolectric.buildActivity(StreamDetailActivity.class, intent).setup().get();
    }

    /** How often the stand-in was told of the station (countUp or reportBroken). */
    private static int reported(String what, int id) throws Exception {
        // optInt gives 0 for a station never reported, so tests read the count before acting and
        // compare it against that count plus one.
        return new JSONObject(StubServer.recorded()).getJSONObject(what).optInt(String.valueOf(id));
    }

    /** The system volume of the stream is set to the bar's share of its maximum, rounded up. */
    private static void assertSystemVolume(int stream, float volume) {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Example: for a maximum of 7 and a bar of 0.3, 7 * 0.3 = 2.1, which rounds up to 3.
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(stream) * volume), audio.getStreamVolume(stream));
    }

    @Test
    public void playsAtOnceOnWifiVolumeBarSetsVolumeAndDoneReturnsStation() throws Exception {
        wifi();
        int counted = reported("countUp", 113);
        StreamDetailActivity preview = preview(BIG_APPLE, false, false);
        // On Wi-Fi the Play button stays hidden because playback starts by itself.
        assertEquals(View.GONE, preview.findViewById(AppResources.id.bPlay).getVisibility());
        assertEquals(50, ((SeekBar) preview.findViewById(AppResources.id.seekBarVolume)).getProgress());
        Host.await(() -> preview.getCurrentState() == PlayerState.STATE_READY);
        // By the time the player is ready, the server has recorded exactly one more countUp for
        // station 113.
        assertEquals(counted + 1, reported("countUp", 113));

        ((SeekBar) preview.findViewById(AppResources.id.seekBarVolume)).setProgress(80);
        assertSystemVolume(AudioManager.STREAM_MUSIC, 0.8f);

        // bRight acts as Done. It returns the station with the bar as a fraction (80 becomes 0.8)
        // and no sleep-timer extra, since the spinner was not requested, and playback then stops.
        preview.findViewById(AppResources.id.bRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        JSONObject chosen = new JSONObject(shadowOf(preview).getResultIntent().getStringExtra("stream"));
        assertEquals(113, chosen.getInt("id"));
        assertEquals(0.8, chosen.getDouble("volume"), 0.001);
        assertFalse(shadowOf(preview).getResultIntent().hasExtra("showSleepTimerSpinnerDuration"));
        Host.await(() -> preview.getCurrentState() == PlayerState.STATE_STOPPED_BY_USER);
    }

    @Test
    public void offWifiPlaysAfterPlayThroughAlarmStreamUntilACall() {
        // Appending a volume of 0.3 to the JSON puts the bar at 30. The speaker flag routes
        // playback to STREAM_ALARM, which is why that stream's volume is checked after Play.
        StreamDetailActivity preview = preview(BIG_APPLE.replace("}", ",\"volume\":0.3}"), false, true);
        Button play = preview.findViewById(AppResources.id.bPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(preview.getString(AppResources.string.streamDetailActivity_playbtn), play.getText().toString());
        assertEquals(30, ((SeekBar) preview.findViewById(AppResources.id.seekBarVolume)).getProgress());
        Host.await(() -> preview.getService() != null);
        // Without Wi-Fi the service binds, but no player state exists until Play is clicked.
        assertNull(preview.getCurrentState());

        play.performClick();
        Host.await(() -> preview.getCurrentState() == PlayerState.STATE_READY);
        assertSystemVolume(AudioManager.STREAM_ALARM, 0.3f);

        // A ringing call makes the stream stop with the stopped-by-user state, and the Play button
        // comes back.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.await(() -> preview.getCurrentState() == PlayerState.STATE_STOPPED_BY_USER);
        assertEquals(View.VISIBLE, play.getVisibility());

        // Leaving by Back stores the bar's current value as the default volume under
        // streamDetailDefaultVolume.
        preview.onBackPressed();
        assertEquals(0.3f, preview.prefs.getFloat("streamDetailDefaultVolume", 0), 0.001f);
    }

    @Test
    public void sleepTimerDurationsAreMappedAndPlaybackKeepsRunning() {
        wifi();
        StreamDetailActivity preview = preview(BIG_APPLE, true, false);
        Spinner duration = preview.findViewById(AppResources.id.spSleepTimerDuration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        Host.await(() -> preview.getCurrentState() == PlayerState.STATE_READY);
        // Each pair holds a spinner position and the minutes Done must return for it. Every pass
        // clicks Done again and overwrites the result intent, so only the last result is checked
        // for the player state.
        int[][] minutes = {{0, 10}, {5, 60}, {6, 90}, {7, 120}, {9, 240}};
        for (int[] m : minutes) {
            duration.setSelection(m[0]);
            preview.findViewById(AppResources.id.bRight).performClick();
            assertEquals(m[1], shadowOf(preview).getResultIntent().getIntExtra("showSleepTimerSpinnerDuration", 0));
        }
        // With the spinner shown, Done leaves the player READY and passes that state back in the
        // result.
        assertEquals(PlayerState.STATE_READY, shadowOf(preview).getResultIntent().getSerializableExtra("playerState"));
        assertEquals(PlayerState.STATE_READY, preview.getCurrentState());
    }

    @Test
    public void favouriteToggleIsStoredByIdAndShownInWhatsHot() throws Exception {
        // The preview is opened the way the picker opens it. A What's hot row is clicked, and the
        // intent the picker starts for a result is replayed into a new StreamDetailActivity.
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class).setup().get();
        View hot = picker.getFragmentManager().findFragmentById(AppResources.id.fragmentWhatsHot).getView();
        RecyclerView top = hot.findViewById(AppResources.id.listView);
        // Rows arrive asynchronously from the server, so the test waits until the first row shows
        // before clicking it.
        Host.await(() -> Stations.startsWith(top, "Liberty Hits 101"));
        top.getChildAt(0).performClick();
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;

        StreamDetailActivity preview = Robolectric.buildActivity(StreamDetailActivity.class, open).setup().get();
        ToggleButton favourite = preview.findViewById(AppResources.id.toggleFavourite);
        assertFalse(favourite.isChecked());
        favourite.performClick();
        assertEquals(preview.getString(AppResources.string.streamDetailActivity_addedToFavourites), ShadowToast.getTextOfLatestToast());
        preview.onBackPressed();
        // The canceled result is delivered to the picker as the real return would be, before its
        // favourites list is opened through button1.
        shadowOf(picker).receiveResult(open, Activity.RESULT_CANCELED, null);

        hot.findViewById(AppResources.id.button1).performClick();
        RecyclerView favourites = hot.findViewById(AppResources.id.listViewFavourites);
        Host.await(() -> Stations.names(favourites).equals(List.of("Liberty Hits 101")));

        // the same station as an alarm keeps it (with a volume): it is found and removed by its id,
        // also beside a favourite without an id, which stays
        FavouritesStore.addFavourite(preview.prefs, new JSONObject().put("title", "Home stream").put("url", "http://stream.radio-stub.example/icy/2"));
        StreamDetailActivity again = preview("{\"id\":111,\"title\":\"Liberty\",\"url\":\"http://stream.radio-stub.example/icy/3\",\"volume\":0.4}", false, false);
        ToggleButton toggle = again.findViewById(AppResources.id.toggleFavourite);
        // The JSON passed in holds no favourite flag, so the checked state comes from what is
        // stored under id 111.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(preview.getString(AppResources.string.streamDetailActivity_removedFromFavourites), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FavouritesStore.loadFavourites(again.prefs).length());
        assertEquals("Home stream", FavouritesStore.loadFavourites(again.prefs).getJSONObject(0).getString("title"));
    }

    @Test
    public void playerErrorReportsBrokenStationAndForbiddenShowsDialog() throws Exception {
        wifi();
        int broken = reported("reportBroken", 106);
        // The logo is JSON null, and the url is one the player fails on, as the assertions below
        // show.
        StreamDetailActivity preview = preview("{\"id\":106,\"title\":\"Techno Keller\",\"url\":\"http://stream.radio-stub.example/dead\",\"genre\":\"Electronic\",\"country\":\"Germany\",\"logo\":null}", false, false);
        Button play = preview.findViewById(AppResources.id.bPlay);
        // After the error, the Play button reappears labelled with the reconnect text, and the
        // info line shows the error state.
        Host.await(() -> play.getVisibility() == View.VISIBLE);
        assertEquals(preview.getString(AppResources.string.streamDetailActivity_reconnectbtn), play.getText().toString());
        assertEquals(preview.getString(AppResources.string.player_state_error), ((TextView) preview.findViewById(AppResources.id.tvInfo)).getText().toString());
        Host.await(() -> preview.getString(AppResources.string.playerActivity_brokenStream_reported).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(broken + 1, reported("reportBroken", 106));

        // the stand-in has no station answering 403: the service reports it as the player would
        service.reportPlayerError(ExoPlaybackException.createForSource(new HttpDataSource.InvalidResponseCodeException(
                403, "Forbidden", Collections.emptyMap(), new DataSpec(Uri.parse("http://stream.radio-stub.example/dead")))));
        // A 403 from the source shows the forbidden dialog while the broken count stays at one
        // more, so a forbidden answer is not reported as broken.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(preview.getString(AppResources.string.streamDetailActivity_error_forbidden), dialog.getContentView().getText().toString());
        assertEquals(broken + 1, reported("reportBroken", 106));
    }
}

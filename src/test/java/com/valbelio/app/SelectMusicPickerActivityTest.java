/*
 * Drives the music picker over a three-track library in which Heartbeat is listed first. A search
 * for "beat" keeps the tracks matching by title or by artist. Tapping a row opens a player preview
 * for a result; the preview shows the file's metadata title, starts at volume 50 and sets the
 * alarm stream when the slider moves. Done passes the track back to the picker, which finishes
 * with its title, URL and the chosen volume.
 */
package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubserver.StubServer;
import testing.Host;

/** Picking the alarm's music (issue 8 job 3): search by title or artist, preview with volume, Done. */
@RunWith(RobolectricTestRunner.class)
public class SelectMusicPickerActivityTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void searchPreviewAndDone() throws Exception {
        // Only the third track points at a real audio file on disk, and it is the track the
        // preview plays.
        String tone = new File("stubs/server/tone.mp3").getAbsolutePath();
        // Registers three title, artist and path triples as the device's music library through the
        // base test helper.
        com.dratara.base.SelectMusicPickerActivityTest.library("Yesterday", "The Beatles", "/sdcard/Music/yesterday.mp3",
                "Morning", "Chris", "/sdcard/Music/morning.mp3", "Heartbeat", "Anna", tone);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectMusicPickerActivity.class).putExtra("playThroughSpeaker", true);
        SelectMusicPickerActivity picker = Robolectric.buildActivity(SelectMusicPickerActivity.class, start).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Heartbeat", row(list, 0, R.id.tvTitle));
        assertEquals("Anna", row(list, 0, R.id.tvInterpret));

        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("beat", true);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Heartbeat", row(list, 0, R.id.tvTitle));
        assertEquals("The Beatles", row(list, 1, R.id.tvInterpret));

        // the preview plays the track through the alarm stream at the chosen volume
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult preview = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(tone, new JSONObject(preview.intent.getStringExtra("stream")).getString("url"));
        // The player shows the metadata title registered for the tone file, not the library title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(picker, Uri.parse(tone)),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Heartbeat (Live)");
        // Binds the player service and registers the image provider before the player is built, as
        // setUp does for the clock tests.
        Host.bindPlayerService();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, preview.intent).setup().get();
        Host.await(() -> player.getService() != null);
        assertEquals("Heartbeat (Live)", ((TextView) player.findViewById(R.id.tvStationName)).getText().toString());
        SeekBar volume = player.findViewById(R.id.seekBarVolume);
        assertEquals(50, volume.getProgress());
        volume.setProgress(80);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Progress 80 of 100 sets the alarm stream to 80% of its maximum, rounded up. For example,
        // a maximum of 7 gives ceil(5.6) = 6.
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        player.findViewById(R.id.bRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // The player's result is handed back to the picker, which returns the library title, the
        // file URL and volume 0.8 (the 80% chosen above) and then finishes.
        shadowOf(picker).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        JSONObject picked = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("stream"));
        assertEquals("Heartbeat", picked.getString("title"));
        assertEquals(tone, picked.getString("url"));
        assertEquals(0.8, picked.getDouble("volume"), 0);
        assertTrue(picker.isFinishing());
    }
}

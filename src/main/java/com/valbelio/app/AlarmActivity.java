/*
 * Alarm screen that extends the base alarm activity with gestures, track details and a cover
 * search. A double tap on the root view snoozes, onLongPress stops the alarm, and onNewIntent
 * makes the window show over the lock screen, turn the screen on and keep it on. The title and
 * artist come from the stream's media metadata, falling back to the stream title in the alarm
 * config and then to a fixed string, and startCoverSearch uses them to look up artwork. Each
 * metadata read opens and releases its own MediaMetadataRetriever on the stream URL.
 */
package com.valbelio.app;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.ITunesSearch;

import org.json.JSONException;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public class AlarmActivity extends com.dratara.base.AlarmActivity{
    private static String TAG = "AlarmActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureHelper.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                Log.d(TAG, "ondoubletap");
                try {
                    snooze();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the root view goes through gestureHelper, which calls the double
                // tap listener above.
                return gestureHelper.onTouchEvent(event);
            }
        });

        Log.d(TAG , "basic alarm alarmactivity");
        Log.d(TAG ,"alarm: " + alarmConfig.toString());
        // Set the title.
        titleView.setText(getMusicTitle());
        // Show the artist, or hide the view if there is none.
        String artist = getArtist();
        // An empty artist, from missing metadata or a failed read, hides the station line.
        if (artist.length() > 0) {
            this.stationNameView.setText(artist);
        }
        else {
            this.stationNameView.setVisibility(View.GONE);
        }
        currentTitle = getMusicTitle();

        // The cover search starts here only if the alarm is already playing.
        if (state == AlarmState.PLAYING) {
            startCoverSearch();
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        // From API 27, setShowWhenLocked and setTurnScreenOn replace the older window flags; the
        // keep-screen-on flag is added in both branches, before the base class handles the intent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        super.onNewIntent(intent);
    }
    @Override
    public boolean isBackupSound(String url) {
        Log.d(TAG, "isBackupSound() url: " + url);
        // A stream whose URL ends in that file name counts as the backup sound.
        return url.endsWith("classic_alarm1.ogg");
    }

    @Override
    public void onStateChanged(PlayerService.PlayerState playerState) {
        super.onStateChanged(playerState);

        if (playerState == PlayerService.PlayerState.STATE_READY) {

            // (Re)set backup sound name title, maybe the name has arrived by now.
            titleView.setText(getMusicTitle());
        }
    }

    /**
     * Returns the metadata title when it is non-empty, otherwise the stream title from the alarm
     * config. If the config has no stream or the retriever fails with a runtime exception, the
     * fixed backup sound string is returned. The finally block releases the retriever on every
     * path, the early returns included.
     */
    private String getMusicTitle(){
        MediaMetadataRetriever retriever = null;
        try {
            retriever = createMetadataRetriever();
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            Log.d(TAG, "getmusictitle: " + s);
            if (s != null && s.length() > 0) {
                return s;
            }
            else {
                return alarmConfig.getJSONObject("stream").getString("title");
            }
        }
        catch (JSONException e){
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            releaseRetriever(retriever);
        }

        return getString(R.string.alarmActivity_info_playBackupSound);
    }

    /**
     * Same pattern for the artist, but an empty metadata value is returned as is and any failure
     * gives an empty string.
     */
    private String getArtist(){
        MediaMetadataRetriever retriever = null;
        try {
            retriever = createMetadataRetriever();
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            Log.d(TAG, "getartist: " + s);
            if (s != null) {
                return s;
            }
        }
        catch (JSONException e){
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            releaseRetriever(retriever);
        }

        return "";
    }
    /**
     * Opens a new retriever on the stream URL at each call; the caller reads one field from it
     * and releases it.
     */
    private MediaMetadataRetriever createMetadataRetriever() throws JSONException {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(this, Uri.parse(alarmConfig.getJSONObject("stream").getString("url")));
        return metaRetriever;
    }

    /**
     * Accepts null, as when createMetadataRetriever threw before returning; the IOException catch
     * is needed because release is declared to throw it.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            if (retriever != null) {
                retriever.release();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startCoverSearch() {
        titleView.startAnimation(animation);
        coverView.startAnimation(animation);

        try {
        // Cancel a running search.
        if(iTunesSearch!= null) {
            iTunesSearch.cancel();
        }

        // Start a new search for artist and title, or the stream title.
            Picasso.get().cancelRequest(coverView);
            iTunesSearch = new ITunesSearch(this, this);
            // Searches "artist - title" only when both parts are present, otherwise the stream
            // title. Each part is read once, since every read opens the stream.
            String artist = getArtist();
            String title = getMusicTitle();
            if (artist.length() > 0 && title.length() > 0) {
                iTunesSearch.search(artist + " - " + title);
            }
            else {
                iTunesSearch.search(alarmConfig.getJSONObject("stream").getString("title"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press stops the alarm outright instead of snoozing it.
        stopAlarm();
    }
}

/*
 * Plays one stream or local file, passed as a JSON string in the "stream" extra, and lets the user
 * set its volume on the alarm audio stream. A fresh onCreate starts playback at the volume in that
 * JSON, or at the last saved volume, then runs a cover search built from the track's artist and
 * title read through MediaMetadataRetriever. A call that rings or goes off-hook during preparing,
 * buffering or ready releases the player and shows a button to restart it. Done returns the JSON
 * with the chosen volume as RESULT_OK; back only saves the volume preference.
 */
package com.valbelio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dratara.base.player.GuiPlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.ITunesSearch;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import unnamed.FavouritesStore;
import unnamed.TipAction;
import unnamed.TipView;

/**
 * Activity handling detailed view of a selected station.
 */
public class PlayerActivity extends GuiPlayerActivity
	implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, ITunesSearch.Callback {

	private String logTag = "StreamDetailActivity";

	/**
	 * Preference holding the last volume as a fraction from 0 to 1. It is the fallback when the
	 * stream JSON has no volume.
	 */
	private static String volumePrefKey = "streamDetailDefaultVolume";

	private TipView toolbar;

	private TextView stationNameView;
	private SeekBar volumeBar;
	private ToggleButton favouriteToggle;
	/**
	 * Parsed from the "stream" extra in initViews. Title and url are read with getString and must
	 * be present; id is needed only when a favourite is removed.
	 */
	private JSONObject streamJson;
	private TelephonyManager telephonyManager;
	/**
	 * Kept so that each new favourite toast cancels the previous one rather than waiting behind
	 * it.
	 */
	private Toast toast;
	private Button playButton;
	private int streamType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "onCreate bundle: "+savedInstanceState);

		// remove statusbar //
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature is requested and setContentView called before super.onCreate, so the
		// layout is already in place when the base class's onCreate runs.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_streamdetail);

		super.onCreate(savedInstanceState);

		Log.d(logTag, "onCreate");

		try {
			initViews();
			// Playback starts only on a fresh creation. After recreation only the saved slider
			// position is restored, without calling playUrlThroughSpeaker.
			if(savedInstanceState == null) {
				try {
					// The JSON volume is a fraction, so 0.35 becomes progress 35. A missing key
					// falls back to the stored preference, whose default 0.5 gives 50.
					volumeBar.setProgress((int) (streamJson.getDouble("volume") * 100));
				}catch (JSONException e) {
					float storedVolume = prefs.getFloat(volumePrefKey, 0.5f);
					volumeBar.setProgress(Math.round(storedVolume*100));
				}
				// The listener is attached after the first setProgress, so setting the start value
				// does not call setVolume before playback has begun.
				volumeBar.setOnSeekBarChangeListener(this);
				// The player receives progress/100, so 50 becomes 0.5.
				playUrlThroughSpeaker(streamJson, new String[] {streamJson.getString("url")}, (float) volumeBar.getProgress()/100, true);
			}else{
				volumeBar.setProgress(savedInstanceState.getInt("sbVolume"));
				volumeBar.setOnSeekBarChangeListener(this);
			}
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Saved so that a recreated activity can restore the slider without restarting playback.
		outState.putInt("sbVolume", volumeBar.getProgress());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// LISTEN_NONE stops call-state callbacks from reaching the destroyed activity.
		volumeBar.setOnSeekBarChangeListener(null);
		if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Throws JSONException when the stream JSON has no url, because the favourite check reads it
	 * outside the inner try.
	 */
	private void initViews() throws JSONException {
		Drawable backDrawable;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			backDrawable = getDrawable(R.drawable.toolbar_arrow_left);
		}else{
			backDrawable = getResources().getDrawable(R.drawable.toolbar_arrow_left);
		}
		TipAction back = new TipAction(getString(R.string.general_back), 
				backDrawable, new TipAction.ActionCallback() {
			@Override
			public void perform() {
				onBackPressed();
			}
		});
		
		
		// Done returns the chosen volume to the caller; back, through onBackPressed, sets no
		// result.
		TipAction done = new TipAction(getString(R.string.general_done), new TipAction.ActionCallback(){
			@Override
			public void perform(){
				finishWithVolume();
			}
		});

		toolbar = new TipView(findViewById(R.id.toolbar), "", back, done);

		stationNameView = (TextView) findViewById(R.id.tvStationName);

		volumeBar = (SeekBar) findViewById(R.id.seekBarVolume);

		try {
			streamJson = new JSONObject(getIntent().getStringExtra("stream"));
			stationNameView.setText(streamJson.getString("title"));
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}

		// streamType is passed to setVolume with every volume change.
		streamType = AudioManager.STREAM_ALARM;

		favouriteToggle = (ToggleButton) findViewById(R.id.toggleFavourite);
		// Only URLs starting with "http" can be favourites. For other sources the toggle is made
		// INVISIBLE, so it still takes up its space.
		if (streamJson.getString("url").startsWith("http")) {
			favouriteToggle.setChecked(FavouritesStore.containsFavourite(prefs, streamJson));
			favouriteToggle.setOnCheckedChangeListener(this);
		}else {
			favouriteToggle.setVisibility(View.INVISIBLE);
		}

		playButton = (Button) findViewById(R.id.bPlay);
		// Stays hidden until a call interrupts playback and showPlayButton reveals it.
		playButton.setVisibility(View.GONE);
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Lets phoneStateListener react to incoming or active calls; onDestroy removes this
		// registration.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Each getTrackTitle call opens the stream again, so this line reads the metadata twice; a
		// non-empty title replaces the station name.
		if(getTrackTitle().length() > 0){
			stationNameView.setText(getTrackTitle());
		}

		// streamInfo takes the artist, or "Artist unknown" when none can be read.
		streamInfo = getArtistName();

        startCoverSearch();
	}

    /**
     * Cancels any running cover search and image request, then replaces the info text and cover
     * with the labelled play button. A click restarts playback at the slider's current volume and
     * brings the views back.
     */
    private void showPlayButton(String info){
        if(iTunesSearch != null){
            iTunesSearch.cancel();
        }
        Picasso.get().cancelRequest(coverView);

        playButton.setText(info);
        playButton.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        coverView.setVisibility(View.GONE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PlayerActivity.this.playUrlThroughSpeaker(streamJson, new String[]{streamJson.getString("url")}, (float) volumeBar.getProgress() / 100, true);
                    playButton.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });
    }
	
	/**
	 * Releases the player and stores the volume as a fraction, but sets no result, so the caller
	 * receives RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		this.release();

		prefs.edit().putFloat(volumePrefKey, (float) volumeBar.getProgress()/100).commit();
		finish();
		overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.d(logTag, "onProgressChanged");
		// fromUser is ignored, so any change while the listener is attached sets the volume;
		// progress 72 becomes 0.72 on the alarm stream.
		this.setVolume(seekBar.getProgress() / (float) 100, streamType);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Writes the volume into the stream JSON as a fraction, so progress 80 becomes 0.8, returns
	 * the JSON under "stream" with RESULT_OK, and stores the same value as the default volume. If
	 * put throws, nothing is released and the activity stays open.
	 */
	public void finishWithVolume(){
		try {
			Intent intent = new Intent();
			streamJson.put("volume", volumeBar.getProgress()/100.0);
			intent.putExtra("stream", streamJson.toString());

			this.release();

			prefs.edit().putFloat(volumePrefKey, (float) volumeBar.getProgress()/100).commit();

			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

    @Override
    public void onError(PlayerService.PlayerError error) {
        // Both streamInfo and the visible info text are replaced with the error string.
        Log.d(logTag, "onPlayerError "+error);
        this.streamInfo = getString(R.string.player_state_error);
        infoText.setText(getString(R.string.player_state_error));
    }

    @Override
	public void onUrlChanged(String url){
		this.setVolume((float) volumeBar.getProgress() / 100, this.streamType);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			if(toast != null){
				toast.cancel();
			}
			if (isChecked) {
				FavouritesStore.addFavourite(prefs, streamJson);
				toast = Toast.makeText(this, getString(R.string.streamDetailActivity_addedToFavourites), Toast.LENGTH_SHORT);
			} else {
				FavouritesStore.removeFavourite(prefs, streamJson.getInt("id"));
				toast = Toast.makeText(this, getString(R.string.streamDetailActivity_removedFromFavourites), Toast.LENGTH_SHORT);
			}
			toast.show();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

	@Override
	public void startCoverSearch() {
        infoText.startAnimation(fadeOutAnimation);
        coverView.startAnimation(fadeOutAnimation);

		try {
            if(iTunesSearch != null){
                iTunesSearch.cancel();
            }
            Picasso.get().cancelRequest(coverView);

			this.iTunesSearch = new ITunesSearch(this, this);
			// The search uses "artist - title" only when both metadata fields are present, not
			// the "Artist unknown" fallback. Otherwise it falls back to the stream title. Each field
			// is read once, since every read opens the stream.
			String artist = this.getArtistName();
			String title = this.getTrackTitle();
			// With artist "A" and title "B" the query is "A - B"; an empty or unknown artist, or
			// an empty title, falls back to the station title.
			if (artist.length() > 0 && !artist.equals("Artist unknown") && title.length() > 0) {
				iTunesSearch.search(artist + " - " + title);
			} else {
				iTunesSearch.search(streamJson.getString("title"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onItunesDataReceived(String info, String artist, String title){
        super.onItunesDataReceived(info, artist, title);
        this.streamInfo = info;
    }

	/**
	 * Returns the title tag, or an empty string when the tag is missing, empty or cannot be read.
	 */
	private String getTrackTitle(){
		MediaMetadataRetriever retriever = null;
		try {
			// Each call opens a new retriever on the URL and releases it. For a network stream this
			// may block, and any runtime failure yields an empty title.
			retriever = this.createMetadataRetriever();
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			Log.d(logTag, "getmusictitle: "+title);
			if(title != null && title.length() > 0) return title;
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}catch (RuntimeException e){
			e.printStackTrace();
		}finally {
			releaseRetriever(retriever);
		}
		return "";
	}

	/**
	 * Unlike getTrackTitle, an empty artist tag is returned as it is. Only a missing tag or a
	 * failure gives "Artist unknown", which startCoverSearch treats as no artist.
	 */
	private String getArtistName(){
		MediaMetadataRetriever retriever = null;
		try {
			retriever = this.createMetadataRetriever();
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			Log.d(logTag, "getartist: "+artist);
			if(artist != null) return artist;
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}catch (RuntimeException e){
			e.printStackTrace();
		}finally {
			releaseRetriever(retriever);
		}
		return "Artist unknown";
	}

	/**
	 * setDataSource can throw a runtime exception for a source it cannot open; both callers catch
	 * RuntimeException for that case.
	 */
	private MediaMetadataRetriever createMetadataRetriever() throws JSONException {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(this, Uri.parse(streamJson.getString("url")));
		return mmr;
	}

	/**
	 * release() declares IOException, which is only printed here; a null retriever, left when
	 * creation failed, is skipped.
	 */
	private static void releaseRetriever(MediaMetadataRetriever retriever) {
		try {
			if (retriever != null) {
				retriever.release();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only ringing and off-hook matter, and only while preparing, buffering or ready. Idle does
	 * nothing, so playback never resumes by itself after a call and waits for the play button.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if (getCurrentState() == PlayerService.PlayerState.STATE_PREPARING
						|| getCurrentState() == PlayerService.PlayerState.STATE_BUFFERING || getCurrentState() == PlayerService.PlayerState.STATE_READY) {
					PlayerActivity.this.release();
                    showPlayButton(getString(R.string.streamDetailActivity_playbtn));
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			}
		}
	};
}

/*
 * Adds a now-playing display on top of PlayerActivity: a scrolling info text and a cover image.
 * Player states and stream titles update the text. When a changed, real title is present while the
 * player is READY, both views fade out and an iTunes search runs with that title. Its artwork is
 * loaded with Picasso; if the search finds nothing or the load fails, the station logo or a
 * microphone icon is shown, and the views fade back in. streamInfo and hasMetaData are shared by
 * these callbacks and decide whether a search starts.
 */
package com.dratara.base.player;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.tools.ITunesSearch;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;

import unnamed.R;

public abstract class GuiPlayerActivity extends PlayerActivity implements ITunesSearch.Listener
{
    private static String tag = "GuiPlayerActivity";

    public TextView infoText;
    public ImageView coverView;

    /**
     * Set by every title callback. Cleared when playback stops and when iTunes has no data, so a
     * later READY state does not start another search for the same title.
     */
    private boolean hasMetaData;

    protected ITunesSearch iTunesSearch;

    private Animation fadeInAnimation;
    protected Animation fadeOutAnimation;

    /**
     * Holds the last normalized title or the no-information placeholder. New titles are compared
     * against it to detect a change, and the fade-in listener shows it.
     */
    protected String streamInfo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        // These lookups run right after super.onCreate, so a layout containing tvInfo and
        // imageView must already be set by then.
        infoText = (TextView) findViewById(R.id.tvInfo);
        coverView = (ImageView) findViewById(R.id.imageView);

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_animation);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_animation);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The text is set when the fade-in starts, so the latest streamInfo is shown even
                // if a new title arrived during the fade-out.
                infoText.setText(streamInfo);
                infoText.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A fade-out can end after the activity has started closing; in that case the
                // views are left alone.
                if(!isFinishing() && !isDestroyed()) {
                    infoText.setVisibility(View.INVISIBLE);
                    coverView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Selecting the text view lets a marquee ellipsize, if the layout sets one, scroll the
        // text.
        infoText.setSelected(true);
        infoText.setText(getString(R.string.selectStreamOverviewActivity_loading));

        iTunesSearch = new ITunesSearch(this, this);    }

    @Override
    public void onStateChanged(PlayerService.PlayerState state) {
        // The superclass stores the state, so getCurrentState() in onTitleChanged sees it.
        super.onStateChanged(state);
        Log.d(tag, "onPlayerStateChanged to " + state);

        if(state == PlayerService.PlayerState.STATE_IDLE) {
            infoText.setText(getString(R.string.player_state_idle));
        } else if(state == PlayerService.PlayerState.STATE_PREPARING) {
            infoText.setText(getString(R.string.player_state_preparing));
        } else if(state == PlayerService.PlayerState.STATE_BUFFERING) {
            infoText.setText(getString(R.string.player_state_buffering));
        } else if(state == PlayerService.PlayerState.STATE_READY) {
            // When READY arrives without title metadata, or with only the placeholder, no cover is
            // searched. A title whose cover search found nothing stays shown.
            if(!hasMetaData || getString(R.string.player_state_noInformation).equals(streamInfo)) {
                // When no title has arrived yet, streamInfo is still the initial "", so the
                // placeholder is shown instead.
                infoText.setText(TextUtils.isEmpty(streamInfo) ? getString(R.string.player_state_noInformation) : streamInfo);
            } else {
                infoText.setText(streamInfo);
                startCoverSearch();
            }
        } else if(state == PlayerService.PlayerState.STATE_ENDED) {
            infoText.setText(getString(R.string.player_state_ended));
        } else if(state == PlayerService.PlayerState.STATE_STOPPED_BY_USER) {
            infoText.setText(getString(R.string.player_state_stopped));
        } else if(state == PlayerService.PlayerState.STATE_UNKNOWN) {
            infoText.setText(getString(R.string.player_state_unknown));
        }
    }

    @Override
    public void onTitleChanged(String streamTitle) {
        Log.d(tag, "onMetaDataReceived() streamtitle: " + streamTitle);
        hasMetaData = true;

        boolean hasUpdated = updateStreamInfo(streamTitle);
        infoText.setText(streamInfo);

        // A title that arrives while buffering only updates the text; its search starts when READY
        // comes in onStateChanged. An unchanged title never starts a second search.
        if(hasUpdated && getCurrentState() == PlayerService.PlayerState.STATE_READY) {
            if(streamInfo == null || !streamInfo.equals(getString(R.string.player_state_noInformation))) {
                startCoverSearch();
            }
        }
    }

    // Fades out the current info and searches a cover for the stream info
    protected void startCoverSearch() {
        // One fade-out Animation object is started on both views; its end listener hides both.
        infoText.startAnimation(fadeOutAnimation);
        coverView.startAnimation(fadeOutAnimation);

        // An existing search object is cancelled and reused; a new one is created only when none
        // exists.
        if(iTunesSearch != null) {
            iTunesSearch.cancel();
        } else {
            iTunesSearch = new ITunesSearch(this, this);
        }

        // Stops any pending Picasso load into the view, such as the station logo from
        // setDefaultImage, so it does not land after the search has started.
        Picasso.get().cancelRequest(coverView);

        iTunesSearch.search(streamInfo);
    }

    /**
     * Normalizes rawData, stores it in streamInfo, and returns whether the stored value changed. A
     * null input sets streamInfo to null and returns false. "" or "text=..." becomes the
     * placeholder, which counts as unchanged if the placeholder is already shown.
     */
    private boolean updateStreamInfo(String rawData) {
        boolean hasUpdated = false;
        if(rawData != null) {
            if(rawData.length() == 0 || rawData.startsWith("text=")) {
                rawData = getString(R.string.player_state_noInformation);
            } else if(rawData.contains("- text=")){
                // For a title like `Song - text="Artist" x`, the part after " - text=" loses its
                // first character, is cut at the next quote and is joined back, giving "Song -
                // Artist". Without a closing quote the rest is kept whole.
                String[] split = rawData.split(" - text=");
                // split drops trailing empty parts, so any split[1] here has at least one
                // character. A title with the marker twice, or "- text=" without a leading space,
                // gives a length other than 2 and is kept as it came.
                if(split.length == 2) {
                    String artistName = split[1].substring(1);
                    int index = artistName.indexOf("\"");
                    if(index > -1) {
                        artistName = artistName.substring(0, index);
                    }
                    rawData = split[0] + " - " + artistName;
                }
            }
            hasUpdated = !rawData.equals(streamInfo);
        }
        streamInfo = rawData;
        return hasUpdated;
    }

    @Override
    public void onPlaybackStopped() {
        Log.d(tag, "onNoMetaDataReceived()");
        hasMetaData = false;
        // With the placeholder stored and hasMetaData false, a later READY shows the placeholder
        // and starts no search.
        streamInfo = getString(R.string.player_state_noInformation);
        infoText.setText(streamInfo);
        setDefaultImage();
        // The fade-in listener sets the text again to streamInfo when the animation starts.
        infoText.startAnimation(fadeInAnimation);
        coverView.startAnimation(fadeInAnimation);
    }

    @Override
    public void onItunesDataReceived(String artist, String album, String artworkUrl) {
        Log.d(tag, "onItunesDataReceived() artist: " + artist + " title: " + album + " artworkUrl: " + artworkUrl);

        if(coverView != null) {
            Picasso.get().cancelRequest(coverView);

            // Before layout the view reports a size of 0, so 80 by 80 is used to give resize a
            // nonzero target.
            int width = (coverView.getWidth() > 0) ? coverView.getWidth() : 80;
            int height = (coverView.getHeight() > 0) ? coverView.getHeight() : 80;

            Picasso.get().load(artworkUrl)
                    .resize(width, height)
                    .centerCrop()
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom picasso) {
                            coverView.setImageBitmap(bitmap);
                            onAlbumCoverLoaded(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable drawable) {
                            // When the artwork cannot be loaded, the station logo or icon is shown
                            // and both views still fade back in.
                            setDefaultImage();
                            infoText.startAnimation(fadeInAnimation);
                            coverView.startAnimation(fadeInAnimation);
                        }

                        @Override
                        public void onPrepareLoad(Drawable errorDrawable) {
                        }
                    });
        }
    }

    @Override
    public void onNoItunesDataAvailable() {
        Log.d(tag, "onNoItunesDataAvailable()");
        hasMetaData = false;
        setDefaultImage();
        infoText.startAnimation(fadeInAnimation);
        coverView.startAnimation(fadeInAnimation);
    }

    /**
     * The microphone icon is set first as a placeholder. If the current station JSON has a
     * non-null "logo", Picasso then loads that logo over it. The two-argument getDrawable with a
     * null theme is used from API 21; older versions use the one-argument form.
     */
    protected final void setDefaultImage() {
        Log.d(tag, "setDefaultImage()");

        if(currentStation != null && !currentStation.isNull("logo")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                coverView.setImageDrawable(getResources().getDrawable(R.drawable.microphone_icon, null));
            } else {
                coverView.setImageDrawable(getResources().getDrawable(R.drawable.microphone_icon));
            }
            try {
                Picasso.get().load("https://api.station-service.example/img/stations/medium/" + currentStation.getString("logo"))
                        .into(coverView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coverView.setImageDrawable(getResources().getDrawable(R.drawable.microphone_icon, null));
        } else {
            coverView.setImageDrawable(getResources().getDrawable(R.drawable.microphone_icon));
        }
    }

    /**
     * Runs after the cover bitmap has been placed in the view, and fades both views in.
     */
    public void onAlbumCoverLoaded(Bitmap bitmap) {
        Log.d(tag, "onAlbumCoverLoaded()");

        infoText.startAnimation(fadeInAnimation);
        coverView.startAnimation(fadeInAnimation);
    }
}

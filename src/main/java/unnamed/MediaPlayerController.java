/*
 * Drives an ExoPlayer instance through a list of stream URLs. playUrls starts a PlaylistParser,
 * onParsed takes the first resolved URL and builds a player and media source for it, and player
 * events are turned into PlayerService states for the PlayerCallback. When a load fails with a
 * file, HTTP or unrecognized-format cause, playNextUrl releases the player and moves on to the
 * next URL from the shared urlIterator. Volume and speaker routing are kept in fields so they can
 * be applied when the next player is built. release, onParsed and onPlayerError synchronize on the
 * controller.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dratara.base.player.PlayerService;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.util.Iterator;
import java.util.Set;

public class MediaPlayerController implements PlaybackListener, PlaylistParser.ParseListener,
		Player.EventListener, LoadControl {
	private static String TAG = "Player";
	private SimpleExoPlayer player;
	private Uri currentUri;
	private Context context;
	/**
	 * Defaults to 0.5 until playUrls or setVolume changes it, and is reapplied to each newly built
	 * player.
	 */
	private float volume = .5f;
	private String currentTitle;
	private String currentSubtitle;
	private int mediaType;
	/**
	 * True only between building a new player and calling prepare on it. An existing player never
	 * gets a new source, which is why switching URLs goes through release first.
	 */
	private boolean sourcePending;
	private DataSource.Factory dataSourceFactory;
	private ExtractorsFactory extractorsFactory;
	private LoadControl loadControl;

	private PlayerCallback listener;

	private PlaylistParser parseTask;
	/**
	 * Moves from NONE to PARSING_PLAYLIST in playUrls, to PLAY_STREAM in startPlayback, and to
	 * ERROR when parsing yields nothing or a player error is not recovered.
	 */
	enum PlaybackState { NONE, PARSING_PLAYLIST, PLAY_STREAM, ERROR }
	private PlaybackState state = PlaybackState.NONE;
	/**
	 * Assigned in onParsed and advanced by playNextUrl, so each URL in the parsed set is tried at
	 * most once.
	 */
	private Iterator<String> urlIterator;
	/**
	 * Read only when a player is built, so a change takes effect on the next player, not the
	 * current one.
	 */
	private boolean playThroughSpeaker = false;

	private Handler handler;
	private BandwidthMeter bandwidthMeter;
	private MediaSource mediaSource;

	String userAgent;
	private ExoTrackSelection.Factory trackSelectionFactory;
	private TrackSelector trackSelector;

	public MediaPlayerController(Context context, PlayerCallback listener) {
		this.context = context;
		this.listener = listener;

		handler = new Handler();
		bandwidthMeter = new DefaultBandwidthMeter();
		loadControl = new DefaultLoadControl();
		extractorsFactory = new DefaultExtractorsFactory();
		userAgent = Util.getUserAgent(this.context, "mediaPlayerSample");
		trackSelectionFactory = new AdaptiveTrackSelection.Factory();
		trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
		// HTTP requests go through StreamDataSourceFactory with this controller as its
		// PlaybackListener, so stream metadata comes back to onMetadataReceived. The bandwidth
		// meter is cast to TransferListener so it sees transfers on both factories.
		dataSourceFactory = new DefaultDataSourceFactory(context, (TransferListener) bandwidthMeter,
			new StreamDataSourceFactory(userAgent, (TransferListener) bandwidthMeter, this));
	}

	/**
	 * Only starts an asynchronous parse, and playback begins later in onParsed. The volume is
	 * stored now and applied when the player is built.
	 */
	public void playUrls(String[] urls, float vol) {
		Log.d(TAG, "playUrl() urls: " + urls + " volume: " + vol);

		volume = vol;
		state = PlaybackState.PARSING_PLAYLIST;
		parseTask = new PlaylistParser(this, urls);
		parseTask.execute();
	}

	public synchronized void release() {
		Log.d(TAG, "release()");

		// Cancelling first makes a late onParsed return early, since it checks for a null or
		// cancelled task.
		if (parseTask != null) {
			parseTask.cancel();
			parseTask = null;
		}

		// Clearing player means the next preparePlayer builds a fresh instance with sourcePending
		// set.
		if (player != null) {
			player.release();
			player = null;
			currentUri = null;
		}
	}

	public void setVolume(float volume) {
		Log.d(TAG, "setVolume() volume: " + volume);
		this.volume = volume;

		// Without a player, the value waits in the field until preparePlayer applies it.
		if (player != null) {
			player.setVolume(volume);
		}
	}

	public void setPlayThroughSpeaker(boolean playThroughSpeaker) {
		Log.d(TAG, "setPlayThroughSpeaker() playThroughSpeaker: " + playThroughSpeaker);
		this.playThroughSpeaker = playThroughSpeaker;
	}

	private void startPlayback() {
		Log.d(TAG, "play()");
		state = PlaybackState.PLAY_STREAM;

		// An empty override means the type comes from the URI's last path segment.
		mediaType = inferContentType(currentUri, "");
		currentTitle = "";
		currentSubtitle = "";

		preparePlayer(true);
	}

	private void preparePlayer(boolean playWhenReady) {
		Log.d(TAG, "preparePlayer() playWhenReady: " + playWhenReady);
		if (player == null) {
			// Built with the shared track selector and the DefaultLoadControl created in the
			// constructor.
			player = new SimpleExoPlayer.Builder(context.getApplicationContext()).setTrackSelector(trackSelector)
				.setLoadControl(loadControl).build();

			sourcePending = true;

			Log.d(TAG, "player set audio stream type: " + playThroughSpeaker);
			// Alarm usage is chosen when playThroughSpeaker is set. The false argument tells the
			// player not to handle audio focus.
			player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(playThroughSpeaker ? C.USAGE_ALARM : C.USAGE_MEDIA).build(), false);
			setVolume(volume);
		}

		// Removing before adding keeps the controller registered only once, even when
		// preparePlayer runs on an existing player.
		player.removeListener(this);
		player.addListener(this);

		if (sourcePending) {
			if (currentUri.toString().startsWith("http:")) {
				if (currentUri.toString().endsWith(".m3u8")) {
					mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(currentUri));
				} else {
					mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(MediaItem.fromUri(currentUri));
				}
			} else {
				// Other URIs, such as local files, use a plain DefaultDataSourceFactory with no
				// metadata listener attached. The looping source restarts the item when it ends.
				mediaSource = new LoopingMediaSource(new ProgressiveMediaSource.Factory(
					new DefaultDataSourceFactory(context.getApplicationContext(), "com.dratara.base"),
					new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(currentUri)));
			}

			player.prepare(mediaSource);
			sourcePending = false;
		}

		player.setPlayWhenReady(playWhenReady);
	}

	/**
	 * With overrideExtension "mp3" the lookup string becomes ".mp3". With it empty, a URI with no
	 * path segments yields "", which Util.inferContentType maps to TYPE_OTHER.
	 */
	private static int inferContentType(Uri uri, String overrideExtension) {
		String lastPathSegment = !TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
			: uri.getLastPathSegment();
		if (lastPathSegment == null) {
			lastPathSegment = "";
		}
		return Util.inferContentType(lastPathSegment);
	}

	@Override
	public synchronized void onParsed(Set<String> urls) {
		Log.d(TAG, "onParsingFinished() playlist: " + urls);
		// Drops results from a parse that release cancelled or set to null.
		if (parseTask == null || parseTask.isCancelled()) {
			return;
		}

		urlIterator = urls.iterator();

		// Only the first URL is started here, and the rest stay in urlIterator for playNextUrl.
		if (urlIterator.hasNext()) {
			String streamUrl = urlIterator.next();
			currentUri = Uri.parse(streamUrl);
			startPlayback();

			listener.onStreamStarted(streamUrl);
		} else {
			Log.d(TAG, "onParsingFinished() error");
			// An empty set is reported with a null exception, so the callback must accept null.
			listener.reportPlayerError(null);

			state = PlaybackState.ERROR;
			if (player != null) {
				player.removeListener(this);
			}
		}
	}

	/**
	 * Requires onParsed to have run, since urlIterator is assigned only there. Returns false
	 * without touching the player when no URL is left.
	 */
	public boolean playNextUrl() {
		boolean urlFound = urlIterator.hasNext();

		if (urlFound) {
			// Releasing first is needed because preparePlayer loads a source only into a newly
			// built player. It also cancels parseTask and sets it to null.
			release();

			String streamUrl = urlIterator.next();
			currentUri = Uri.parse(streamUrl);
			startPlayback();

			listener.onStreamStarted(streamUrl);
		}

		return urlFound;
	}

	@Override
	public void onMetadataReceived(String metaInfoString) {
		Log.d(TAG, "onMetaDataReceived() streamtitle: " + metaInfoString);
		listener.onMetadataUpdated(metaInfoString);
	}

	@Override
	public void onPlaybackEnded() {
		listener.onPlaylistEnded();
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		Log.d(TAG, "onPlayerStateChanged() playWhenReady: " + playWhenReady + " playbackState: " + playbackState);
		PlayerService.PlayerState state;

		if (playbackState == Player.STATE_BUFFERING) {
			state = PlayerService.PlayerState.STATE_BUFFERING;
		} else if (playbackState == Player.STATE_ENDED) {
			// Rewinds on end and reports PREPARING instead of an ended state, and playWhenReady is
			// left unchanged.
			player.seekTo(0L);

			state = PlayerService.PlayerState.STATE_PREPARING;
		} else {
			if (playbackState == Player.STATE_IDLE) {
				state = PlayerService.PlayerState.STATE_IDLE;
			} else if (playbackState == Player.STATE_READY) {
				state = PlayerService.PlayerState.STATE_READY;
			} else {
				state = PlayerService.PlayerState.STATE_UNKNOWN;
			}
		}

		listener.onStateChanged(state);
	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		// ignored
	}

	@Override
	public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
		// ignored
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		// ignored
	}

	@Override
	public void onTimelineChanged(Timeline timeline, int reason) {
		// ignored
	}

	@Override
	public synchronized void onPlayerError(ExoPlaybackException error) {
		Log.d(TAG, "onPlayerError() message: " + error.getMessage());

		// Detached first, so the failing player sends no more events while the error is handled.
		if (player != null) {
			player.removeListener(this);
		}

		// Recovery is tried only for file, HTTP or unrecognized-format causes, and playNextUrl is
		// called only then. For example, an HTTP failure with another URL left starts that URL and
		// reports nothing. The same failure on the last URL, or any other cause, reports the
		// error, sets ERROR and releases.
		if (!((error.getCause() instanceof FileDataSource.FileDataSourceException)      ||
			(error.getCause() instanceof HttpDataSource.HttpDataSourceException)        ||
			(error.getCause() instanceof UnrecognizedInputFormatException))         ||
			!playNextUrl()) {
			listener.reportPlayerError(error);

			state = PlaybackState.ERROR;
			release();
		}
	}

	/**
	 * Load control methods: none of these decisions are ever accepted, and getAllocator returns no allocator.
	 */
	@Override
	public boolean shouldContinueLoading(long positionMs, long bufferedDurationUs, float playbackSpeed) {
		return false;
	}

	@Override
	public boolean shouldStartPlayback(long positionMs, float playbackSpeed, boolean isPlaying, long targetLiveOffsetUs) {
		return false;
	}

	@Override
	public void onPrepared() {

	}

	@Override
	public void onStopped() {

	}

	@Override
	public Allocator getAllocator() {
		return null;
	}

	@Override
	public long getBackBufferDurationUs() {
		return 0;
	}

	@Override
	public boolean retainBackBufferFromKeyframe() {
		return false;
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onReleased() {

	}
}

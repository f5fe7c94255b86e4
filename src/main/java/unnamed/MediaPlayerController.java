package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dratara.base.player.PlayerService;

import java.util.Iterator;
import java.util.Set;

/**
 * Plays the first stream URL from a parsed playlist and falls back to the next URL on some load
 * errors.
 */
public class MediaPlayerController implements PlaybackListener, PlaylistParser.ParseListener,
		zg.a, zn {
	private static String TAG = "Player";
	private zu player;
	private Uri currentUri;
	private Context context;
	private float volume = .5f;
	private String currentTitle;
	private String currentSubtitle;
	private int mediaType;
	private boolean sourcePending;
	private ail.a dataSourceFactory;
	private abb extractorsFactory;
	private zn loadControl;

	private PlayerCallback listener;

	private PlaylistParser parseTask;
	enum PlaybackState { NONE, PARSING_PLAYLIST, PLAY_STREAM, ERROR }
	private PlaybackState state = PlaybackState.NONE;
	private Iterator<String> urlIterator;
	private boolean playThroughSpeaker = false;

	private Handler handler;
	private aij bandwidthMeter;
	private afe mediaSource;

	String userAgent;
	private ahz.a httpDataSourceFactory;
	private aib trackSelector;

	public MediaPlayerController(Context context, PlayerCallback listener) {
		this.context = context;
		this.listener = listener;

		handler = new Handler();
		bandwidthMeter = new aiq();
		loadControl = new zd();
		extractorsFactory = new aav();
		// The sample user agent is used for HTTP requests made through StreamDataSourceFactory.
		userAgent = ajt.a(this.context, "mediaPlayerSample");
		httpDataSourceFactory = new ahu.a(bandwidthMeter);
		trackSelector = new ahw(httpDataSourceFactory);
		// Remote streams are read through StreamDataSourceFactory so that stream metadata reaches
		// onMetadataReceived.
		dataSourceFactory = new ais(context, (aiz) bandwidthMeter,
			new StreamDataSourceFactory(userAgent, (aiz) bandwidthMeter, this));
	}

	/**
	 * Volume is stored now and applied once the player exists. Playback starts only after the
	 * parser reports back through onParsed.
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

		// The parse task is cancelled and cleared, so a late onParsed result returns early and
		// does not start playback.
		if (parseTask != null) {
			parseTask.cancelParsing();
			parseTask = null;
		}

		if (player != null) {
			player.a();
			player = null;
			// currentUri is cleared together with the player, so preparePlayer must only run after
			// a new URI has been set.
			currentUri = null;
		}
	}

	public void setVolume(float volume) {
		Log.d(TAG, "setVolume() volume: " + volume);
		this.volume = volume;

		if (player != null) {
			player.a(volume);
		}
	}

	public void setPlayThroughSpeaker(boolean playThroughSpeaker) {
		Log.d(TAG, "setPlayThroughSpeaker() playThroughSpeaker: " + playThroughSpeaker);
		this.playThroughSpeaker = playThroughSpeaker;
	}

	private void startPlayback() {
		Log.d(TAG, "play()");
		state = PlaybackState.PLAY_STREAM;

		mediaType = inferContentType(currentUri, "");
		currentTitle = "";
		currentSubtitle = "";

		preparePlayer(true);
	}

	private void preparePlayer(boolean playWhenReady) {
		Log.d(TAG, "preparePlayer() playWhenReady: " + playWhenReady);
		// A player is created only when none exists. The stream type is chosen at creation, so a
		// later speaker change only takes effect after release.
		if (player == null) {
			player = zh.a(context.getApplicationContext(), trackSelector, loadControl);

			sourcePending = true;

			Log.d(TAG, "player set audio stream type: " + playThroughSpeaker);
			player.a(playThroughSpeaker ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);
			setVolume(volume);
		}

		// Removing the listener before adding it stops the same controller from being registered
		// twice when preparePlayer runs again.
		player.b(this);
		player.a(this);

		if (sourcePending) {
			// Only plain "http:" URIs go through the streaming factory, with ".m3u8" handled as
			// HLS. Every other scheme, including https, is read through the local source path.
			if (currentUri.toString().startsWith("http:")) {
				if (currentUri.toString().endsWith(".m3u8")) {
					mediaSource = new afw(currentUri, dataSourceFactory, handler, null);
				} else {
					mediaSource = new afb(currentUri, dataSourceFactory,
						extractorsFactory, null, null);
				}
			} else {
				mediaSource = new afc(new afb(currentUri,
					new ais(context.getApplicationContext(), "com.dratara.base"),
					new aav(), null, null));
			}

			player.a(mediaSource);
			sourcePending = false;
		}

		player.a(playWhenReady);
	}

	private static int inferContentType(Uri uri, String overrideExtension) {
		// A non-empty override extension takes priority over the URI's last path segment, and a
		// missing segment becomes an empty string.
		String lastPathSegment = !TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
			: uri.getLastPathSegment();
		if (lastPathSegment == null) {
			lastPathSegment = "";
		}
		return ajt.h(lastPathSegment);
	}

	@Override
	public synchronized void onParsed(Set<String> urls) {
		Log.d(TAG, "onParsingFinished() playlist: " + urls);
		// A result for a parse that was cancelled or released is dropped.
		if (parseTask == null || parseTask.isCancelled()) {
			return;
		}

		urlIterator = urls.iterator();

		if (urlIterator.hasNext()) {
			String streamUrl = urlIterator.next();
			currentUri = Uri.parse(streamUrl);
			startPlayback();

			listener.onStreamStarted(streamUrl);
		} else {
			Log.d(TAG, "onParsingFinished() error");
			// An empty playlist reports an error with a null exception.
			listener.toPlayerError(null);

			state = PlaybackState.ERROR;
			if (player != null) {
				player.b(this);
			}
		}
	}

	public boolean playNextUrl() {
		// This must not be called before onParsed has set urlIterator.
		boolean urlFound = urlIterator.hasNext();

		if (urlFound) {
			// The old player is released first so that preparePlayer builds a new one for the next
			// URL.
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
	public void a(boolean playWhenReady, int playbackState) {
		Log.d(TAG, "onPlayerStateChanged() playWhenReady: " + playWhenReady + " playbackState: " + playbackState);
		PlayerService.PlayerState state;

		// Playback states: 1 idle, 2 buffering, 3 ready, 4 ended
		if (playbackState == 2) {
			state = PlayerService.PlayerState.STATE_BUFFERING;
		} else if (playbackState == 4) {
			// When playback ends, the player seeks back to 0 and the state is reported as
			// preparing rather than ended.
			player.a(0L);

			state = PlayerService.PlayerState.STATE_PREPARING;
		} else {
			if (playbackState == 1) {
				state = PlayerService.PlayerState.STATE_IDLE;
			} else if (playbackState == 3) {
				state = PlayerService.PlayerState.STATE_READY;
			} else {
				state = PlayerService.PlayerState.STATE_UNKNOWN;
			}
		}

		listener.onStateChanged(state);
	}

	@Override
	public void a(afj trackGroups, aia trackSelections) {
		// ignored
	}

	@Override
	public void a(zq[] formats, afj trackGroups, aia trackSelections) {
		// ignored
	}

	@Override
	public void a(zp playbackParameters) {
		// ignored
	}

	@Override
	public void a(zv timeline, Object manifest) {
		// ignored
	}

	@Override
	public synchronized void a(zf error) {
		Log.d(TAG, "onPlayerError() message: " + error.getMessage());

		if (player != null) {
			player.b(this);
		}

		// Only these load or source errors move on to the next URL. Any other error, or having no
		// URL left, is reported and the player is released.
		if (!((error.getCause() instanceof aiv.a)      ||
			(error.getCause() instanceof aiw.c)        ||
			(error.getCause() instanceof afk))         ||
			!playNextUrl()) {
			listener.toPlayerError(error);

			state = PlaybackState.ERROR;
			release();
		}
	}

	/**
	 * Load control methods: none of these decisions are ever accepted, and h returns no allocator.
	 */
	@Override
	public boolean a(long positionMs) {
		return false;
	}

	@Override
	public boolean a(long positionMs, boolean isPlaying) {
		return false;
	}

	@Override
	public void e() {

	}

	@Override
	public void f() {

	}

	@Override
	public aih h() {
		return null;
	}

	@Override
	public void b(boolean playing) {

	}

	@Override
	public void d() {

	}

	@Override
	public void g() {

	}
}

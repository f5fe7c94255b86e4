/*
 * Runs alarm audio playback as a bound, sticky service. playUrl stops any earlier playback and
 * tracker, sets the system stream volume, starts the controller on a list of URLs and then starts
 * a fresh PlayerStateTracker. State, error, URL, title and end-of-playlist callbacks go out to
 * every registered PlayerUiListener, and are posted to the UI thread when the listener is an
 * Activity. When the tracker reports an error, the controller is asked to move to the next URL
 * with a new tracker, and listeners hear of the error only once no URL is left. Calls from the
 * activity side also post or remove a foreground notification, which can carry snooze and stop
 * buttons that reopen the player activity.
 */
package com.dratara.base.player;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dratara.base.BaseApplication;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.MediaPlayerController;
import unnamed.PlayerActivityListener;
import unnamed.PlayerStateTracker;
import unnamed.PlayerUiListener;
import unnamed.StartForegroundCommand;

public class PlayerService extends Service implements PlayerActivityListener, PlayerStateTracker.ErrorListener {

    public static String volumeChangedAction = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * One id shared by every startForeground call, so each later call replaces the single
     * notification instead of adding another.
     */
    protected static int notificationId = 1;
    private static String logTag = PlayerService.class.getSimpleName();
    /**
     * Tracker of the current play session. playUrl and the URL fallback in onError each replace
     * it, after resetting the old one so it stops reporting.
     */
    protected PlayerStateTracker sessionHandler;
    protected MediaPlayerController player;
    protected AudioManager audioManager;
    /**
     * Handed out by onBind. Clients call getService on it to reach this instance directly, so
     * their calls run on the caller's own thread.
     */
    private final IBinder binder = new LocalBinder();
    private PlayerState state = PlayerState.STATE_UNKNOWN;
    /**
     * With a copy-on-write set, listeners can add or remove themselves while a callback loop is
     * iterating it without a ConcurrentModificationException. Adding the same listener twice keeps
     * a single entry.
     */
    private final Set<PlayerUiListener> listeners = new CopyOnWriteArraySet<>();
    private String streamTitle;

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate()");
        super.onCreate();

        // Create player and register listeners
        player = new MediaPlayerController(getApplicationContext(), this);
        // The tracker gets this service, which implements its ErrorListener, so its error reports
        // arrive in onError below.
        sessionHandler = new PlayerStateTracker(this);
        // Set default title
        streamTitle = getString(AppResources.string.player_state_noInformation);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "PlayerService onDestroy()");
        // The tracker is reset before the player is released, the same order that stopPlayback and
        // playUrl use.
        sessionHandler.reset();
        player.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand()");
        // With a sticky service, the system recreates the service after killing the process and
        // calls this method again with a null intent, which this method does not read.
        return Service.START_STICKY;
    }

    /**
     * The set holds a strong reference to the listener until removeListener is called with it.
     */
    public void addListener(PlayerUiListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerUiListener listener) {
        listeners.remove(listener);
    }

    // ********
    // ** service API
    // ********

    @Override
    public void playFromJson(JSONObject alarm, String[] urls, float volume, boolean playThroughSpeaker) {
        // The alarm object is not read; only the URL list, volume and output choice reach playUrl.
        playUrl(urls, volume, playThroughSpeaker);
    }

    /**
     * Reset player
     */
    @Override
    public void stopPlayback() {
        Log.d(logTag, "releaseCommand()");
        sessionHandler.reset();
        player.release();
        // The player has already been released at this point. onStateChanged then passes
        // STATE_STOPPED_BY_USER to the freshly reset tracker and to every listener.
        onStateChanged(PlayerState.STATE_STOPPED_BY_USER);
    }


    /**
     * Set player volume
     *
     * @param volume     player volume (float from 0.0 to 1.0)
     * @param streamType audio stream whose system volume is set
     */
    public void setVolume(final float volume, int streamType) {
        // Sets both the player gain and the system stream volume. The system index is the stream
        // maximum times volume, rounded up. For example, a maximum of 15 and a volume of 0.5 give
        // 7.5, which is set as 8; a volume of 0 gives 0 and a volume of 1.0 gives 15.
        player.setVolume(volume);

        Log.d(logTag, "msg_set_volume: " + volume + " systemvolume: " + (int) java.lang.Math.ceil(audioManager.getStreamMaxVolume(streamType) * volume));
        audioManager.setStreamVolume(streamType, (int) java.lang.Math.ceil(audioManager.getStreamMaxVolume(streamType) * volume), 0);
    }

    /**
     * Start player service notification.
     *
     * @param playerActivity   the player activity.
     * @param smallIcon        the drawable id of the small icon.
     * @param contentTitle     notification title
     * @param contentText      notification text
     * @param foregroundAction not used.
     */

    @Override
    public void startPlayerActivity(PlayerActivity playerActivity, int smallIcon, String contentTitle, String contentText, StartForegroundCommand.ForegroundAction foregroundAction) {
        // Adds no action buttons, unlike resumePlayerActivity; the title and text go straight into
        // the notification.
        showForegroundNotification(playerActivity.getClass().getName(), smallIcon, contentTitle, contentText);
    }

    /**
     * Resume player service notification.
     *
     * @param playerActivity  the player activity.
     * @param smallIcon       the drawable id of the small icon.
     * @param contentTitle    notification title
     * @param contentText     notification text
     */
    @Override
    public void resumePlayerActivity(PlayerActivity playerActivity, int smallIcon, String contentTitle, String contentText, StartForegroundCommand.ForegroundAction foregroundAction) {
        // Unlike startPlayerActivity, this path adds snooze and stop buttons to the foreground
        // notification.
        startPlayerNotification(playerActivity, smallIcon, contentTitle, contentText);
    }

    /**
     * Stop player service notification.
     */
    @Override
    public void setAutoPlay(boolean autoplay) {
        // The flag decides whether the application's defaults are reinitialised after the
        // foreground notification is removed.
        stopForegroundService(autoplay);
    }

    // ********
    // ** playback control
    // ********

    protected void playUrl(String[] urls, float volume, boolean playThroughSpeaker) {
        int streamtype;
        if (player != null) {
            // The existing controller is released here and then reused below for the new URLs, so
            // a stream that is still playing stops before the next one starts.
            player.release();
        }

        if (sessionHandler != null) {
            sessionHandler.reset();
        }
        // A new tracker is created for each play request; the old one was reset above, so its late
        // events do not mix with the new session.
        sessionHandler = new PlayerStateTracker(this);
        // Speaker output plays on the alarm stream and anything else on the music stream; the
        // volume below goes to whichever stream is chosen.
        if (playThroughSpeaker) {
            streamtype = AudioManager.STREAM_ALARM;
        } else {
            streamtype = AudioManager.STREAM_MUSIC;
        }
        // Uses the same rounding as setVolume. For example, an alarm stream maximum of 7 and a
        // volume of 0.3 give 2.1, which is raised to 3.
        int systemvolume = (int) java.lang.Math.ceil(audioManager.getStreamMaxVolume(streamtype) * volume);
        Log.d(logTag, "IncomingHandler playUrl systemVolume: " + systemvolume);

        setStreamVolume(audioManager, systemvolume, streamtype);

        // The output route is set before playUrls, so the first stream already plays through it.
        player.setPlayThroughSpeaker(playThroughSpeaker);
        player.playUrls(urls, volume);

        // The tracker starts only after playback has been requested, so it watches the new session
        // from its beginning.
        sessionHandler.start();
    }

    private void setStreamVolume(AudioManager audioManager, int index, int stream) {
        // With flags 0, the system shows no volume panel and plays no feedback sound for the
        // change.
        audioManager.setStreamVolume(stream, index, 0);
    }

    /**
     * Synchronized, as showForegroundNotification is, so two callers cannot interleave building
     * and posting the notification. If the activity class cannot be loaded by name, the error is
     * logged and no notification is posted.
     */
    private synchronized void startPlayerNotification(PlayerActivity playerActivity, int smallIcon, String contentTitle, String contentText) {
        try {
            String playerActivityClassName = playerActivity.getClass().getName();
            showForegroundNotification(playerActivityClassName, smallIcon, contentTitle, contentText,
                    buildSnoozeAction(playerActivityClassName), buildStopAction(playerActivityClassName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Start the service in the foreground with a notification.
     * <p/>
     *
     * @param playerActivityClassName the activity class name of the PlayerActivity
     * @param smallIcon               the drawable id of the small icon.
     * @param contentTitle            notification title
     * @param contentText             notification text
     */
    protected synchronized void showForegroundNotification(String playerActivityClassName, int smallIcon,
                                                           String contentTitle, String contentText, NotificationCompat.Action... actions) {
        Log.d(logTag, "startForeground() playerActivityClassName: " + playerActivityClassName + " contentTitle: " + contentTitle + " contentText: " + contentText);

        try {
            // startForeground posts the notification and moves the service to the foreground in
            // one step. A ClassNotFoundException from buildNotification leaves the service as it
            // was and only prints the trace.
            startForeground(this.notificationId, buildNotification(playerActivityClassName, smallIcon, contentTitle, contentText, actions));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Build notification based on the given parameters.
     *
     * @param playerActivityClassName parent activity
     * @param smallIcon               the drawable id of the small icon.
     * @param contentTitle            notification title
     * @param contentText             notification text
     * @param actions                 the action buttons
     * @return new notification
     * @throws ClassNotFoundException exception is thrown when
     *                                 <tt>playerActivityClassName</tt> doesn't represent player activity
     *                                 class.
     */
    protected Notification buildNotification(
            String playerActivityClassName, int smallIcon,
            String contentTitle, String contentText, NotificationCompat.Action... actions)
            throws ClassNotFoundException {
        // The activity is looked up by its fully qualified class name. A name that cannot be
        // loaded throws ClassNotFoundException to the caller.
        Intent notificationIntent = new Intent(this, Class.forName(playerActivityClassName));
        // CLEAR_TOP with SINGLE_TOP means a tap brings an existing instance of the activity to the
        // front and hands it the intent, instead of creating a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CANCEL_CURRENT drops any earlier pending intent with the same request code and target,
        // so the tap always delivers the newest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 78,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The content text is parsed as HTML, so markup in it renders as styled text. Ongoing
        // keeps the user from swiping the notification away.
        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this, "AlarmsChannel")
                .setSmallIcon(smallIcon)
                .setContentTitle(contentTitle)
                .setContentText(Html.fromHtml(contentText))
                .setOngoing(true);

        // Null entries are skipped. A call with no actions passes an empty array, which adds no
        // buttons.
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                if (action != null) {
                    nbuilder.addAction(action);
                }
            }
        }
        nbuilder.setContentIntent(pendingIntent);

        return nbuilder.build();
    }

    private NotificationCompat.Action buildSnoozeAction(String playerActivityClassName) throws ClassNotFoundException {
        // Reopens the player activity with the snooze action string. SINGLE_TOP with
        // REORDER_TO_FRONT brings an existing instance forward and hands it the intent.
        Intent snoozeIntent = new Intent(this, Class.forName(playerActivityClassName));
        snoozeIntent.setAction("AlarmActivity.Snooze");
        snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent snoozePendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), snoozeIntent, 0);
        return new NotificationCompat.Action(
                AppResources.drawable.ic_notifications_snooze,
                getString(AppResources.string.alarmActivity_notification_action_snooze),
                snoozePendingIntent
        );
    }

    private NotificationCompat.Action buildStopAction(String playerActivityClassName) throws ClassNotFoundException {
        // Built the same way as the snooze action; only the action string, icon and label differ.
        Intent stopIntent = new Intent(this, Class.forName(playerActivityClassName));
        stopIntent.setAction("AlarmActivity.Stop");
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent stopPendingIntent =
                PendingIntent.getActivity(this, (int) System.currentTimeMillis(), stopIntent, 0);
        return new NotificationCompat.Action(
                AppResources.drawable.ic_notifications_stop,
                getString(AppResources.string.alarmActivity_notification_action_stop),
                stopPendingIntent
        );
    }

    /**
     * stops the player service
     */
    private void stopForegroundService(boolean autoplay) {
        Log.d(logTag, "stopForeground()");
        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
        if (autoplay) {
            try {
                BaseApplication app = (BaseApplication) getApplication();
                // A JSONException from reinitialising the defaults is logged and otherwise
                // ignored.
                app.initDefaults();
            }catch (JSONException e){
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        }
    }

    // ********
    // ** playback value updates
    // ********

    /**
     * Propagate player state to listeners
     *
     * @param state new player state
     */
    @Override
    public void onStateChanged(final PlayerState state) {
        Log.d(logTag, "onPlayerStateChanged() state: " + state);
        // The state is stored and passed to the tracker before any listener is told of it.
        this.state = state;
        this.sessionHandler.onStateChanged(state);
        for (final PlayerUiListener listener : this.listeners) {
            // For Activities the callback is posted to the UI thread, so UI work runs on the main
            // thread whatever thread reported the state. Other listeners are called directly on
            // the calling thread.
            if (listener instanceof Activity) {
                ((Activity) listener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(state);
                    }
                });
            } else {
                listener.onStateChanged(state);
            }
        }
    }

    @Override
    public PlayerError reportPlayerError(final Exception e) {
        Log.d(logTag, "onPlayerError()");
        PlayerError playerError = PlayerError.UNKNOWN;
        // The tracker is reset first, so it stops watching the failed session before listeners are
        // told.
        sessionHandler.reset();
        // Only an HTTP status error carried as the cause is inspected. A 403 maps to FORBIDDEN;
        // any other code, a null exception or a different cause stays UNKNOWN.
        if (e != null && e.getCause() != null &&
                e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException exception = (HttpDataSource.InvalidResponseCodeException) e.getCause();
            if (exception.responseCode == 403) {
                playerError = PlayerError.FORBIDDEN;
            }
        }
        for (final PlayerUiListener listener : this.listeners) {
            if (listener instanceof Activity) {
                // Copied into a final local so the anonymous Runnable can capture it.
                final PlayerError finalPlayerError = playerError;
                ((Activity) listener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(finalPlayerError);
                    }
                });
            } else {
                listener.onError(playerError);
            }
        }
        // The caller receives the same value that the listeners got.
        return playerError;
    }

    @Override
    public void onError(PlayerStateTracker.ErrorType type) {
        // playNextUrl reports whether another URL was available. When one was, a new tracker
        // watches the retry and listeners are not told of the failure.
        if (player.playNextUrl()) {
            if (sessionHandler != null) {
                sessionHandler.reset();
            }
            sessionHandler = new PlayerStateTracker(this);
            sessionHandler.start();
        } else {
            // Once no URL is left, every listener gets UNKNOWN; the error type from the tracker is
            // not passed on.
            for (final PlayerUiListener listener : this.listeners) {
                if (listener instanceof Activity) {
                    ((Activity) listener).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(PlayerError.UNKNOWN);
                        }
                    });
                } else {
                    listener.onError(PlayerError.UNKNOWN);
                }
            }
        }
    }

    @Override
    public void onStreamStarted(final String url) {
        Log.d(logTag, "onAudioUrlChanged() url: " + url);
        // Sends the URL of the stream that started to each listener through onUrlChanged.
        for (final PlayerUiListener listener : this.listeners) {
            if (listener instanceof Activity) {
                ((Activity) listener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUrlChanged(url);
                    }
                });
            } else {
                listener.onUrlChanged(url);
            }
        }
    }

    @Override
    public void onMetadataUpdated(final String title) {
        Log.d(logTag, "onMetaDataReceived() streamTitle: " + title);
        // The title is stored before listeners are told, so it matches the last value any listener
        // received.
        this.streamTitle = title;
        for (final PlayerUiListener listener : this.listeners) {
            if (listener instanceof Activity) {
                ((Activity) listener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTitleChanged(title);
                    }
                });
            } else {
                listener.onTitleChanged(title);
            }
        }
    }

    @Override
    public void onPlaylistEnded() {
        Log.d(logTag, "onNoMetaDataReceived()");
        // The stored title returns to the default text, and listeners get onPlaybackStopped rather
        // than a title change.
        this.streamTitle = getString(AppResources.string.player_state_noInformation);
        for (final PlayerUiListener listener : this.listeners) {
            if (listener instanceof Activity) {
                ((Activity) listener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlaybackStopped();
                    }
                });
            } else {
                listener.onPlaybackStopped();
            }
        }
    }

    // ********
    // ** service binding
    // ********

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind()");

        return binder;
    }

    /**
     * Playback states that reach onStateChanged and are passed on to listeners. STATE_UNKNOWN is
     * the initial stored value, and in this class only stopPlayback sends STATE_STOPPED_BY_USER.
     */
    public enum PlayerState {
        STATE_UNKNOWN,
        STATE_BUFFERING,
        STATE_ENDED,
        STATE_IDLE,
        STATE_PREPARING,
        STATE_READY,
        STATE_STOPPED_BY_USER
    }

    /**
     * Error kinds sent to listeners. reportPlayerError sets FORBIDDEN only for an HTTP 403 cause;
     * every other path uses UNKNOWN.
     */
    public enum PlayerError {
        UNKNOWN,
        FORBIDDEN
    }

    /* Class used for the client Binder. */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            // Return this instance of PlayerService so clients can call public methods
            return PlayerService.this;
        }
    }

}

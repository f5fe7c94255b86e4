/*
 * Command that forwards a JSON payload, candidate URLs, a volume and a speaker flag to the
 * listener's playFromJson when executed.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the player to play the given payload and URLs at the given volume.
 */
public class PlayUrlCommand implements PlayerCommand {
    private static String TAG = "PlayUrlCommand";
    private JSONObject payload;
    private String[] urls;
    private float volume;
    /**
     * Package-private and false unless the four-argument constructor sets it, so the
     * three-argument form always passes false.
     */
    boolean playThroughSpeaker = false;

    public PlayUrlCommand(JSONObject payload, String[] urls, float volume)
    {
        this.payload = payload;
        // The array is stored by reference, so later changes by the caller show up when execute
        // runs.
        this.urls = urls;
        this.volume = volume;
    }

    public PlayUrlCommand(JSONObject payload, String[] urls, float volume, boolean playThroughSpeaker)
    {
        this.payload = payload;
        this.urls = urls;
        this.volume = volume;
        this.playThroughSpeaker = playThroughSpeaker;
    }


    @Override
    public void execute(PlayerActivityListener s) {
        Log.d(TAG, "execute()");
        s.playFromJson(payload, urls, volume, playThroughSpeaker);
    }
}

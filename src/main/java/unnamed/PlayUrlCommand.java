package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the player to play the given payload and URLs from startPosition.
 */
public class PlayUrlCommand implements PlayerCommand {
    private static String TAG = "PlayUrlCommand";
    private JSONObject payload;
    private String[] urls;
    private float startPosition;
    /**
     * Defaults to false when the three-argument constructor is used.
     */
    boolean autoStart = false;

    public PlayUrlCommand(JSONObject payload, String[] urls, float startPosition)
    {
        this.payload = payload;
        this.urls = urls;
        this.startPosition = startPosition;
    }

    public PlayUrlCommand(JSONObject payload, String[] urls, float startPosition, boolean autoStart)
    {
        this.payload = payload;
        this.urls = urls;
        this.startPosition = startPosition;
        this.autoStart = autoStart;
    }


    @Override
    public void execute(PlayerActivityListener s) {
        Log.d(TAG, "execute()");
        s.playFromJson(payload, urls, startPosition, autoStart);
    }
}

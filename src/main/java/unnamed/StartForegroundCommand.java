/*
 * Command holding an activity plus a notification icon, title and text. When run, it calls the
 * listener's resumePlayerActivity if updateOnly is set and startPlayerActivity otherwise, passing
 * the same values to either.
 */
package unnamed;

import android.util.Log;

import com.dratara.base.player.PlayerActivity;

public class StartForegroundCommand implements PlayerCommand {
    private static String TAG = "StartForegroundCommand";
    private PlayerActivity activity;
    private int smallIcon;
    private String title;
    private String text;
    /**
     * Neither constructor sets it, so every call passes NO_ACTION.
     */
    private ForegroundAction action = ForegroundAction.NO_ACTION;
    private boolean updateOnly = false;

    public StartForegroundCommand(PlayerActivity pActivity, int pSmallIcon, String pTitle, String pText)
    {
        this.activity = pActivity;
        this.smallIcon = pSmallIcon;
        this.title = pTitle;
        this.text = pText;
        // The four-argument form always takes the startPlayerActivity path.
        updateOnly = false;
    }

    public StartForegroundCommand(PlayerActivity pActivity, int pSmallIcon, String pTitle, String pText, boolean pUpdateOnly)
    {
        this.activity = pActivity;
        this.smallIcon = pSmallIcon;
        this.title = pTitle;
        this.text = pText;
        this.updateOnly = pUpdateOnly;
    }

    @Override
    public void execute(PlayerActivityListener s) {
        Log.d(TAG, "execute()");
        if(updateOnly )
            s.resumePlayerActivity(activity, smallIcon, title, text, action);
        else
            s.startPlayerActivity(activity, smallIcon, title, text, action);
    }


    public enum ForegroundAction
    {
        NO_ACTION, ACTION_STOP
    }

}

/*
 * Command that passes its constructor flag to the listener's setAutoPlay when run.
 */
package unnamed;

import android.util.Log;

public class StopForegroundCommand implements PlayerCommand {
    private static String TAG = "StopForegroundCommand";
    private boolean removeNotification = false;

    public StopForegroundCommand(boolean b)
    {
        removeNotification = b;
    }

    @Override
    public void execute(PlayerActivityListener s) {
        Log.d(TAG, "execute()");
        // The removeNotification value goes in unchanged as the setAutoPlay argument.
        s.setAutoPlay(removeNotification);
    }
}

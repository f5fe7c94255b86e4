/*
 * Command that stops playback on the listener it is run against.
 */
package unnamed;

import android.util.Log;

public class ReleaseCommand implements PlayerCommand {

    private static String TAG = "ReleaseCommand";

    @Override
    public void execute(PlayerActivityListener s) {
        Log.d(TAG, "execute()");
        s.stopPlayback();
    }
}

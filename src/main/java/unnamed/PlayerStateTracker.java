/*
 * Watches player state reports and raises an error when playback stalls. onStateChanged stores
 * each state with its time in a newest-first history, and on each switch into or out of
 * STATE_READY adds the finished interval to readySeconds or notReadySeconds. start() posts a
 * Handler poll that runs checkState about once a second. An error resets all state and stops
 * polling before the listener is told, so start() must run again to resume.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import com.dratara.base.player.PlayerService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PlayerStateTracker {
    public static String TAG = "PlayerStateObserver";
    private static long pollInterval = 1000;
    private static long maxBufferingSeconds = 30;
    /**
     * Never assigned, so it holds 0 and the first check is posted with no delay.
     */
    private static long initialDelay;
    private Handler handler;
    private ErrorListener listener;
    private long readySeconds = 0;
    private long notReadySeconds = 0;
    /**
     * Reschedules itself before each check, so polling continues until reset() removes the
     * callback, also when the check itself resets.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(pollTask, pollInterval);
            checkState();
        }
    };


    public PlayerStateTracker(ErrorListener l)
    {
        listener = l;
    }


    // newest state change first
    private Map<Date, PlayerService.PlayerState> stateHistory = new TreeMap<Date, PlayerService.PlayerState>(new Comparator<Date>() {
        // Reversed order puts the newest Date first, which latestEntry relies on. Two reports in
        // the same millisecond share a key, so the later one replaces the earlier.
        public int compare(Date lhs, Date rhs) {
            return compareDates(lhs,rhs);
        }
        public int compareDates(Date a, Date b) {
            return b.compareTo(a);
        }
    });

    private Map<PlayerService.PlayerState, Integer> stateCounts = new HashMap<PlayerService.PlayerState, Integer>();


    public enum ErrorType
    {
        ERROR_TYPE_NOT_PLAYING, ERROR_TYPE_BAD_RATIO
    }


    public void start()
    {
        reset();

        // new Handler() binds to the calling thread's Looper, so start() has to run on a thread
        // that has one, and the checks then run on that thread.
        handler = new Handler();
        handler.postDelayed(pollTask, initialDelay);
    }


    public void reset()
    {
        if(handler != null)
            handler.removeCallbacks(pollTask);

        readySeconds = 0;
        notReadySeconds = 0;
        // Needs the same reversed comparator as the field initializer, or latestEntry would return
        // the oldest entry.
        stateHistory = new TreeMap<Date, PlayerService.PlayerState>(
                new Comparator<Date>() {
                    public int compare(Date lhs, Date rhs) {
                        return compareDates(lhs,rhs);
                    }
                    public int compareDates(Date a, Date b) {
                        return b.compareTo(a);
                    }
                }
        );
        stateCounts = new HashMap<PlayerService.PlayerState, Integer>();
    }


    synchronized private void checkState()
    {
        ErrorType detectedError = null;
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Map.Entry<Date, PlayerService.PlayerState> latest = latestEntry();
        if(latest != null
                && (latest.getValue() == PlayerService.PlayerState.STATE_PREPARING || latest.getValue() == PlayerService.PlayerState.STATE_BUFFERING))
        {
            Date start = latest.getKey();


            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();

            // Whole seconds, truncated: buffering that began 30.9 s ago gives 30 and is not
            // reported, while 31.2 s gives 31 and is reported as NOT_PLAYING.
            long delta = (now.getTime() - start.getTime()) / 1000;
            Log.d(TAG, "playerstate changed latest player state is buffering or preparing with date: " + sdfDate.format(latest.getKey()) + " seconds passed: " + delta);

            if (delta > maxBufferingSeconds)
                detectedError = ErrorType.ERROR_TYPE_NOT_PLAYING;
        }

        // These locals shadow the fields. They add the still-open interval since the latest change
        // to the finished intervals summed so far.
        long readySeconds = readyTime();
        long notReadySeconds = notReadyTime();
        long totalSeconds = readySeconds + notReadySeconds;
        float readyRatio = 0;
        if(totalSeconds > 0)
            readyRatio = readySeconds / (float) totalSeconds;

        int minSeconds = 30;
        float minRatio = 0.5f;

        // Example: 10 ready and 25 not-ready seconds give a total of 35, over 30, and a ratio of
        // about 0.29, under 0.5, so BAD_RATIO. A stall already found takes precedence.
        if(detectedError == null && totalSeconds > minSeconds && readyRatio < minRatio)
            detectedError = ErrorType.ERROR_TYPE_BAD_RATIO;

        // Past a minute only the finished-interval sums are cleared; the time since the latest
        // change is still counted in the next check.
        if(totalSeconds > 60)
        {
            this.readySeconds = 0;
            this.notReadySeconds = 0;
        }

        if(detectedError != null)
        {
            // Reset runs first, so the history is cleared and the poll removed before the listener
            // runs.
            reset();
            listener.onError(detectedError);
        }
    }


    synchronized private Map.Entry<Date, PlayerService.PlayerState> latestEntry()
    {
        // The first entry of the reversed map is the newest report, or null while nothing has been
        // reported since the last reset.
        return stateHistory.entrySet().iterator().hasNext() ? stateHistory.entrySet().iterator().next() : null;
    }



    synchronized private long readyTime()
    {
        long currentSeconds = readySeconds;

        Map.Entry<Date, PlayerService.PlayerState> latest = latestEntry();
        // Adds the open interval only while the newest report is STATE_READY; notReadyTime mirrors
        // this for every other state.
        if(latest != null  && latest.getValue() == PlayerService.PlayerState.STATE_READY)
        {
            Date start = latest.getKey();
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            long delta = (now.getTime() - start.getTime()) / 1000;
            currentSeconds += delta;
        }
        return currentSeconds;
    }


    synchronized private long notReadyTime()
    {
        long currentSeconds = notReadySeconds;

        Map.Entry<Date, PlayerService.PlayerState> latest = latestEntry();
        if(latest != null  && latest.getValue() != PlayerService.PlayerState.STATE_READY)
        {
            Date start = latest.getKey();
            Calendar cal = Calendar.getInstance();
            Date now = cal.getTime();
            long delta = (now.getTime() - start.getTime()) / 1000;
            currentSeconds += delta;
        }
        return currentSeconds;
    }


    synchronized public void onStateChanged(PlayerService.PlayerState state)
    {
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();

        Map.Entry<Date, PlayerService.PlayerState> latest = latestEntry();
        // Only a change across the READY boundary closes an interval. After two non-ready reports
        // in a row, the new entry becomes the interval start and the time since the previous one
        // is not added.
        if(state != PlayerService.PlayerState.STATE_READY && latest != null  && latest.getValue() == PlayerService.PlayerState.STATE_READY)
        {
            Date start = latest.getKey();
            readySeconds += (Calendar.getInstance().getTime().getTime() - start.getTime()) / 1000;
        }
        else if(state == PlayerService.PlayerState.STATE_READY && latest != null  && latest.getValue() != PlayerService.PlayerState.STATE_READY) {
            Date start = latest.getKey();
            notReadySeconds += (Calendar.getInstance().getTime().getTime() - start.getTime()) / 1000;
        }

        stateHistory.put(now, state);

        if(!stateCounts.containsKey(state))
            stateCounts.put(state, 0);

        // A state's first report meets the 0 inserted above, so its count becomes 1.
        stateCounts.put(state, stateCounts.get(state) + 1);
    }


    public interface ErrorListener
    {
        void onError(ErrorType type);
    }
}

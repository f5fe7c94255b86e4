/*
 * Raises the alarm-stream volume from silence to a target over a given number of seconds along a
 * cubic curve. start runs a Timer that ticks every second on a background thread, works out the
 * new volume and hands it to the activity's UI thread. The timer stops once the computed volume
 * exceeds the target, and getCurrentTime and getCurrentVolume expose the progress so that start
 * can resume from it.
 */
package unnamed;

import android.media.AudioManager;
import android.util.Log;

import com.dratara.base.player.PlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IncreaseVolumeTimer {

    private static String logTag = "IncreaseVolumeTimer";
    /**
     * Used both as the per-tick increment of currentTime and as the timer period, so currentTime
     * counts seconds.
     */
    private static int step = 1;// tick interval in seconds

    private PlayerActivity playerActivity;

    private Timer timer;

    private int currentTime = 0;

    int volumeStream;
    private int durationSeconds;
    private float currentVolume = 0;
    private float targetVolume;

    public IncreaseVolumeTimer(PlayerActivity stationPlayer, float targetVolume, int durationSeconds) {
        this.playerActivity = stationPlayer;
        this.targetVolume = targetVolume;
        this.durationSeconds = durationSeconds;
        volumeStream = AudioManager.STREAM_ALARM;

        // set volume to 0.0 at the beginning
        playerActivity.setVolume(currentVolume, volumeStream);

    }

    public void setTargetVolume(float targetVolume) {
        this.targetVolume = targetVolume;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public float getCurrentVolume() {
        return currentVolume;
    }

    public void start(int startTime, float startVolume) {

        Log.d(logTag, "start()");

        currentTime = startTime;
        currentVolume = startVolume;

        // Cancelling an earlier timer keeps a single ramp running, even when start is called
        // again.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The time advances before the volume is computed, and the first tick runs at
                // once, so the first volume set is for startTime + 1.
                currentTime += step;

                float newVolume = calculateVolume(currentTime, 0, targetVolume, durationSeconds);

                currentVolume = newVolume;

                // currentVolume keeps the unclamped value, so getCurrentVolume can report slightly
                // more than the target after the last tick.
                if (currentVolume > targetVolume) {
                    newVolume = targetVolume;
                    timer.cancel();
                }

                Log.d(logTag, "tick set volume: " + newVolume);

                // The player may only be used on the main thread, so the tick hands the volume over.
                final float volume = newVolume;
                playerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playerActivity.setVolume(volume, volumeStream);
                    }
                });
            }
        }, 0, step * 1000);

    }

    public void stop() {


        Log.d(logTag, "stop()");

        if (timer != null) {
            timer.cancel();
        }

    }

    private float calculateVolume(int currentTime, float beginningValue, float targetVolume, int durationSeconds) {

        Log.d(logTag, "calculateVolume(): currentTime: " + currentTime + " beginningValue: " + beginningValue
                + " changeInValue: " + targetVolume + " duration: " + durationSeconds);

        //cubic ease-in over the duration
        float x = currentTime / (float) durationSeconds;

        // Example: target 1.0 over 30 s gives 0.125 at 15 s and 1.0 at 30 s. That is not above the
        // target, so the timer runs one more tick: 31 s gives about 1.10, which is clamped to 1.0
        // and stops the timer.
        return (targetVolume * x * x * x) + beginningValue;

    }
}

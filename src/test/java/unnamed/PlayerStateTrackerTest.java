package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratara.base.player.PlayerService.PlayerState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerStateTrackerTest {

    /** Over 30 s buffering is NOT_PLAYING, over 30 s mostly not ready is BAD_RATIO, playing is no error. */
    @Test
    public void longBufferingAndLowReadyRatioAreErrors() {
        List<String> errors = new ArrayList<>();
        List<PlayerStateTracker> trackers = new ArrayList<>();
        PlayerState[][] runs = {{PlayerState.STATE_BUFFERING}, {PlayerState.STATE_READY, PlayerState.STATE_IDLE},
                {PlayerState.STATE_BUFFERING, PlayerState.STATE_READY}};
        for (int i = 0; i < runs.length; i++) {
            int run = i;
            PlayerStateTracker tracker = new PlayerStateTracker(type -> errors.add(run + " " + type));
            trackers.add(tracker);
            tracker.start();
            for (PlayerState state : runs[i]) {
                tracker.onStateChanged(state);
            }
        }
        Host.await(() -> errors.size() >= 2, 40);
        errors.sort(null);
        assertEquals(Arrays.asList("0 ERROR_TYPE_NOT_PLAYING", "1 ERROR_TYPE_BAD_RATIO"), errors);

        // a tracker that reported its error polls no more: with the playing one reset, nothing is left to run
        trackers.get(2).reset();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

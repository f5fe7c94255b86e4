package unnamed;

import static org.junit.Assert.assertEquals;

import com.dratara.base.player.PlayerService.PlayerState;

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
        PlayerState[][] runs = {{PlayerState.STATE_BUFFERING}, {PlayerState.STATE_READY, PlayerState.STATE_IDLE},
                {PlayerState.STATE_BUFFERING, PlayerState.STATE_READY}};
        for (int i = 0; i < runs.length; i++) {
            int run = i;
            PlayerStateTracker tracker = new PlayerStateTracker(type -> errors.add(run + " " + type));
            tracker.start();
            for (PlayerState state : runs[i]) {
                tracker.onStateChanged(state);
            }
        }
        Host.await(() -> errors.size() >= 2, 40);
        errors.sort(null);
        assertEquals(Arrays.asList("0 ERROR_TYPE_NOT_PLAYING", "1 ERROR_TYPE_BAD_RATIO"), errors);
    }
}

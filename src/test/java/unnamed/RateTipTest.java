package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratara.base.AlarmListActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate tip (issue 10 job 5) on the alarm list, as the app's list shows it. */
@RunWith(RobolectricTestRunner.class)
public class RateTipTest {
    private Activity list;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE).edit()
                .putBoolean("consent_privacy_policy", true).commit();
        list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
    }

    private RateTip show() throws Exception {
        RateTip tip = new RateTip(list);
        tip.show();
        shadowOf(Looper.getMainLooper()).idle();
        return tip;
    }

    private static void press(RateTip tip, int button) {
        tip.getView().findViewById(button).performClick();
    }

    private static String title(RateTip tip) {
        return ((TextView) tip.getView().findViewById(AppResources.id.tvTitle)).getText().toString();
    }

    @Test
    public void loveItOpensTheStorePage() throws Exception {
        RateTip tip = show();
        assertEquals(View.VISIBLE, tip.getView().getVisibility());
        assertTrue(Tip.isShowing(list));
        assertEquals(list.getString(AppResources.string.rateTip_title1), title(tip));
        press(tip, AppResources.id.bCustomAction);
        assertEquals(list.getString(AppResources.string.rateTip_title2), title(tip));
        press(tip, AppResources.id.bCustomAction);
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valbelio.app", store.getDataString());

        // the tip stays: pressing again opens the store page again, and without a store nothing opens
        press(tip, AppResources.id.bCustomAction);
        assertEquals(store.getDataString(), shadowOf(list).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(tip, AppResources.id.bCustomAction);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void couldBeBetterOpensAFeedbackMailAndNotNowHides() throws Exception {
        RateTip tip = show();
        press(tip, AppResources.id.bClose);
        assertEquals(list.getString(AppResources.string.rateTip_title3), title(tip));
        press(tip, AppResources.id.bCustomAction);
        Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@streamapp.example", mail.getData().getSchemeSpecificPart());

        press(tip, AppResources.id.bClose);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tip.getView().getVisibility());
        assertFalse(Tip.isShowing(list));
    }
}

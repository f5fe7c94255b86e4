/*
 * Runs the intro through its full lifecycle and checks that its pager holds three slides, the
 * first titled with the general-instructions string. Two Next taps reach the last slide, and Done
 * sets RESULT_OK and finishes the activity.
 */
package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's intro (issue 10 job 4), as the alarm list starts it after the first saved alarm. */
@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    @Test
    public void showsThreeSlidesAndDoneAnswersOk() {
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        // The pager and the Next and Done buttons use the intro library's own layout ids, not the
        // app's.
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(intro.getString(R.string.instructions_general_1_title),
                ((TextView) pager.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        // The pager changes page through the main looper, so the looper is idled before the index
        // is read; two Next taps from page 0 give index 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }
}

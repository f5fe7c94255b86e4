/*
 * Checks that the alarm list is usable even though its create step is expected to throw. Consent
 * is given and one alarm is stored first. The list then shows that alarm, the toolbar carries the
 * title Alarms, and its left and right buttons open the info screen and the add-alarm screen.
 */
package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's alarm list: its purchase check stops the screen in onCreate, after the base list and its own toolbar. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

    @Test
    public void purchaseCheckStopsTheAppsList() throws Exception {
        // Consent and a one-element alarms array are written in a single commit before the
        // activity is built, so the adapter count checked below is 1.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("consent_privacy_policy", true).putString("alarms", "[" + com.dratara.base.AlarmListActivityTest
                .alarm("Work", "07:30", true, "1111100", true) + "]").commit();
        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class);
        // Only create runs, and it throws from inside, so the controller never reaches start or
        // resume; the views read below were already set up before the throw.
        assertThrows(StringIndexOutOfBoundsException.class, controller::create);

        AlarmListActivity activity = controller.get();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.listView)).getAdapter().getItemCount());
        // This key is still absent because the interrupted create never stored it.
        assertFalse(prefs.contains("showNotifications"));
        assertEquals("Alarms", ((TextView) activity.findViewById(R.id.tvLabel)).getText().toString());
        // The left icon starts InfoActivity as a plain start, while the right icon starts
        // AddAlarmActivity for a result, so each is read from a different shadow queue.
        activity.findViewById(R.id.bIconLeft).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.bIconRight).performClick();
        assertEquals(AddAlarmActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

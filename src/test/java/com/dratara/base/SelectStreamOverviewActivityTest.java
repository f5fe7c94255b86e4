/*
 * Covers the station picker's frame: the bottom bar switching its four tabs, the What's Hot tab
 * listing top stations, and the last-played list kept in shared preferences. It also checks the
 * hand-off of a chosen station through StreamDetailActivity back to the caller, together with the
 * extras the picker was started with. A second test seeds a favourite through FavouritesStore and
 * checks that What's Hot opens on the favourites, which the toolbar buttons swap for the top
 * stations and back.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testing.Host;
import unnamed.AppResources;
import unnamed.FavouritesStore;

@RunWith(RobolectricTestRunner.class)
public class SelectStreamOverviewActivityTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void device() {
        Stations.device();
    }

    /**
     * Returns the root view of the fragment held in the given container. The fragment must already
     * be attached, or getView is called on null.
     */
    private static View tab(Activity picker, int fragmentId) {
        return picker.getFragmentManager().findFragmentById(fragmentId).getView();
    }

    @Test
    public void bottomBarSwitchesTabsAndChosenStationGoesBackToCaller() throws Exception {
        Intent call = new Intent(RuntimeEnvironment.getApplication(), SelectStreamOverviewActivity.class)
                .putExtra("showSleepTimerSpinner", true).putExtra("playThroughSpeaker", true);
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class, call).setup().get();
        TabHost tabs = picker.findViewById(AppResources.id.tabHost);
        int[] items = {AppResources.id.bottomBarItemCountry, AppResources.id.bottomBarItemGenre,
                AppResources.id.bottomBarItemSearch, AppResources.id.bottomBarItemHot};
        // Clicks country, genre, search and hot in that order. The expected index (i + 1) % 4
        // means What's Hot is tab 0, country 1, genre 2 and search 3.
        for (int i = 0; i < items.length; i++) {
            picker.findViewById(items[i]).performClick();
            assertEquals((i + 1) % 4, tabs.getCurrentTab());
        }

        // top stations of the device's country (en-US) come first, the most viewed on top
        RecyclerView top = tab(picker, AppResources.id.fragmentWhatsHot).findViewById(AppResources.id.listView);
        Host.await(() -> Stations.startsWith(top, "Liberty Hits 101", "Big Apple News"));
        // each station opened is stored first among the last played, once
        top.getChildAt(1).performClick();
        top.getChildAt(0).performClick();
        top.getChildAt(1).performClick();
        // The taps open stations 113, 111 and 113 again. Afterwards 113 is first and 111 second,
        // and the repeat is not added twice, so the length is 2.
        JSONArray lastPlayed = new JSONArray(picker.prefs.getString("lastPlayedItems", "[]"));
        assertEquals(2, lastPlayed.length());
        assertEquals(113, lastPlayed.getJSONObject(0).getInt("id"));
        assertEquals(111, lastPlayed.getJSONObject(1).getInt("id"));

        // Reads the first of the three previews started, the one for row 1, station 113.
        Intent preview = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(StreamDetailActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(113, new JSONObject(preview.getStringExtra("stream")).getInt("id"));
        assertTrue(preview.getBooleanExtra("playThroughSpeaker", false));
        // The flags the picker was started with are passed on to the preview.
        assertTrue(preview.getBooleanExtra("showSleepTimerSpinner", false));

        Intent chosen = new Intent().putExtra("stream", "{\"id\":113,\"volume\":0.7}").putExtra("showSleepTimerSpinnerDuration", 30);
        // An OK result from the preview makes the picker finish with OK and hand the sleep timer
        // duration, 30, to its caller.
        shadowOf(picker).receiveResult(preview, Activity.RESULT_OK, chosen);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(30, shadowOf(picker).getResultIntent().getIntExtra("showSleepTimerSpinnerDuration", 0));
    }

    @Test
    public void whatsHotStartsOnFavouritesAndToolbarSwitchesToTopStations() throws Exception {
        // The favourite is written to the preferences file the app reads before the picker is
        // built, so What's Hot opens on it.
        FavouritesStore.addFavourite(RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE),
                new JSONObject("{\"id\":141,\"title\":\"Alpenwelle\",\"url\":\"http://stream.radio-stub.example/icy/4\",\"genre\":\"Country\",\"country\":\"Austria\",\"logo\":\"alpenwelle.png\"}"));
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class).setup().get();
        View hot = tab(picker, AppResources.id.fragmentWhatsHot);
        RecyclerView favourites = hot.findViewById(AppResources.id.listViewFavourites);
        RecyclerView top = hot.findViewById(AppResources.id.listView);
        // While the favourites show, the heading reads as the favourites title.
        assertEquals(picker.getString(AppResources.string.layoutFragmentWhatsHot_titleFavourite),
                ((TextView) hot.findViewById(AppResources.id.tvTopStations)).getText().toString());
        Host.await(() -> Stations.names(favourites).equals(List.of("Alpenwelle")) && top.getAdapter().getItemCount() > 0);
        // the top stations have loaded under it: the favourites list stays on top of them
        ViewGroup frame = (ViewGroup) favourites.getParent();
        assertEquals(View.VISIBLE, favourites.getVisibility());
        // As the frame's last child, the favourites list is drawn over the top stations list.
        assertEquals(frame.getChildCount() - 1, frame.indexOfChild(favourites));

        // button2 hides the favourites and shows the top stations, and button1 brings the
        // favourites back.
        hot.findViewById(AppResources.id.button2).performClick();
        assertEquals(View.GONE, favourites.getVisibility());
        assertEquals(View.VISIBLE, top.getVisibility());
        Host.await(() -> Stations.startsWith(top, "Liberty Hits 101"));
        hot.findViewById(AppResources.id.button1).performClick();
        assertEquals(View.VISIBLE, favourites.getVisibility());
    }
}

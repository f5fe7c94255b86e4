/*
 * Exercises the genre tab of the picker. It checks the genre list in view order and in name order,
 * and a refresh that shows the loading text and hides the list until data arrives. It then taps
 * Jazz, which starts GenreStreamsActivity with the genre as JSON, and sorts and searches that
 * screen's stations. The stub server and Stations.device set up the data as in the other picker
 * tests.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testing.Host;
import unnamed.AppResources;

@RunWith(RobolectricTestRunner.class)
public class GenreStreamsActivityTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void device() {
        Stations.device();
    }

    @Test
    public void genresByViewsOrNameOpenTheirStationsSearchableAndSorted() throws Exception {
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class).setup().get();
        picker.findViewById(AppResources.id.bottomBarItemGenre).performClick();
        GenreFragment fragment = (GenreFragment) picker.getFragmentManager().findFragmentById(AppResources.id.fragmentGenre);
        View tab = fragment.getView();
        RecyclerView genres = tab.findViewById(AppResources.id.listView);
        // The default order starts Pop, News, Rock. button2 gives alphabetical order from Blues,
        // and button1 brings the first order back.
        Host.await(() -> Stations.startsWith(genres, "Pop", "News", "Rock"));
        tab.findViewById(AppResources.id.button2).performClick();
        Host.await(() -> Stations.startsWith(genres, "Blues", "Classical", "Country"));

        // pull to refresh loads the list again
        tab.findViewById(AppResources.id.button1).performClick();
        Host.await(() -> Stations.startsWith(genres, "Pop", "News", "Rock", "Jazz"));
        // onRefresh is called directly, as a pull gesture would trigger it. Right after the call,
        // the empty element holds the loading text and the list is gone.
        fragment.onRefresh();
        TextView empty = tab.findViewById(AppResources.id.emptyElement);
        assertEquals(picker.getString(AppResources.string.selectStreamOverviewActivity_loading), empty.getText().toString());
        assertEquals(View.GONE, genres.getVisibility());
        Host.await(() -> genres.getVisibility() == View.VISIBLE && Stations.names(genres).contains("Jazz"));
        // Jazz is found by its index among the shown names, since its row position depends on the
        // current order.
        genres.getChildAt(Stations.names(genres).indexOf("Jazz")).performClick();

        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The genre extra carries the id of Jazz, 3.
        assertEquals(3, new JSONObject(open.getStringExtra("genre")).getInt("id"));
        GenreStreamsActivity genre = Robolectric.buildActivity(GenreStreamsActivity.class, open).setup().get();
        // The title shows the genre name in capitals.
        assertEquals("JAZZ", ((TextView) genre.findViewById(AppResources.id.tvGenreLabel)).getText().toString());
        RecyclerView list = genre.findViewById(AppResources.id.listView);
        Host.await(() -> Stations.startsWith(list, "Smooth Jazz Lounge", "Caf\u00e9 Jazz Paris", "Flamenco Jazz Sevilla"));
        genre.findViewById(AppResources.id.button2).performClick();
        // In name order the accented Café Jazz Paris sorts before Flamenco and Kaffeehaus.
        Host.await(() -> Stations.startsWith(list, "Caf\u00e9 Jazz Paris", "Flamenco Jazz Sevilla", "Kaffeehaus Jazz"));
        ((SearchView) genre.findViewById(AppResources.id.searchView)).setQuery("jazz lounge", true);
        // The query "jazz lounge" leaves only Smooth Jazz Lounge.
        Host.await(() -> Stations.names(list).equals(List.of("Smooth Jazz Lounge")));
    }
}

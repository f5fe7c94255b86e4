/*
 * Drives the country tab of the station picker against the stub server. A typed query filters the
 * country list, and a tap starts CountryStreamsActivity for a result, with the country passed as
 * JSON. That screen's station list is then searched and re-sorted, and a pick is passed back.
 * StubServer starts once per class and Stations.device runs before each test. List contents are
 * checked through Host.await conditions rather than direct asserts, since they fill after setup.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
public class CountryStreamsActivityTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void device() {
        Stations.device();
    }

    @Test
    public void countryListFiltersAndItsStationsAreSearchableAndSorted() throws Exception {
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class).setup().get();
        picker.findViewById(AppResources.id.bottomBarItemCountry).performClick();
        View tab = picker.getFragmentManager().findFragmentById(AppResources.id.fragmentCountry).getView();
        RecyclerView countries = tab.findViewById(AppResources.id.listView);
        Host.await(() -> Stations.startsWith(countries, "Afghanistan"));
        ((SearchView) tab.findViewById(AppResources.id.searchView)).setQuery("GERM", false);
        // Matching ignores case: the upper-case query GERM leaves only Germany.
        Host.await(() -> Stations.names(countries).equals(List.of("Germany")));
        countries.getChildAt(0).performClick();

        // The tap starts the country screen for a result. Its intent carries the country as a JSON
        // string whose iso2 is DE.
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("DE", new JSONObject(open.getStringExtra("country")).getString("iso2"));
        CountryStreamsActivity country = Robolectric.buildActivity(CountryStreamsActivity.class, open).setup().get();
        // The label shows the country name in capitals.
        assertEquals("Stations from GERMANY", ((TextView) country.findViewById(AppResources.id.tvCountryLabel)).getText().toString());
        RecyclerView list = country.findViewById(AppResources.id.listView);
        Host.await(() -> Stations.startsWith(list, "Alpha Pop Radio", "Berlin Rock FM", "Klassik Morgen"));

        // search=k, then by name (no sort parameter), then most viewed again
        SearchView search = country.findViewById(AppResources.id.searchView);
        search.setQuery("k", true);
        Host.await(() -> Stations.startsWith(list, "Berlin Rock FM", "Klassik Morgen", "Wecker Radio"));
        // button2 switches to name order, which brings Kaffeehaus Jazz in between Berlin Rock FM
        // and Klassik Morgen.
        country.findViewById(AppResources.id.button2).performClick();
        Host.await(() -> Stations.startsWith(list, "Berlin Rock FM", "Kaffeehaus Jazz", "Klassik Morgen"));
        search.setQuery("Berlin Rock", true);
        Host.await(() -> Stations.names(list).equals(List.of("Berlin Rock FM")));
        // Clearing the query without submitting still brings back the full list, kept in name
        // order.
        search.setQuery("", false);
        Host.await(() -> Stations.startsWith(list, "Alpha Pop Radio", "Berlin Rock FM", "Kaffeehaus Jazz"));
        // button1 returns to the first order, where Klassik Morgen is third again.
        country.findViewById(AppResources.id.button1).performClick();
        Host.await(() -> Stations.startsWith(list, "Alpha Pop Radio", "Berlin Rock FM", "Klassik Morgen"));

        // a station picked on this screen goes back to the picker
        list.getChildAt(0).performClick();
        Intent preview = shadowOf(country).getNextStartedActivityForResult().intent;
        assertEquals(101, new JSONObject(preview.getStringExtra("stream")).getInt("id"));
        // An OK result from the preview makes the country screen finish with RESULT_OK, so the
        // choice travels on to the picker.
        shadowOf(country).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("stream", "{\"id\":101}"));
        assertTrue(country.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(country).getResultCode());
    }
}

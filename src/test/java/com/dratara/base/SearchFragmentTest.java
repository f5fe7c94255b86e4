/*
 * Tests the search tab of the picker: searches by name with their sort orders, the request form
 * that replaces the list when nothing matches, and how paged loading reacts to network failures.
 * Failures are made by swapping the JVM-wide default ProxySelector, so that requests whose URL
 * contains a given text go to an unreachable proxy. The selector in place when the class loads is
 * kept in DIRECT and restored after each test, so later tests reach the stub server again.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import testing.Host;
import unnamed.AppResources;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * Captured once when the class loads, before any test replaces the default, so it is the
     * selector to fall back to.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void device() {
        Stations.device();
    }

    @After
    public void network() {
        ProxySelector.setDefault(DIRECT);
    }

    /** The network fails for the requests whose URL contains the text (a proxy that is not there). */
    private static void failRequests(String containing) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.toString().contains(containing)
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
                        : DIRECT.select(uri);
            }

            // Left empty, so a failed connection is only reported to the code that made the
            // request.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * Builds a fresh picker each time, switches it to the search tab and returns that tab's
     * fragment.
     */
    private static SearchFragment searchTab() {
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class).setup().get();
        picker.findViewById(AppResources.id.bottomBarItemSearch).performClick();
        return (SearchFragment) picker.getFragmentManager().findFragmentById(AppResources.id.fragmentSearch);
    }

    @Test
    public void searchesByNameSortsAndRequestsAStationNotFound() throws Exception {
        SearchFragment fragment = searchTab();
        View tab = fragment.getView();
        RecyclerView list = tab.findViewById(AppResources.id.listView);
        // Before any query, the tab already lists stations, with Liberty Hits 101 first.
        Host.await(() -> Stations.startsWith(list, "Liberty Hits 101", "Alpha Pop Radio"));

        SearchView search = tab.findViewById(AppResources.id.searchView);
        search.setQuery("jazz", true);
        Host.await(() -> Stations.startsWith(list, "Smooth Jazz Lounge", "Caf\u00e9 Jazz Paris", "Flamenco Jazz Sevilla"));
        tab.findViewById(AppResources.id.button2).performClick();
        // button2 sorts by name, so the accented Café Jazz Paris moves ahead of Smooth Jazz
        // Lounge.
        Host.await(() -> Stations.startsWith(list, "Caf\u00e9 Jazz Paris", "Flamenco Jazz Sevilla", "Kaffeehaus Jazz"));
        search.setQuery("Big Apple", true);
        Host.await(() -> Stations.names(list).equals(List.of("Big Apple News")));

        // nothing found: the form below the list (not the one ending it) asks for the station
        ViewGroup frame = (ViewGroup) list.getParent().getParent();
        View form = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(AppResources.id.requeststream, form.getId());
        search.setQuery("Radio Nowhere", true);
        Host.await(() -> form.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        EditText name = form.findViewById(AppResources.id.etStreamName);
        name.setText("Radio Nowhere FM");
        form.findViewById(AppResources.id.bSubmit).performClick();
        // A cleared name field marks the submission as done. The stub server must then have
        // recorded the name inside a JSON body.
        Host.await(() -> name.getText().length() == 0);
        assertEquals(fragment.getString(AppResources.string.requestStreamController_submit_success), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.recorded().contains("\"name\":\"Radio Nowhere FM\""));
    }

    @Test
    public void failedPagesShowErrorsAndPullToRefreshRetries() {
        // Every request to the API host fails, so even the first page cannot load and the empty
        // element shows the error text instead of the list.
        failRequests("api.streamhost.example");
        SearchFragment fragment = searchTab();
        View tab = fragment.getView();
        RecyclerView list = tab.findViewById(AppResources.id.listView);
        TextView empty = tab.findViewById(AppResources.id.emptyElement);
        String error = fragment.getString(AppResources.string.selectStreamOverviewActivity_loading_error);
        Host.await(() -> error.equals(empty.getText().toString()) && empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // the first page comes, the second (start=20) fails: an error row ends the list
        failRequests("start=20");
        fragment.onRefresh();
        // 21 items: a first page of 20 stations plus the error row, which sits at position 20.
        Host.await(() -> list.getAdapter().getItemCount() == 21);
        // Scrolling makes the RecyclerView bind the last row, so findViewByPosition can return it.
        list.scrollToPosition(20);
        Host.await(() -> {
            View last = list.getLayoutManager().findViewByPosition(20);
            return last != null && last.findViewById(AppResources.id.error_msg).getVisibility() == View.VISIBLE
                    && error.equals(((TextView) last.findViewById(AppResources.id.error_msg)).getText().toString());
        });

        // back online: pulling again loads both pages, and the request form ends the list
        ProxySelector.setDefault(DIRECT);
        fragment.onRefresh();
        // 31 items: 30 stations over the two pages plus the request form row at position 30.
        Host.await(() -> list.getAdapter().getItemCount() == 31);
        list.scrollToPosition(30);
        Host.await(() -> list.getLayoutManager().findViewByPosition(30) != null
                && list.getLayoutManager().findViewByPosition(30).findViewById(AppResources.id.bSubmit) != null);
    }
}

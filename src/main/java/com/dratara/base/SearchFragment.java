/*
 * Lists streams matching a text search, built on the shared stream list fragment, which loads
 * whatever path getStreamUrl returns through streamViewModel. The search view feeds the query: a
 * submit or an emptied field stores the query and triggers a fetch. The toolbar built in loadData
 * offers a back action and two sort buttons, each of which refetches only when the sort order
 * actually changes. The query and sortOrder fields are the only state, and getStreamUrl reads both
 * on every fetch.
 */
package com.dratara.base;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.StreamListFragment;
import unnamed.StreamOverviewTip;
import unnamed.TipAction;

public class SearchFragment extends StreamListFragment implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private static String LOG_TAG = "SearchFragment";
    private static String SEARCH_PATH_PREFIX = "stream/search?search=";
    /**
     * Last submitted query; it starts empty and becomes empty again when the field is cleared.
     */
    private String query = "";
    private StreamOverviewTip toolbar;
    /**
     * Read by getStreamUrl; it is set before super.onCreateView, so it is never null once the view
     * exists.
     */
    private SortOrder sortOrder;

    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.searchView = (SearchView) v.findViewById(AppResources.id.searchView);
        // The view is expanded at once but without focus, so the soft keyboard does not pop up
        // when the screen opens.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        // Returning true overrides the default close handling, so the search field stays expanded.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        // The platform's search plate is found by its resource name and gets a custom background;
        // if it is not found, styling is skipped.
        int searchPlateId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate!=null) {
            searchPlate.setBackgroundResource(AppResources.drawable.tooltip_button);
        }

        return v;
    }

    @Override
    public int getLayoutId() {
        return AppResources.layout.fragment_search;
    }

    @Override
    public String getStreamUrl() {
        // Builds for example "stream/search?search=rock&sort=most_viewed"; sort by name adds no
        // sort parameter. The query is URL-encoded, so "big apple" is sent as "big%20apple".
        String query = SearchFragment.SEARCH_PATH_PREFIX + Uri.encode(this.query);
        if(sortOrder == SortOrder.SORT_BY_MOST_VIEWED) {
            query += "&sort=most_viewed";
        }

        Log.d(LOG_TAG,"getApiUrl " + query);

        return query;
    }

    /**
     * Builds the toolbar: a back action and two sort buttons, "most viewed" and "name".
     */
    @Override
    public void loadData() {
        Drawable leftArrowIcon;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            leftArrowIcon = getActivity().getDrawable(AppResources.drawable.toolbar_arrow_left);
        } else {
            leftArrowIcon = getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);
        }

        String backBtnText = getString(AppResources.string.general_back);
        if(getActivity().getIntent().getBooleanExtra(StreamDetailActivity.showSleepTimerSpinnerKey,false)) {
            backBtnText = getString(AppResources.string.general_back);
        }
        // The back action hides the keyboard, then finishes with the reverse slide animation; the
        // null check covers a fragment that is no longer attached.
        TipAction backAction = new TipAction(backBtnText, leftArrowIcon, new TipAction.ActionCallback() {
            @Override
            public void perform() {
                if(getActivity() != null) {
                    BaseActivity.hideKeyboard(getActivity());
                    getActivity().finish();
                    getActivity().overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
                }
            }
        });
        toolbar = new StreamOverviewTip(getActivity(), getActivity().getLayoutInflater(), rootView.findViewById(AppResources.id.toolbar), backAction, getString(AppResources.string.searchFragment_toolbar_sort_mostviewed), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortOrder != SortOrder.SORT_BY_MOST_VIEWED) {
                    sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
                    streamViewModel.fetchStreams(getStreamUrl());
                }
            }
        }, getString(AppResources.string.searchFragment_toolbar_sort_name), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortOrder != SortOrder.SORT_BY_NAME) {
                    sortOrder = SortOrder.SORT_BY_NAME;
                    streamViewModel.fetchStreams(getStreamUrl());
                }
            }
        });
    }

    /**
     * Stores the query and fetches results; returning false lets the search view also run its
     * default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        searchView.clearFocus();
        streamViewModel.fetchStreams(getStreamUrl());
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // an emptied search field reloads the unfiltered list
        if (newText.length() == 0) {
            // Non-empty edits do not fetch anything; results change only on submit or when the
            // field is cleared.
            this.query = newText;
            streamViewModel.fetchStreams(getStreamUrl());
            this.searchView.clearFocus();
        }
        return false;
    }
}

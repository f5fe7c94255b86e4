/*
 * Shows either the user's stored favourite streams or the top stations for the device's country,
 * switching between them with two toolbar tabs. onCreateView reads the favourites from prefs into
 * one list that the adapter shares, and opens in favourites mode only when that list is not empty.
 * loadData builds the toolbar, whose tab listeners flip mode and swap which of the two lists is
 * visible. onActivityResult refills the shared list in place and syncs the tab highlight, so it
 * depends on loadData having already set toolbar. getStreamUrl supplies the path the inherited
 * stream list loads for top stations.
 */
package com.dratara.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.FavouriteListAdapter;
import unnamed.FavouritesStore;
import unnamed.R;
import unnamed.StreamListFragment;
import unnamed.StreamOverviewTip;
import unnamed.TipAction;

public class WhatsHotFragment extends StreamListFragment {

    /**
     * Set only in loadData; null before that.
     */
    private StreamOverviewTip toolbar;
    private TextView titleView;
    private RecyclerView listView;

    private FavouriteListAdapter adapter;
    /**
     * Shared with adapter; only cleared and refilled, never replaced, so the adapter keeps seeing
     * it.
     */
    private ArrayList<JSONObject> favourites;

    enum ListMode {
        FAVOURITES,
        TOP_STATIONS
    }
    /**
     * Starts as TOP_STATIONS and switches to FAVOURITES only if at least one favourite loads in
     * onCreateView, or when the user taps the favourites tab.
     */
    private ListMode mode = ListMode.TOP_STATIONS;

    private static String TAG = "WhatsHotFragment";
    /**
     * getStreamUrl appends the country code to this path.
     */
    private static String streamPathPrefix = "stream/topStations?country=";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_whatshot;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleView = (TextView)view.findViewById(R.id.tvTopStations);
        listView = (RecyclerView)view.findViewById(R.id.listViewFavourites);

        favourites = new ArrayList<>();
        try {
            // If parsing fails partway, the entries already added stay in the list, and mode is
            // left as TOP_STATIONS because the size check below is skipped.
            JSONArray favouritesArr = FavouritesStore.loadFavourites(prefs);
            for (int i=0; i<favouritesArr.length(); i++) {
                favourites.add(favouritesArr.getJSONObject(i));
            }
            if (favourites.size() > 0) {
                mode = ListMode.FAVOURITES;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "favourites: " + favourites.size());

        // The adapter holds this same list, so the clear-and-refill in onActivityResult needs only
        // adapter.notifyDataSetChanged() and no new adapter.
        adapter = new FavouriteListAdapter(getActivity(), R.layout.listitem_search, favourites, null);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setHasFixedSize(true);

        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable dividerIcon;
        // Context.getDrawable(int) needs API 21; older devices go through Resources.getDrawable
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dividerIcon = getActivity().getDrawable(R.drawable.line_divider);
        } else {
            dividerIcon = getResources().getDrawable(R.drawable.line_divider);
        }
        divider.setDrawable(dividerIcon);
        listView.addItemDecoration(divider);

        // Only one list is shown at a time: the local favourites list or the inherited
        // recyclerView of top stations.
        if (mode == ListMode.FAVOURITES) {
            titleView.setText(getString(R.string.layoutFragmentWhatsHot_titleFavourite));
            listView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

        // Cleared before loading, so a parse error leaves the list empty or partly filled, and the
        // adapter is not notified in that case.
        favourites.clear();
        try {

            JSONArray favouritesArr = FavouritesStore.loadFavourites(prefs);
            for (int i=0; i<favouritesArr.length(); i++) {
                favourites.add(favouritesArr.getJSONObject(i));
            }

            adapter.notifyDataSetChanged();
            // mode is not recomputed here, so an empty favourites list after returning still
            // leaves the favourites tab selected if it was before.
            toolbar.setFirstSelected(mode == ListMode.FAVOURITES);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void loadData() {
        Drawable icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = getActivity().getDrawable(R.drawable.toolbar_arrow_left);
        } else {
            icon = getResources().getDrawable(R.drawable.toolbar_arrow_left);
        }
        String tipTitle = getString(R.string.general_back);
        boolean keepActivityOpen = getActivity().getIntent().getBooleanExtra(StreamDetailActivity.showSleepTimerSpinnerKey, false);
        if (keepActivityOpen) {
            tipTitle = getString(R.string.general_back);
        }
        TipAction backAction = new TipAction(tipTitle, icon, new TipAction.ActionCallback() {
            @Override
            public void perform() {
                // The callback can run after the fragment is detached, when getActivity() returns
                // null.
                if (getActivity() != null) {
                    BaseActivity.hideKeyboard(getActivity());

                    getActivity().finish();
                    // Called right after finish() so the closing activity uses these slide
                    // animations instead of the default transition.
                    getActivity().overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
                }
            }
        });

        toolbar = new StreamOverviewTip(getActivity(), getActivity().getLayoutInflater(), rootView.findViewById(R.id.toolbar),
                backAction, getString(R.string.whatsHotFragment_toolbar_favourites), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab listener sets mode, swaps visibility and sets the title together,
                // keeping all three consistent with what onCreateView sets up.
                mode = ListMode.FAVOURITES;
                listView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                titleView.setText(getString(R.string.layoutFragmentWhatsHot_titleFavourite));
            }
        }, getString(R.string.whatsHotFragment_toolbar_topStations), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = ListMode.TOP_STATIONS;
                listView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                titleView.setText(getString(R.string.layoutFragmentWhatsHot_title));
            }
        });
        // In favourites mode the toolbar keeps its initial selection; otherwise the second tab is
        // marked selected.
        if (mode != ListMode.FAVOURITES) {
            toolbar.setFirstSelected(false);
        }
    }

    @Override
    public String getStreamUrl() {
        Locale current;
        // Configuration.getLocales() exists from API 24; older versions read the single locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = getResources().getConfiguration().getLocales().get(0);
        } else{
            current = getResources().getConfiguration().locale;
        }
        // For a locale such as en_US this gives "stream/topStations?country=US"; a locale without
        // a country gives an empty value after the equals sign.
        return streamPathPrefix+current.getCountry();
    }
}

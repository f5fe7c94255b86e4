/*
 * Lists the countries known to the device's locale data and filters them live as the user types
 * into a search field. Names come from Locale's ISO codes, shown in the default locale's language,
 * wrapped in JSON objects with iso2 and name keys, and sorted by name. The countries field is the
 * list handed to the adapter; each query change empties and refills it in place before notifying
 * the adapter. The view, search field and list are built in onCreateView, while the toolbar waits
 * for onActivityCreated because it reads the host activity's intent.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.CountryListAdapter;
import unnamed.TipAction;
import unnamed.TipView;

public class CountryFragment extends Fragment implements SearchView.OnQueryTextListener {
    private static String TAG = "CountryFragment";
    private SearchView searchView;
    private CountryListAdapter adapter;
    protected View rootView;
    protected RecyclerView recyclerView;
    private List<JSONObject> countries;
    private TipView toolbar;
    private Class targetActivity = CountryStreamsActivity.class;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(AppResources.layout.fragment_country, container, false);

        // Builds the search field and the list together, so the adapter and countries exist before
        // any query callback can arrive.
        this.setupSearch();
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreateView because it reads the host activity's intent.
        this.setupToolbar();
    }

    private void setupToolbar() {
        final Drawable backDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getActivity().getDrawable(AppResources.drawable.toolbar_arrow_left) : this.getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);

        String backActionTitle = getString(AppResources.string.general_back);

        Boolean isPlayingActivity = getActivity().getIntent().getBooleanExtra(StreamDetailActivity.showSleepTimerSpinnerKey, false);

        if (isPlayingActivity) {
            backActionTitle = getString(AppResources.string.general_back);
        }

        TipAction backAction = new TipAction(backActionTitle, backDrawable, new TipAction.ActionCallback() {
            @Override
            public void perform() {
                // getActivity() returns null once the fragment is detached, so a late tap does
                // nothing.
                if (getActivity() != null) {
                    BaseActivity.hideKeyboard(getActivity());
                    getActivity().finish();
                    getActivity().overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
                }
            }
        });

        // Empty title and a null second action, so the toolbar gets only the back action.
        toolbar = new TipView(this.rootView.findViewById(AppResources.id.toolbar), "", backAction, null);
        
    }


    protected void setupSearch() {
        searchView = (SearchView)this.rootView.findViewById(AppResources.id.searchView);
        // Iconified by default but expanded right away, and focus is cleared so the keyboard does
        // not open on entry.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // Returning true consumes the close event, so the field is not collapsed back to
                // an icon.
                return true;
            }
        });

        // Looks up the platform's search plate by resource name; the null check below covers a
        // device where no such view is found, and the background is then left as it is.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(id);
        if (searchPlate!=null) {
            searchPlate.setBackgroundResource(AppResources.drawable.tooltip_button);
        }

        this.recyclerView = (RecyclerView)this.rootView.findViewById(AppResources.id.listView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getActivity().getDrawable(AppResources.drawable.line_divider) : this.getResources().getDrawable(AppResources.drawable.line_divider));
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        // An empty filter keeps every country, since every name contains the empty string.
        this.countries = this.filterCountries("");
        Log.d(TAG, "countries: " + this.countries);
        this.adapter = new CountryListAdapter(this.getActivity(), AppResources.layout.listitem_country, this.countries);
        this.recyclerView.setAdapter(this.adapter);
    }

    private ArrayList<JSONObject> filterCountries(String filter) {
        String[] isoCountries = Locale.getISOCountries();
        ArrayList<JSONObject> countries = new ArrayList<JSONObject>();
        String filterLower = filter.toLowerCase();
        for (String isoCode : isoCountries) {
            Locale locale = new Locale("", isoCode);
            String countryName = locale.getDisplayCountry();
            // A country is dropped only when its display name is non-empty and does not contain
            // the lowercased filter, so countries with empty names always stay. For example, "AN"
            // becomes "an", which keeps Germany ("germany") and drops Peru ("peru").
            if (countryName.length() != 0 && !countryName.toLowerCase().contains(filterLower)) {
                continue;
            }

            JSONObject country = new JSONObject();
            try {
                country.put("iso2", isoCode);
                country.put("name", locale.getDisplayCountry());
                countries.add(country);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // String.compareTo orders by UTF-16 code units, so case and accents affect the order, with
        // uppercase letters before lowercase. A missing name makes the two entries compare as
        // equal.
        Collections.sort(countries, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByName((JSONObject)o1, (JSONObject) o2);
            }

            public int compareByName(JSONObject first, JSONObject second) {
                try {
                    return first.getString("name").compareTo(second.getString("name"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    return 0;
                }
            }
        });
        return countries;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Cleared and refilled in place, so the field stays the same list object that was passed
        // to the adapter's constructor.
        this.countries.clear();
        this.countries.addAll(this.filterCountries(s));
        this.adapter.notifyDataSetChanged();
        return false;
    }
}

/*
 * Shows the streams for one country, which arrives as a stringified JSON intent extra, and lets
 * the user filter them by a search term and switch between most-viewed and by-name order.
 * setupViews parses the extra, sets the sort order and wires up the search box before it hands off
 * to the base class. From then on, the sort buttons and search callbacks change sortOrder or query
 * and then ask viewModel to fetch getStreamUrl(). The URL is rebuilt from country, query and
 * sortOrder on every call.
 */
package com.dratara.base;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.AppResources;
import unnamed.StreamOverviewTip;
import unnamed.TipAction;

public class CountryStreamsActivity extends BaseStreamsActivity implements SearchView.OnQueryTextListener {

    // Identifier for logging
    private static String TAG = CountryStreamsActivity.class.getSimpleName();
    private static String COUNTRY_SEARCH_PATH = "stream/searchByCountry?iso2=";

    private TextView countryLabel;
    private SearchView searchView;
    private JSONObject country; // Since we receive it stringified

    /**
     * Set to SORT_BY_MOST_VIEWED in setupViews(). Until then it is null, and getStreamUrl() would
     * build the by-name URL.
     */
    private SortOrder sortOrder; // Default is sort by most viewed
    /**
     * Starts empty, so the first request carries "&search=" with no term. Only a submitted search
     * or a cleared box changes it.
     */
    private String query = "";

    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    @Override
    String getStreamUrl() {

        // If the "iso2" field is absent, the exception is printed and iso2 stays null, which the
        // concatenation below writes as the text "null".
        String iso2 = null;
        try {
            iso2 = country.getString("iso2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The query is URL-encoded. For example, iso2 "DE" and query "rock" give
        // "stream/searchByCountry?iso2=DE&search=rock".
        String pathWithIso2 = this.COUNTRY_SEARCH_PATH + iso2 + "&search=" + Uri.encode(query);
        String requestUrl = "";
        String mostViewed = pathWithIso2 + "&sort=most_viewed";

        // Most viewed appends "&sort=most_viewed", while by name sends the path with no sort
        // parameter. With iso2 "DE" and an empty query, the default request is
        // "stream/searchByCountry?iso2=DE&search=&sort=most_viewed".
        if ( this.sortOrder == SortOrder.SORT_BY_MOST_VIEWED ) {
            requestUrl = mostViewed;
        } else {
            requestUrl = pathWithIso2;
        }

        return requestUrl;
    }

    @Override
    int getLayoutId() {
        return AppResources.layout.activity_country_streams;
    }

    @Override
    void setupToolbar() {

        // Context.getDrawable(int) exists from API 21 on; older devices fall back to
        // Resources.getDrawable.
        Drawable arrowLeft = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getDrawable(AppResources.drawable.toolbar_arrow_left) : getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);
        final String arrowText = getString(AppResources.string.countryStreamsActivity_backButton);
        String backText;

        // The boolean extra defaults to false when absent, which selects the country-screen back
        // label.
        if ( getIntent().getBooleanExtra(StreamDetailActivity.showSleepTimerSpinnerKey, false) ) {
            backText = getString(AppResources.string.general_back);
        } else {
            backText = arrowText;
        }
        final TipAction tipAction = new TipAction(backText, arrowLeft, new TipAction.ActionCallback() {

            @Override
            public void perform() {
                BaseActivity.hideKeyboard(CountryStreamsActivity.this);
                finish();
                // Called right after finish() so that this slide animation replaces the default
                // exit transition.
                overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
            }
        });

        StreamOverviewTip tip = new StreamOverviewTip(this, getLayoutInflater(),  findViewById(AppResources.id.toolbar), tipAction, getString(AppResources.string.countryStreamsActivity_toolbar_sort_mostviewed), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each sort button refetches only when the order actually changes, so tapping the
                // active sort sends no request.
                if (CountryStreamsActivity.this.sortOrder != SortOrder.SORT_BY_MOST_VIEWED) {
                    CountryStreamsActivity.this.sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
                    viewModel.fetchStreams(getStreamUrl());
                }
            }
        }, getString(AppResources.string.countryStreamsActivity_toolbar_sort_stationname), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CountryStreamsActivity.this.sortOrder != SortOrder.SORT_BY_NAME) {
                    CountryStreamsActivity.this.sortOrder = SortOrder.SORT_BY_NAME;
                    viewModel.fetchStreams(getStreamUrl());
                }
            }
        });
    }

    @Override
    protected void setupViews() throws JSONException {

        // Obtain country from intent extra
        this.country = new JSONObject(getIntent().getStringExtra("country"));

        countryLabel = (TextView) findViewById(AppResources.id.tvCountryLabel);
        // The label is a localized prefix, a space and the country's "name" uppercased in the
        // default locale. A missing "name" throws JSONException out of setupViews.
        countryLabel.setText(getString(AppResources.string.countryStreamsActivity_list_countrylabel) + " " + country.getString("name").toUpperCase());


        // Initialize sort order
        this.sortOrder = SortOrder.SORT_BY_MOST_VIEWED;

        searchView = (SearchView) findViewById(AppResources.id.searchView);
        // Iconified by default but then expanded with focus cleared, so the field shows open
        // without holding focus.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close event, so the SearchView skips its default
                // clear-and-collapse behavior.
                return true;
            }
        });

        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);

        // getIdentifier gives 0 when the name is unknown, so the lookup may find no view; the null
        // check covers that.
        if (searchPlate!=null) {
            searchPlate.setBackgroundResource(AppResources.drawable.tooltip_button);
        }

        // The base setup runs last, so any getStreamUrl() call it makes sees the parsed country
        // and the most-viewed order.
        super.setupViews();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        searchView.clearFocus();
        viewModel.fetchStreams(getStreamUrl());
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never fetches. Only an emptied box acts here: it resets query and reloads
        // the unfiltered list, so clearing a search needs no submit.
        if ( newText.length() == 0 ) {
            this.query = newText;
            viewModel.fetchStreams(getStreamUrl());
            searchView.clearFocus();
        }
        return false;
    }
}

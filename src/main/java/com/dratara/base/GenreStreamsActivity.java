/*
 * Shows the streams for one genre, which arrives as a stringified JSON intent extra, with a search
 * term and a most-viewed or by-name sort. setupViews parses the extra, sets the sort order and
 * wires up the search box before calling the base setup. After that, the sort buttons and the
 * search callbacks update sortOrder or query and ask viewModel to fetch getStreamUrl(). That URL
 * is rebuilt on every call from the genre id, query and sortOrder.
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

public class GenreStreamsActivity extends BaseStreamsActivity implements SearchView.OnQueryTextListener {

    // Identifier for logging
    private static String TAG = GenreStreamsActivity.class.getSimpleName();
    private static String GENRE_SEARCH_PATH = "stream/search?genres=";

    private TextView genreLabel;
    private SearchView searchView;
    private JSONObject genre; // Since we receive it stringified

    /**
     * Set to SORT_BY_MOST_VIEWED in setupViews(). Until then it is null, and getStreamUrl() would
     * build the by-name URL.
     */
    private SortOrder sortOrder; // Default is sort by most viewed
    /**
     * Starts empty, so the first request has an empty search parameter; only a submitted search or
     * a cleared box changes it.
     */
    private String query = "";

    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    @Override
    String getStreamUrl() {

        // If "id" is missing or not an int, the exception is printed and the request carries
        // "genres=-1".
        int genreId = -1;
        try {
            genreId = genre.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The query is URL-encoded. For example, id 7 and query "jazz" give
        // "stream/search?genres=7&search=jazz".
        String pathWithGenre = this.GENRE_SEARCH_PATH + genreId + "&search=" + Uri.encode(query);
        String requestUrl = "";
        String mostViewed = pathWithGenre + "&sort=most_viewed";

        // Most viewed appends "&sort=most_viewed", while by name sends the bare path. With id 7
        // and an empty query, the default request is
        // "stream/search?genres=7&search=&sort=most_viewed".
        if ( this.sortOrder == SortOrder.SORT_BY_MOST_VIEWED ) {
            requestUrl = mostViewed;
        } else {
            requestUrl = pathWithGenre;
        }

        return requestUrl;
    }

    @Override
    int getLayoutId() {
        return AppResources.layout.activity_genre_streams;
    }

    @Override
    void setupToolbar() {

        // Context.getDrawable(int) exists from API 21 on; older devices fall back to
        // Resources.getDrawable.
        Drawable arrowLeft = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getDrawable(AppResources.drawable.toolbar_arrow_left) : getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);
        final String arrowText = getString(AppResources.string.countryStreamsActivity_backButton);
        String backText;

        // The boolean extra defaults to false when absent, which selects the backButton string.
        if ( getIntent().getBooleanExtra(StreamDetailActivity.showSleepTimerSpinnerKey, false) ) {
            backText = getString(AppResources.string.general_back);
        } else {
            backText = arrowText;
        }

        final TipAction tipAction = new TipAction(backText, arrowLeft, new TipAction.ActionCallback() {

            @Override
            public void perform() {
                BaseActivity.hideKeyboard(GenreStreamsActivity.this);
                finish();
                // Placed right after finish() so that this slide animation replaces the default
                // exit transition.
                overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
            }
        });

        StreamOverviewTip tip = new StreamOverviewTip(this, getLayoutInflater(),  findViewById(AppResources.id.toolbar), tipAction, getString(AppResources.string.countryStreamsActivity_toolbar_sort_mostviewed), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each sort button refetches only when the order actually changes, so tapping the
                // active sort sends no request.
                if (GenreStreamsActivity.this.sortOrder != SortOrder.SORT_BY_MOST_VIEWED) {
                    GenreStreamsActivity.this.sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
                    viewModel.fetchStreams(getStreamUrl());
                }
            }
        }, getString(AppResources.string.countryStreamsActivity_toolbar_sort_stationname), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (GenreStreamsActivity.this.sortOrder != SortOrder.SORT_BY_NAME) {
                    GenreStreamsActivity.this.sortOrder = SortOrder.SORT_BY_NAME;
                    viewModel.fetchStreams(getStreamUrl());
                }
            }
        });
    }

    @Override
    protected void setupViews() throws JSONException {

        // Obtain genre from intent extra
        this.genre = new JSONObject(getIntent().getStringExtra("genre"));

        genreLabel = (TextView) findViewById(AppResources.id.tvGenreLabel);
        // The genre's "name" is uppercased in the default locale; a missing "name" throws
        // JSONException out of setupViews.
        genreLabel.setText(genre.getString("name").toUpperCase());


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

        // getIdentifier gives 0 for an unknown name, and the lookup may then find no view, so the
        // background is set only when one is found.
        if (searchPlate!=null) {
            searchPlate.setBackgroundResource(AppResources.drawable.tooltip_button);
        }

        // The base setup runs last, so any getStreamUrl() call it makes sees the parsed genre and
        // the most-viewed order.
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
        // Typing alone never fetches. An emptied box resets query and reloads the unfiltered list,
        // so clearing a search needs no submit.
        if ( newText.length() == 0 ) {
            this.query = newText;
            viewModel.fetchStreams(getStreamUrl());
            searchView.clearFocus();
        }
        return false;
    }
}

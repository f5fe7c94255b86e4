/*
 * Loads a list of genres over Volley and shows it in a RecyclerView, with a toolbar that switches
 * between a most-viewed endpoint and a by-name endpoint. onCreateView inflates the layout and
 * initViews builds the queue, list and adapter, then starts the first fetch. onActivityCreated
 * then adds the toolbar. Each fetch swaps emptyView in for the list while loading, and the
 * response listener refills the shared genres list and swaps the list back in. Requests are tagged
 * with TAG so onStop can cancel them all at once.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.Fragment;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.AppResources;
import unnamed.GenreListAdapter;
import unnamed.StreamOverviewTip;
import unnamed.TipAction;

public class GenreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // Identifier for logging
    private static String TAG = GenreFragment.class.getSimpleName();

    // Endpoints
    private static String GENRES_PATH = "stream/genres";
    /**
     * Used when sorting by most viewed; GENRES_PATH is used when sorting by name. fetchGenres
     * appends the chosen one to a fixed API prefix.
     */
    private static String TOP_GENRES_PATH = "stream/topGenres";

    // Sort order handling
    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    /**
     * Starts as most viewed, so the first fetch from initViews requests TOP_GENRES_PATH.
     */
    private SortOrder sortOrder = SortOrder.SORT_BY_MOST_VIEWED;

    protected View rootView;

    private RecyclerView recyclerView;

    // View model
    private GenreListAdapter adapter;
    /**
     * The same instance is handed to the adapter. Responses clear and refill it in place before
     * notifying, so it must never be reassigned.
     */
    private List<JSONObject> genres;

    private SwipeRefreshLayout swipeRefresh;
    private RequestQueue requestQueue;

    private StreamOverviewTip sortToolbar;

    /**
     * Shows either the loading text or the error text, in place of the list whenever the list is
     * hidden.
     */
    TextView emptyView; // Used in setup

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(AppResources.layout.fragment_genre, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The toolbar is built once the host activity exists, since it reads that activity's
        // intent, drawable and inflater.
        setupToolbar();
    }

    private void setupToolbar() {

        Drawable arrowLeft = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getActivity().getDrawable(AppResources.drawable.toolbar_arrow_left) :  getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);
        final String arrowText = getString(AppResources.string.general_back);
        String backText;

        if ( getActivity().getIntent().getBooleanExtra(StreamDetailActivity.showSleepTimerSpinnerKey, false) ) {
            backText = getString(AppResources.string.general_back);
        } else {
            backText = arrowText;
        }
        final TipAction tipAction = new TipAction(backText, arrowLeft, new TipAction.ActionCallback() {

            @Override
            public void perform() {
                // getActivity() returns null once the fragment is detached, so a late tap does
                // nothing instead of dereferencing null.
                if ( getActivity() != null ) {
                    BaseActivity.hideKeyboard(getActivity());
                    getActivity().finish();
                    getActivity().overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
                }
            }
        });

        sortToolbar = new StreamOverviewTip(getActivity(), getActivity().getLayoutInflater(),  rootView.findViewById(AppResources.id.toolbar), tipAction, getString(AppResources.string.genreFragment_toolbar_sort_mostviewed), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each button refetches only when the order actually changes, so tapping the
                // active sort sends no request.
                if ( GenreFragment.this.sortOrder != SortOrder.SORT_BY_MOST_VIEWED ) {
                    GenreFragment.this.sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
                    fetchGenres();
                }
            }
        }, getString(AppResources.string.genreFragment_toolbar_sort_name), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (  GenreFragment.this.sortOrder != SortOrder.SORT_BY_NAME ) {
                    GenreFragment.this.sortOrder = SortOrder.SORT_BY_NAME;
                    fetchGenres();
                }
            }
        });
    }

    protected void initViews() {

        // The queue must exist before fetchGenres() runs at the end of this method.
        requestQueue = Volley.newRequestQueue(getActivity());
        // emptyView and recyclerView must be assigned before the fetchGenres() call at the end,
        // because it touches both at once.
        emptyView = (TextView) rootView.findViewById(AppResources.id.emptyElement);

        recyclerView = (RecyclerView) rootView.findViewById(AppResources.id.listView);
        genres = new ArrayList<>();
        adapter = new GenreListAdapter(getActivity(), AppResources.layout.listitem_genre, genres);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // content changes skip a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);

        // Context.getDrawable(int) exists from API 21 on; older devices use Resources.getDrawable.
        Drawable verticalDivider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getActivity().getDrawable(AppResources.drawable.line_divider) :    getResources().getDrawable(AppResources.drawable.line_divider);
        decoration.setDrawable(verticalDivider);
        recyclerView.addItemDecoration(decoration);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(AppResources.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);

        // Do an initial call to load genres into recycler view
        fetchGenres();
    }

    private void fetchGenres() {

        Log.d(TAG, "fetchStreams()");

        // The loading text is shown and the list hidden until a listener below decides what to
        // show.
        emptyView.setText(getActivity().getString(AppResources.string.selectStreamOverviewActivity_loading));
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);


        String requestUrl = "";
        if( sortOrder == SortOrder.SORT_BY_MOST_VIEWED ) {
            requestUrl = this.TOP_GENRES_PATH;
        } else {
            requestUrl = this.GENRES_PATH;
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, "https://api.streams.example/api/" + requestUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        // A response can arrive after the fragment has left its activity;
                        // returning here keeps the code off views and resources it can no longer
                        // use.
                        if ( getActivity() == null ) {
                            return;
                        }

                        try {
                            // Only a "success" type replaces the list; any other type leaves the
                            // loading text showing. For example,
                            // {"type":"success","params":[{…},{…}]} yields two genres and shows
                            // the list.
                            if( "success".equals(response.getString("type")) ) {

                                genres.clear();

                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                JSONArray responseArray = response.getJSONArray("params");
                                for ( int i=0; i<responseArray.length(); i++ ) {
                                    genres.add(responseArray.getJSONObject(i));
                                }

                                adapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            // A missing "type" or "params" field, or a non-object element, ends up
                            // here; the views keep whatever state they had when the exception was
                            // thrown.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, the list is emptied and the error text replaces
                // it, but only while the view and activity still exist.
                if ( rootView != null && getActivity() != null ) {
                    genres.clear();
                    emptyView.setText(getActivity().getString(AppResources.string.selectStreamOverviewActivity_loading_error));
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });

        // The tag lets onStop cancel every pending request from this fragment with one call.
        jsObjRequest.setTag(TAG);
        requestQueue.add(jsObjRequest);

    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data ) {

        // A child screen started with request code 1 that returns OK passes its data on as the
        // host activity's own result, and the host then closes.
        if ( requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onRefresh() {
        fetchGenres();
        // The spinner is stopped at once, right after the request is queued; progress is shown by
        // the loading text in emptyView instead.
        swipeRefresh.setRefreshing(false);
    }


    @Override
    public void onStop() {
        // Cancelled Volley requests deliver no callback, so no listener runs against this fragment
        // after it stops.
        requestQueue.cancelAll(TAG);
        super.onStop();
    }
}

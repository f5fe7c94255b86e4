/*
 * Base screen for a pull-to-refresh, paged list of streams; subclasses supply the layout, the
 * toolbar and the URL to load. setupViews builds a paged LiveData with StreamViewModel as the
 * data-source factory, and observes both the pages and each new data source the model publishes.
 * Load-state changes from a data source decide which of three views is visible: the list, a
 * request-stream panel, or a status text. A pull to refresh invalidates the current data source,
 * so a fresh source and a fresh page list flow through the same observers.
 */
package com.dratara.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dratara.base.views.streams.RequestStreamHolder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.NetworkStateViewModel;
import unnamed.StreamListAdapter;
import unnamed.StreamViewModel;

abstract public class BaseStreamsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = "BaseStreamsActivity";
    protected StreamViewModel viewModel;
    private RecyclerView recyclerView;
    private View requestStreamView;
    private TextView emptyView;
    private StreamListAdapter adapter;
    LiveData<PagedList<JSONObject>> pagedStreams;
    private RequestStreamHolder requestStreamHolder;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId comes from the subclass, and that layout must contain every view looked up
        // in setupViews.
        setContentView(getLayoutId());

        try {
            // setupToolbar runs before setupViews; a JSONException from either is logged and
            // leaves the screen partly built.
            setupToolbar();
            setupViews();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    protected void setupViews() throws JSONException {
        this.emptyView = (TextView)findViewById(AppResources.id.emptyElement);

        this.requestStreamView = findViewById(AppResources.id.requeststream);
        // Stays hidden until a load reports NO_RESULTS.
        this.requestStreamView.setVisibility(View.GONE);

        this.requestStreamHolder = new RequestStreamHolder(this, this.requestStreamView);

        this.recyclerView = (RecyclerView)findViewById(AppResources.id.listView);

        this.adapter = new StreamListAdapter(this, AppResources.layout.listitem_search);
        recyclerView.setAdapter(this.adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getDrawable(AppResources.drawable.line_divider) : this.getResources().getDrawable(AppResources.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Each page holds 20 items; the other paging settings keep the library defaults.
        PagedList.Config pagedListConfig =
                (new PagedList.Config.Builder())
                        .setPageSize(20)
                        .build();

        this.viewModel = new StreamViewModel(this.getStreamUrl(), this);
        // StreamViewModel is passed where a data-source factory is expected, so each invalidation
        // asks it for a new data source.
        this.pagedStreams = (new LivePagedListBuilder<>(viewModel, pagedListConfig)).build();
        this.pagedStreams.observe(this, new Observer<PagedList<JSONObject>>() {
            @Override
            public void onChanged(PagedList<JSONObject> streams) {
                // swipeRefresh is assigned later in this method. This still works because LiveData
                // delivers only once the activity is started, which is after onCreate has
                // returned.
                adapter.submitList(streams);
                swipeRefresh.setRefreshing(false);
            }
        });

        this.viewModel.getDataSource().observe(this, new Observer<NetworkStateViewModel>() {
            @Override
            public void onChanged(NetworkStateViewModel networkState) {
                ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);

                networkState.getInitialLoadState().observe(BaseStreamsActivity.this, new Observer<NetworkStateViewModel.LoadState>() {
                    @Override
                    public void onChanged(NetworkStateViewModel.LoadState loadState) {
                        if (loadState == NetworkStateViewModel.LoadState.LOADED) {
                            emptyView.setVisibility(View.GONE);
                            requestStreamView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else if (loadState == NetworkStateViewModel.LoadState.NO_RESULTS){
                            emptyView.setVisibility(View.GONE);
                            requestStreamView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            if (loadState == NetworkStateViewModel.LoadState.LOADING) {
                                emptyView.setText(getString(AppResources.string.selectStreamOverviewActivity_loading));
                            } else if (loadState == NetworkStateViewModel.LoadState.FAILED) {
                                emptyView.setText(getString(AppResources.string.selectStreamOverviewActivity_loading_error));
                            }
                            emptyView.setVisibility(View.VISIBLE);
                            requestStreamView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                        }

                        // The adapter is told the state in every branch, including LOADED.
                        adapter.setNetworkState(loadState);
                    }
                });

                // Later page loads report here; only the adapter reacts, and the visible view does
                // not change.
                networkState.getNetworkState().observe(BaseStreamsActivity.this, new Observer<NetworkStateViewModel.LoadState>() {
                    @Override
                    public void onChanged(NetworkStateViewModel.LoadState loadState) {
                        Log.d(TAG, "networkstate " + loadState);
                        adapter.setNetworkState(loadState);
                    }
                });

            }
        });

        this.swipeRefresh = (SwipeRefreshLayout)findViewById(AppResources.id.swiperefresh);
        this.swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child started with request code 1 returns RESULT_OK, this screen passes the same
        // data back to its caller and closes; any other result leaves it open.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                this.setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * These abstract methods are package-private, so subclasses must sit in com.dratara.base to
     * implement them.
     */
    abstract int getLayoutId();
    abstract void setupToolbar();
    abstract String getStreamUrl();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
    }

    @Override
    public void onRefresh() {
        // Invalidating the current source makes the factory supply a new one, and the pages
        // observer then stops the refresh spinner.
        this.viewModel.getDataSource().getValue().invalidate();
    }
}

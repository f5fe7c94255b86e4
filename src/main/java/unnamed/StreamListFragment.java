/*
 * Shows a paged, pull-to-refresh list of streams loaded from the URL a subclass supplies.
 * onListReady, reached from BaseListFragment.setupViews during onCreateView, builds the adapter
 * and a LivePagedListBuilder over StreamViewModel. Each new PagedList goes to the adapter and
 * stops the refresh spinner. The load states of each data source switch the screen between the
 * list, a loading or error text and a request-stream form, and they also go to the adapter.
 * onRefresh invalidates the current source so the paging library builds a fresh one.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dratara.base.views.streams.RequestStreamHolder;

import org.json.JSONObject;

import unnamed.NetworkStateViewModel.LoadState;

public abstract class StreamListFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static String logTag = "HttpStreamsFragment";

    protected StreamListAdapter streamAdapter;
    protected View emptyStateView;
    public StreamViewModel streamViewModel;
    protected SwipeRefreshLayout refreshLayout;

    protected abstract String getStreamUrl();

    LiveData<PagedList<JSONObject>> streamLiveData;
    private NetworkStateViewModel observedSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView already runs onListReady, before emptyStateView and refreshLayout are
        // set below. The observers there touch those fields only when LiveData delivers, which
        // waits until this fragment is started.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        emptyStateView = rootView.findViewById(AppResources.id.requeststream);
        emptyStateView.setVisibility(View.GONE);
        // The holder is built over the empty-state form and is not kept.
        new RequestStreamHolder(getActivity(), emptyStateView);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(AppResources.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);
        return rootView;
    }

    @Override
    protected void onListReady() {
        streamAdapter = new StreamListAdapter(getActivity(), AppResources.layout.listitem_search, createItemListener());
        recyclerView.setAdapter(streamAdapter);

        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(20)
                .build();

        streamViewModel = new StreamViewModel(getStreamUrl(), getActivity());
        // StreamViewModel serves as the data source factory for the builder.
        streamLiveData = new LivePagedListBuilder<>(streamViewModel, config).build();
        streamLiveData.observe(this, new Observer<PagedList<JSONObject>>() {
            @Override
            public void onChanged(PagedList<JSONObject> items) {
                streamAdapter.submitList(items);
                // Every new list ends a pull-to-refresh, including the first list, when the
                // spinner is off anyway.
                refreshLayout.setRefreshing(false);
            }
        });

        // Each new data source scrolls to the top and gets fresh state observers; the earlier
        // source's observers are removed.
        streamViewModel.getDataSource().observe(this, new Observer<NetworkStateViewModel>() {
                    @Override
                    public void onChanged(NetworkStateViewModel itemAndNetworkState) {
                        if(observedSource != null) {
                            observedSource.getInitialLoadState().removeObservers(StreamListFragment.this);
                            observedSource.getNetworkState().removeObservers(StreamListFragment.this);
                        }
                        observedSource = itemAndNetworkState;
                        ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(0,0);

                        itemAndNetworkState.getInitialLoadState().observe(StreamListFragment.this, new Observer<LoadState>() {
                            @Override
                            public void onChanged(LoadState initialLoading) {
                                Log.d(logTag, "networkstate initial " + initialLoading);
                                // LOADED shows the list, NO_RESULTS shows the request-stream form,
                                // and every other state shows the text view. Only LOADING and
                                // FAILED change that text, so any other state keeps whatever was
                                // shown before.
                                if(initialLoading == LoadState.LOADED) {
                                    emptyView.setVisibility(View.GONE);
                                    emptyStateView.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                } else if(initialLoading == LoadState.NO_RESULTS) {
                                    emptyView.setVisibility(View.GONE);
                                    emptyStateView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);

                                } else {

                                    if (initialLoading == LoadState.LOADING) {
                                        emptyView.setText(getActivity().getString(AppResources.string.selectStreamOverviewActivity_loading));
                                    } else if (initialLoading == LoadState.FAILED) {
                                        emptyView.setText(getActivity().getString(AppResources.string.selectStreamOverviewActivity_loading_error));
                                    }

                                    emptyView.setVisibility(View.VISIBLE);
                                    emptyStateView.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.GONE);

                                }

                                // The adapter gets the initial state as well, so a FAILED first
                                // load also gives it an extra network-state row, although the list
                                // is hidden at that point.
                                streamAdapter.setNetworkState(initialLoading);
                            }
                });
                        itemAndNetworkState.getNetworkState().observe(StreamListFragment.this, new Observer<LoadState>() {
                            @Override
                            public void onChanged(LoadState networkState) {
                                Log.d(logTag, "networkstate " + networkState);
                                streamAdapter.setNetworkState(networkState);
                            }
                        });
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Does nothing until a data source exists. Invalidating it makes the paging library build
        // a new source and list; the new list reaches the list observer above, which ends the
        // spinner.
        if(streamViewModel.getDataSource() != null && streamViewModel.getDataSource().getValue() != null)
            streamViewModel.getDataSource().getValue().invalidate();
    }

    @Override
    protected boolean isPaginated() {
        // Always true, so BaseListFragment calls onListReady while the views are being set up.
        return true;
    }

}

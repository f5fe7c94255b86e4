/*
 * Pages stream JSONObjects into a RecyclerView and may add one extra row at the end. That row is a
 * request-stream form when the list looks complete, or a network-state row while a page is loading
 * or has failed. The fragment feeds in PagedLists through submitList and load states through
 * setNetworkState, and the adapter works out the count and view type of every row from them. The
 * extra row is not part of the paged list, so changes to it are announced here with
 * notifyDataSetChanged or notifyItemChanged.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.views.streams.RequestStreamHolder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkStateViewModel.LoadState;

public class StreamListAdapter extends PagedListAdapter<JSONObject, RecyclerView.ViewHolder> {
    private static String logTag = "StreamListAdapter";

    private Context context;
    private int layoutRes;
    private ItemListener clickListener;

    /**
     * Latest state pushed by setNetworkState. It is null until the first push, which counts as no
     * extra row.
     */
    private NetworkStateViewModel.LoadState networkState;

    public StreamListAdapter(Context context, int layoutRes) {
        this(context, layoutRes, null);
    }
    public StreamListAdapter(Context context, int layoutRes, ItemListener clickListener) {
        super(diffCallback);
        this.context = context;
        this.layoutRes = layoutRes;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 is the network-state row, type 2 the request-stream footer, and any other type a
        // stream row built from layoutRes.
        if(viewType == 0) {
            View streamView = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.listitem_network_state, parent, false);
            return new NetworkStateViewHolder(this.context, streamView);
        } else if(viewType == 2) {
            View streamView = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.form_requeststream, parent, false);
            return new RequestStreamHolder(this.context, streamView);
        }else {
            View streamView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new StreamViewHolder(this.context, streamView, this.clickListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Branches on the holder's class, not the view type; the request-stream footer matches
        // neither branch and receives no data.
        if(viewHolder instanceof StreamViewHolder) {
            JSONObject stream = getItem(position);
            // A null item is a placeholder for a page not yet loaded, so the holder is left
            // unbound.
            if(stream == null) {
                return;
            } else {
                ((StreamViewHolder) viewHolder).bind(stream, position);
            }
        } else if (viewHolder instanceof NetworkStateViewHolder) {
            ((NetworkStateViewHolder)viewHolder).bind(networkState);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is tested first, so when a footer and a loading or failed state both apply,
        // the single extra row is the footer. With 0 items and LOADING, hasFooter is false, so
        // position 0 becomes the network-state row.
        if(isFooterPosition(position)) {
            return 2;
        } else if(position == getItemCount() - 1 && isLoadingState()) {
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // At most one row is added, even when a footer and a loading state both apply.
        return hasFooter() || isLoadingState() ? super.getItemCount() + 1 : super.getItemCount();
    }

    private boolean isFooterPosition(int position) {
        return (hasFooter()) && (position == getItemCount()-1);
    }

    private boolean hasFooter() {
        // A footer needs at least one item and either a count that is not a multiple of PAGE_SIZE
        // or an explicit END_IS_REACHED. A count that fills whole pages shows no footer until the
        // end is reported.
        return super.getItemCount()>0 && (super.getItemCount()%NetworkStateViewModel.PAGE_SIZE>0 || networkState == LoadState.END_IS_REACHED);
    }

    private boolean isLoadingState() {
        // Only LOADING and FAILED get a network-state row; any other state, or null, does not.
        return networkState != null && (networkState == LoadState.LOADING || networkState == LoadState.FAILED);
    }

    /**
     * A new list drops the rows of the old one without telling of the footer that went with them,
     * so the whole list is redrawn.
     */
    @Override
    public void onCurrentListChanged(PagedList<JSONObject> previousList, PagedList<JSONObject> currentList) {
        notifyDataSetChanged();
    }

    public void setNetworkState(LoadState state) {
        LoadState previousState = this.networkState;
        boolean hadExtraRow = isLoadingState();
        this.networkState = state;
        boolean hasExtraRow = isLoadingState();

        // Reaching the end always redraws the list for the footer. The footer also comes and goes
        // with the item count, which the paged list's own notifications do not tell, so a row
        // coming or going redraws the whole list.
        if(state == LoadState.END_IS_REACHED || hadExtraRow != hasExtraRow) {
            notifyDataSetChanged();
        } else if(hasExtraRow && previousState != state) {
            // The extra row stays but its state changed, for example from LOADING to FAILED, so
            // only the last row is rebound.
            notifyItemChanged(getItemCount()-1);
        }
    }

    /**
     * Static because it is handed to the super constructor. Rows count as the same item when their
     * id strings match, and as unchanged when title, genre and country all match. A missing key
     * throws JSONException, which is logged and treated as different.
     */
    public static final DiffUtil.ItemCallback<org.json.JSONObject> diffCallback = new DiffUtil.ItemCallback<org.json.JSONObject>() {
        @Override
        public boolean areItemsTheSame(JSONObject old, JSONObject news)
        {
            try {
                return old.getString("id").equals(news.getString("id"));
            } catch (JSONException e) {
                Log.e(logTag, e.getMessage());
                return false;
            }
        }
        @Override
        public boolean areContentsTheSame(JSONObject old, JSONObject news)
        {
            try {
                return old.getString("title").equals(news.getString("title"))
                        && old.getString("genre").equals(news.getString("genre"))
                        && old.getString("country").equals(news.getString("country"));
            } catch (JSONException e) {
                Log.e(logTag, e.getMessage());
                return false;
            }
        }
    };
}

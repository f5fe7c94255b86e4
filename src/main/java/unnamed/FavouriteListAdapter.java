/*
 * Feeds a RecyclerView with favourite streams given as JSONObjects. Each row is drawn by
 * StreamViewHolder, the same holder StreamListAdapter uses for its stream rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

public class FavouriteListAdapter extends RecyclerView.Adapter<StreamViewHolder> {
    private static String logTag = "FavouriteListAdapter";

    private final List<JSONObject> favourites;

    private Context context;
    private int layoutRes;
    private ItemListener clickListener;

    public FavouriteListAdapter(Context context, int layoutRes, List<JSONObject> favourites, ItemListener clickListener) {
        this.favourites = favourites;
        this.context = context;
        this.layoutRes = layoutRes;
        this.clickListener = clickListener;
    }

    @Override
    public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View favouriteView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // Every holder shares the one listener passed to the constructor.
        return new StreamViewHolder(this.context, favouriteView, this.clickListener);
    }

    @Override
    public void onBindViewHolder(StreamViewHolder holder, int position) {
        // The position goes along with the item, so the holder knows which row it is filling.
        holder.bind(favourites.get(position), position);
    }

    @Override
    public int getItemCount() {
        return favourites.size();
    }

}

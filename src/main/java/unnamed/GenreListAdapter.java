/*
 * Feeds a RecyclerView with genres given as JSONObjects. Each row uses the layout passed in and is
 * filled by GenreViewHolder.bind from the item at that position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

public class GenreListAdapter extends RecyclerView.Adapter<GenreViewHolder> {
    private static String logTag = "GenreListAdapter";

    private final List<JSONObject> genres;

    private Context context;
    private int layoutRes;

    public GenreListAdapter(Context context, int layoutRes, List<JSONObject> genres) {
        // Kept by reference, so the count and rows reflect the caller's list as it stands whenever
        // RecyclerView asks.
        this.genres = genres;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View genreView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new GenreViewHolder(this.context, genreView);
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        holder.bind(genres.get(position));
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

}

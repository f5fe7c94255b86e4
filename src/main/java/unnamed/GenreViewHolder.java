package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.GenreStreamsActivity;
import com.dratara.base.StreamDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row for one genre. bind must run before a click, and the context must be an Activity.
 */
public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private JSONObject genre;
    private TextView nameView;

    public GenreViewHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;

        nameView = (TextView) itemView.findViewById(R.id.tvName);

        itemView.setOnClickListener(this);
    }

    public void bind(JSONObject genre) {
        this.genre = genre;
        try {
            nameView.setText(genre.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(context, GenreStreamsActivity.class);
        intent.putExtra("genre", genre.toString());
        // The speaker flag and the sleep-timer flag are passed on from the host activity's intent.
        // Each defaults to false when absent there.
        intent.putExtra("playThroughSpeaker", ((Activity) context).getIntent().getBooleanExtra("playThroughSpeaker", false));
        intent.putExtra(StreamDetailActivity.showSleepTimerSpinnerKey,
                ((Activity) context).getIntent().getBooleanExtra(
                        StreamDetailActivity.showSleepTimerSpinnerKey, false));
        ((Activity) context).startActivityForResult(intent, 1);
        ((Activity) context).overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }
}

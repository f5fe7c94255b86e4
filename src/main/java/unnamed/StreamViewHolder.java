/*
 * Binds one stream JSON object to a list row with title, genre, country and logo, and handles taps
 * on the row. A tap goes to the ItemListener when one was given. Otherwise it records the stream
 * with LastPlayedStore and opens StreamDetailActivity, copying the speaker and sleep-timer flags
 * from the current Activity's intent. The context must be an Activity, and a BaseActivity for the
 * preferences used by the store.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.StreamDetailActivity;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static String TAG = "StreamListHolder";
    private final TextView nameView;
    private final TextView categoryView;
    private final TextView countryView;
    private final ImageView imageView;
    private Context context;
    private JSONObject stream;
    private ItemListener listener;

    public StreamViewHolder(Context context, View itemView, ItemListener listener) {
        super(itemView);

        this.context = context;
        this.listener = listener;

        nameView = (TextView) itemView.findViewById(R.id.tvName);
        categoryView = (TextView) itemView.findViewById(R.id.tvCategory);
        countryView = (TextView) itemView.findViewById(R.id.tvCountry);
        imageView = (ImageView) itemView.findViewById(R.id.ivPreview);

        itemView.setOnClickListener(this);
    }

    public void bind(JSONObject stream, int position) {
        this.stream = stream;
        try {
            // The title is parsed as HTML, so markup and entities in it are rendered rather than
            // shown literally; genre and country stay plain text.
            nameView.setText(Html.fromHtml(stream.getString("title")));
            categoryView.setText(stream.getString("genre"));
            countryView.setText(stream.getString("country"));
            // isNull is true for a missing key and for JSON null, and both fall back to the
            // bundled microphone icon. Otherwise Picasso loads the logo file name from the medium
            // station image path.
            if (!stream.isNull("logo")) {
                Picasso.get()
                        .load("https://api.streamhost.example/img/stations/medium/" + stream.getString("logo"))
                        .into(imageView);
            } else {
                // Lollipop added the getDrawable overload that takes a theme; older devices use
                // the one-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.microphone_icon, null));
                }
                else {
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.microphone_icon));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // No action until bind has stored a stream.
        if (stream != null) {
            if(listener != null) {
                listener.onStreamSelected(stream);
            }
            else {
                Intent intent = new Intent(context, StreamDetailActivity.class);
                intent.putExtra("stream", stream.toString());
                intent.putExtra("playThroughSpeaker", ((Activity) context).getIntent().getBooleanExtra("playThroughSpeaker", false));
                try {
                // The stream is recorded as last played before the detail screen opens. A JSON
                // failure here is only logged, and the screen still opens.
                LastPlayedStore.addLastPlayed(((BaseActivity)context).getPrefs(),stream);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }

                intent.putExtra(StreamDetailActivity.showSleepTimerSpinnerKey,
                        ((Activity) context).getIntent().getBooleanExtra(
                                StreamDetailActivity.showSleepTimerSpinnerKey, false));
                ((Activity) context).startActivityForResult(intent, 1);
                ((Activity) context).overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
            }
        }
    }
}

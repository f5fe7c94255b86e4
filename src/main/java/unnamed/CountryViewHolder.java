/*
 * Shows one country's name in a list row and, on a tap, opens CountryStreamsActivity with the
 * country as JSON text. The playThroughSpeaker and sleep-timer-spinner flags are copied from the
 * hosting Activity's own intent, each false when absent, so the next screen gets the same
 * settings. The context must be an Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.CountryStreamsActivity;
import com.dratara.base.StreamDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private JSONObject country;
    private TextView nameView;

    public CountryViewHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;

        nameView = (TextView) itemView.findViewById(R.id.tvName);

        itemView.setOnClickListener(this);
    }

    public void bind(JSONObject country) {
        this.country = country;
        try {
            // A country without a name leaves the earlier text in place on a recycled row.
            nameView.setText(country.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        // bind must run before any click, because country is read here without a null check.
        Intent intent = new Intent(context, CountryStreamsActivity.class);
        intent.putExtra("country", country.toString());
        intent.putExtra("playThroughSpeaker", ((Activity) context).getIntent().getBooleanExtra("playThroughSpeaker", false));
        intent.putExtra(StreamDetailActivity.showSleepTimerSpinnerKey,
                ((Activity) context).getIntent().getBooleanExtra(
                        StreamDetailActivity.showSleepTimerSpinnerKey, false));
        ((Activity) context).startActivityForResult(intent, 1);
        ((Activity) context).overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }
}

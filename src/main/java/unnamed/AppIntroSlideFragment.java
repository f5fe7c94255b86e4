/*
 * Shows one intro slide made of a title, a description and an image, all taken from the fragment's
 * argument Bundle under titleKey, descriptionKey and drawableKey.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AppIntroSlideFragment extends Fragment {

    public static String titleKey = "title";
    public static String descriptionKey = "description";
    public static String drawableKey = "drawable";

    private String title;
    private String description;
    private int drawableRes;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // The values are copied into fields as soon as arguments are set, so the Bundle must be
        // non-null and filled before onCreateView runs. A missing string reads as null and a
        // missing drawable key reads as 0.
        this.title = bundle.getString(titleKey);
        this.description = bundle.getString(descriptionKey);
        this.drawableRes = bundle.getInt(drawableKey);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.layout.fragment_appintro_slide, container, false);


        ((TextView)rootView.findViewById(AppResources.id.tvTitle)).setText(this.title);
        ((TextView)rootView.findViewById(AppResources.id.tvDescription)).setText(this.description);
        ((ImageView)rootView.findViewById(AppResources.id.ivImage)).setImageResource(this.drawableRes);
        return rootView;
    }

}

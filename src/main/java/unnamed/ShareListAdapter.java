/*
 * Lists share options, each row showing one option's label and icon. The rows come from the
 * ShareOption list rather than from ArrayAdapter's own storage, which stays empty, so getView and
 * getCount both read that list.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShareListAdapter extends ArrayAdapter<String> {
    private android.content.Context context;
    private List<ShareOption> items;

    public ShareListAdapter(Context context, List<ShareOption> items) {
        super(context, AppResources.layout.listitem_with_icon_and_arrow);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareOption item = this.items.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(AppResources.layout.listitem_share, parent, false);
        }

        TextView tvTitle = (TextView) convertView.findViewById(AppResources.id.title);
        ImageView imageView = (ImageView) convertView.findViewById(AppResources.id.imageView);

        tvTitle.setText(item.getLabel());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable needs API 21; older devices go through the deprecated Resources
            // method.
            imageView.setImageDrawable(this.context.getDrawable(item.getIconRes()));
        } else {
            //noinspection deprecation
            imageView.setImageDrawable(this.context.getResources().getDrawable(item.getIconRes()));
        }

        return convertView;
    }

    /**
     * Overridden because the super constructor got no items; without it the count would be 0 and
     * no rows would show.
     */
    @Override
    public int getCount()
    {
        return items.size();
    }
}

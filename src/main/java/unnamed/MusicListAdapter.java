/*
 * Shows media tracks in a list, one row per track with its title and artist, through
 * ArrayAdapter's getView.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dratara.base.SelectMusicPickerActivity;

import java.util.ArrayList;

public class MusicListAdapter extends ArrayAdapter<SelectMusicPickerActivity.MediaTrack> {
    private static String logTag = "MusicListAdapter";
    private ArrayList<SelectMusicPickerActivity.MediaTrack> songs;

    public MusicListAdapter(Context context, ArrayList<SelectMusicPickerActivity.MediaTrack> songs) {
        // getView below inflates listitem_song itself rather than using this resource.
        // ArrayAdapter keeps the list for getItem and the count.
        super(context, 0, songs);
        this.songs = songs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectMusicPickerActivity.MediaTrack song = getItem(position);

        // A recycled row is reused as it is; only its tag and its two texts are reset.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(AppResources.layout.listitem_song, parent, false);
        }

        // The track is stored as the row's tag so it can be read back from the view.
        convertView.setTag(song);

        TextView tvTitle = (TextView) convertView.findViewById(AppResources.id.tvTitle);
        TextView tvInterpret = (TextView) convertView.findViewById(AppResources.id.tvInterpret);

        tvTitle.setText(song.getTitle());
        tvInterpret.setText(song.getArtist());

        return convertView;
    }

}

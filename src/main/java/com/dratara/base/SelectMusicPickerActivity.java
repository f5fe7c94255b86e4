/*
 * Lists audio tracks from the device media store so the user can pick one, preview it in
 * StreamDetailActivity and hand the confirmed choice back to the caller. setupViews builds the
 * search box, toolbar and list, then loadTracks fills the shared tracks list, which the adapter
 * displays. Each query change reruns loadTracks with the new searchQuery and copies the fresh list
 * into the adapter. A tapped track goes out as a JSON "stream" with its file path as "url". When
 * the detail screen returns OK, that screen's "stream" extra becomes this activity's result.
 */
package com.dratara.base;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.MusicListAdapter;
import unnamed.TipAction;
import unnamed.TipView;

public class SelectMusicPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private TipView toolbar;
    private ListView listView;
    private SearchView searchView;
    private MusicListAdapter adapter;
    /**
     * Replaced by a new list on every loadTracks call; list view positions index into it, so it
     * must stay in step with the adapter contents.
     */
    protected ArrayList<MediaTrack> tracks;
    /**
     * Empty means no filter; loadTracks only adds a WHERE clause when this is non-empty.
     */
    private String searchQuery = "";

    private static String logTag = "SelectMusicPickerActivi";

    Toast toast;

    /**
     * Holds one media store row; the id is stored but only title, artist and path are read back.
     */
    public class MediaTrack {
        private String id;
        private String title;
        private String artist;
        private String path;

        public MediaTrack(String id, String title, String artist, String path) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.path = path;
        }

        public String getTitle() {
            return this.title;
        }

        public String getArtist() {
            return this.artist;
        }

        public String getPath() {
            return this.path;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_selectmusicpicker);
        this.setupViews();
    }

    private void setupViews() {
        this.listView = (ListView) findViewById(AppResources.id.listView);

        this.searchView = (SearchView) findViewById(AppResources.id.searchView);
        // Iconified by default but expanded at once, then focus is cleared so the keyboard does
        // not open when the screen appears.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // never close the search
                return true;
            }
        });
        // restyle the background of the search plate
        int searchPlateId = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_plate", null, null);
        // The plate id is looked up by name at runtime; if no such view is found the result is
        // null and the restyle is skipped.
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(AppResources.drawable.tooltip_button);
        }

        TipAction cancelAction = new TipAction(getString(AppResources.string.general_cancel), new TipAction.ActionCallback() {
            @Override
            public void perform() {
                SelectMusicPickerActivity.this.finish();
                // The slide transition is set right after finish so it replaces the default
                // closing animation.
                overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
            }
        });
        String title = getString(AppResources.string.selectMusicPicker_toolbarTitle);
        this.toolbar = new TipView(findViewById(AppResources.id.toolbar), title, cancelAction, null);

        // Tracks must be loaded before the adapter is created, since the adapter is built from
        // this.tracks.
        this.loadTracks();
        this.adapter = new MusicListAdapter(this, this.tracks);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
    }

    private void loadTracks() {
        // A fresh list each call; the adapter is refilled from it by the query handlers, not by
        // this method.
        this.tracks = new ArrayList<>();
        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        int resultCounter = 0;

        String selection = null;
        String[] selectionArgs = null;
        if (searchQuery.length() > 0) {
            // The query is wrapped in percent wildcards so it matches anywhere in title or artist;
            // for "love" both arguments become "%love%", one per placeholder.
            selectionArgs = new String[] {"%" + searchQuery + "%", "%" + searchQuery + "%"};
            selection = "title LIKE ? OR artist LIKE ?";
        }
        // A null projection returns all columns; rows sort by title, then artist.
        Cursor musicCursor = musicResolver.query(musicUri, null, selection, selectionArgs, "title ASC, artist ASC");

        // moveToFirst is false for an empty result, so no matches leave tracks empty and show no
        // toast.
        if(musicCursor!=null && musicCursor.moveToFirst()) {
            //get columns
            int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            //add songs to list
            do {
                String id = musicCursor.getString(idColumn);
                String title = musicCursor.getString(titleColumn);
                String artist = musicCursor.getString(artistColumn);
                String path = musicCursor.getString(pathColumn);
                this.tracks.add(new MediaTrack(id, title, artist, path));
                resultCounter++;
            }
            while (musicCursor.moveToNext() && resultCounter < 550);
            musicCursor.close();

            // Any earlier warning is cancelled so repeated keystrokes don't queue toasts.
            if (this.toast != null) this.toast.cancel();
            // The warning shows for 501 to 550 results; at 550 the list is also cut off, so the
            // user is asked to narrow the search.
            if (resultCounter > 500) {
                this.toast = Toast.makeText(getApplicationContext(), getString(AppResources.string.selectMusicPicker_tooManyResults), Toast.LENGTH_LONG);
                this.toast.show();
            }
        } else if (musicCursor != null) {
            musicCursor.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
        // index comes straight from the list view, which mirrors tracks after each reload.
        MediaTrack track = this.tracks.get(index);

        try {
            Intent intent = new Intent(this, StreamDetailActivity.class);
            JSONObject trackJson = new JSONObject();
            trackJson.put("title", track.getTitle());
            // The file path is sent as the stream url, so the detail screen plays a local file.
            trackJson.put("url", track.getPath());

            intent.putExtra("stream", trackJson.toString());
            // The caller's speaker flag is passed through unchanged, false when absent.
            intent.putExtra("playThroughSpeaker", this.getIntent().getBooleanExtra("playThroughSpeaker", false));
            // Request code 2 is the one onActivityResult checks.
            startActivityForResult(intent, 2);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other results are ignored, so the picker stays open.
        if (resultCode == RESULT_OK && requestCode == 2) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("stream", data.getStringExtra("stream"));
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        this.searchQuery = s;
        this.searchView.clearFocus();
        this.loadTracks();
        this.adapter.clear();
        this.adapter.addAll(this.tracks);
        this.adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Fires on every keystroke, so the media store is queried again per character; clearing
        // the text restores the unfiltered list.
        this.searchQuery = s;
        this.loadTracks();
        this.adapter.clear();
        this.adapter.addAll(this.tracks);
        this.adapter.notifyDataSetChanged();
        return false;
    }
}

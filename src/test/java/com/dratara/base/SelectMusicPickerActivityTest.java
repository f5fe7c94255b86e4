/*
 * Feeds SelectMusicPickerActivity a fake audio table through a content provider registered under
 * the media authority. The test checks that the picker lists 550 of 600 tracks and shows a toast
 * about the cut. A tap must open StreamDetailActivity with the track as stream JSON, and the
 * picker must finish with the detail screen's result. library builds an in-memory SQLite database
 * and stores it in a static field that the provider reads on each query.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppResources;

/** The base music picker: MediaStore tracks, capped at 550, and the station detail screen for a pick. */
@RunWith(RobolectricTestRunner.class)
public class SelectMusicPickerActivityTest {

    /** The device's MediaStore audio table, answering the query the picker sends. */
    public static class MediaStore extends ContentProvider {
        /**
         * Shared with library, which sets it before registering the provider. A query made before
         * library runs would find it null.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Passes the picker's projection, selection, arguments and sort order straight to the
            // table. The URI is not consulted, and no grouping or having clause is applied.
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Fills the MediaStore with tracks given as title, artist, path triples. */
    public static void library(String... tracks) {
        // A null path gives an in-memory database, so each call starts from an empty table.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, _data TEXT)");
        // Arguments are consumed in groups of three, so their count must be a multiple of three.
        for (int i = 0; i < tracks.length; i += 3) {
            ContentValues row = new ContentValues();
            row.put("title", tracks[i]);
            row.put("artist", tracks[i + 1]);
            row.put("_data", tracks[i + 2]);
            db.insert("audio", null, row);
        }
        MediaStore.db = db;
        // Registers the provider under the media authority, the one MediaStore content URIs use.
        Robolectric.setupContentProvider(MediaStore.class, "media");
    }

    @Test
    public void pickerCapsResultsAndOpensStationDetail() throws Exception {
        String[] tracks = new String[600 * 3];
        for (int i = 0; i < 600; i++) {
            // Titles run backwards: row 0 is Song 599 and row 599 is Song 000, whose path is
            // therefore /sdcard/Music/599.mp3. Seeing Song 000 first in the list shows that the
            // picker orders by title, not by insertion.
            tracks[3 * i] = String.format("Song %03d", 599 - i);
            tracks[3 * i + 1] = "Band";
            tracks[3 * i + 2] = "/sdcard/Music/" + i + ".mp3";
        }
        library(tracks);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectMusicPickerActivity.class).putExtra("playThroughSpeaker", true);
        SelectMusicPickerActivity picker = Robolectric.buildActivity(SelectMusicPickerActivity.class, start).setup().get();
        ListView list = picker.findViewById(AppResources.id.listView);
        // The 600 tracks are cut to 550 list rows.
        assertEquals(550, list.getAdapter().getCount());
        assertEquals("Too many songs, please narrow your search.", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult detail = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(StreamDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The playThroughSpeaker flag the picker was started with is passed on to the detail
        // screen.
        assertTrue(detail.intent.getBooleanExtra("playThroughSpeaker", false));
        JSONObject stream = new JSONObject(detail.intent.getStringExtra("stream"));
        assertEquals("Song 000", stream.getString("title"));
        assertEquals("/sdcard/Music/599.mp3", stream.getString("url"));

        // The volume set on the detail screen, 0.4, must come back unchanged in the picker's own
        // result.
        shadowOf(picker).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("stream", stream.put("volume", 0.4).toString()));
        assertTrue(picker.isFinishing());
        assertEquals(0.4, new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("stream")).getDouble("volume"), 0);
    }
}

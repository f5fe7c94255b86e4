package com.dratara.base;

import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import unnamed.AppResources;

/** The device and what the station lists show, for the tests of the picker screens. */
final class Stations {
    /**
     * Static helpers only; never instantiated.
     */
    private Stations() {
    }

    /**
     * The device as its user has it: in touch mode (so a search box giving up its focus hands it to
     * no row), with a device id, and with Picasso's provider, which loads the station logos, started.
     */
    static void device() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // A fixed device id, so code reading ANDROID_ID gets the same non-empty value in every
        // test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a61");
        // Picasso takes its context from this provider, and the station logos are loaded through
        // Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
    }

    /**
     * The names in the rows shown from the top of the list down. A new list may be laid out before
     * the old one's rows have gone (the test's looper delivers both at once), so the list is
     * scrolled to its top as a user would.
     */
    static List<String> names(RecyclerView list) {
        list.scrollToPosition(0);
        List<String> names = new ArrayList<>();
        // Only rows currently attached are read, so names further down the list are not returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(AppResources.id.tvName);
            // Children without a tvName view are skipped rather than failing the read.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The first rows shown have these names. */
    static boolean startsWith(RecyclerView list, String... first) {
        List<String> names = names(list);
        // Returns false rather than throwing when fewer rows are shown than asked for, so it can
        // be polled in Host.await.
        return names.size() >= first.length && names.subList(0, first.length).equals(List.of(first));
    }
}

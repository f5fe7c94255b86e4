/*
 * Drives the share screen under Robolectric by tapping rows of its list and checking the intent
 * each row starts. The helper tap clicks one row and returns the next activity the screen started,
 * or null when the tap starts nothing. The first test covers the Facebook and e-mail rows. The
 * second covers the Twitter row, first with no app that can take the text and then with a composer
 * activity registered for plain-text sends.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppResources;

/** The share screen (issue 10 job 3), as the info list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * The row view is built through the adapter and passed to performItemClick, with the row index
     * as both position and id, so the list's listener gets the arguments a real tap gives.
     * getNextStartedActivity consumes the intent, so two taps return two separate intents.
     */
    private static Intent tap(ShareActivity share, int row) {
        ListView list = share.findViewById(AppResources.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(share).getNextStartedActivity();
    }

    @Test
    public void facebookOpensTheShareDialogAndEmailTheMailChooser() {
        // as on the device: INTERNET is granted at install, and the provider that starts the Facebook SDK runs at process start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.valbelio.app.FacebookInitProvider");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ListView list = share.findViewById(AppResources.id.listView);
        // Three rows are expected: row 0 is Facebook, row 1 Twitter and row 2 e-mail, as the taps
        // below use them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(share.getString(AppResources.string.shareActivity_facebook),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(AppResources.id.title)).getText().toString());

        Intent facebook = tap(share, 0);
        // The share dialog is checked through the intent the SDK builds: it targets
        // FacebookActivity and carries the shared link in the params bundle inside METHOD_ARGS.
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("http://www.alarm-stream.example", facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));

        Intent chooser = tap(share, 2);
        // Row 2 starts a chooser, and the mail intent is wrapped in its EXTRA_INTENT, so the
        // action, address and body are read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@alarm-stream.example", mail.getDataString());
        assertEquals("Have a look at this radio alarm clock: http://www.alarm-stream.example", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterSendsToTheTwitterAppOrSaysItIsMissing() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // With no activity matching, the tap starts nothing and a MaterialDialog says the app is
        // missing.
        assertEquals(null, tap(share, 1));
        MaterialDialog missing = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(share.getString(AppResources.string.shareActivity_twitter_notfound), missing.getContentView().getText().toString());

        // Adding the activity alone is not enough: the package manager resolves the tap's
        // ACTION_SEND intent only once the filter below, with the default category and text/plain,
        // is also registered.
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        shadowOf(share.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception, so any failure here becomes a test
            // failure.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(share.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        Intent tweet = tap(share, 1);
        assertEquals(twitter, tweet.getComponent());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - http://www.alarm-stream.example"));
    }
}

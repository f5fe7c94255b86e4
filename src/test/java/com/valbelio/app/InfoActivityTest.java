/*
 * Opens the info list and checks its five rows. The first four start the FAQ, a browser view of
 * the privacy-policy URL, consent settings and sharing. The fifth wraps a mail with the app's log
 * file in a chooser. The tap helper clicks a row and returns the intent the shadow activity
 * recorded as started next.
 */
package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.dratara.base.FaqListActivity;
import com.dratara.base.ShareActivity;
import com.dratara.base.gdpr.ConsentSettingsActivity;
import com.dratara.base.tools.BootReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The info list (issue 10 job 1), as the app's list opens it from its info button. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private static Intent tap(InfoActivity info, int row) {
        ListView list = info.findViewById(R.id.listView);
        // The clicked view is built by the adapter itself, and both position and id are passed as
        // the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void rowsOpenFaqPrivacyPolicyConsentSettingsAndShare() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView list = info.findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(info.getString(R.string.faqTitle), list.getAdapter().getItem(0));

        assertEquals(FaqListActivity.class.getName(), tap(info, 0).getComponent().getClassName());
        Intent browser = tap(info, 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(info.getString(R.string.privacy_policy_url), browser.getDataString());
        assertEquals(ConsentSettingsActivity.class.getName(), tap(info, 2).getComponent().getClassName());
        assertEquals(ShareActivity.class.getName(), tap(info, 3).getComponent().getClassName());
    }

    @Test
    public void exportMailsTheLogFilesWithTheAppsLines() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Running the boot receiver once puts a debug line into the app's log, and the exported
        // file must then contain that line.
        new BootReceiver().onReceive(info.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent chooser = tap(info, 4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("info@streamapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.valbelio.app.fileprovider", files.get(0).getAuthority());
        // The attachment is a file-provider URI, so its last path segment is mapped back to a file
        // under the app's files directory and read as UTF-8.
        String log = new String(Files.readAllBytes(new File(info.getFilesDir(), files.get(0).getLastPathSegment()).toPath()), "UTF-8");
        assertTrue(log, log.contains(" D/BootReceiver: onReceive()\n"));
    }
}

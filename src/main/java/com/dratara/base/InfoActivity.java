/*
 * Shows a fullscreen list of five entries: the FAQ list, the privacy policy URL in a viewer,
 * consent settings, the share screen, and log export. onCreate builds the list and registers the
 * activity as its click listener. onItemClick maps the tapped position to an action. exportFiles
 * registers a LogUtils callback and then flushes, so the files reported back become attachments of
 * a mail chooser.
 */
package com.dratara.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.dratara.base.gdpr.ConsentSettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.LogUtils;
import unnamed.TipView;

/**
 * Info list: FAQ, privacy policy, consent settings, share and log export, by position. Subclasses
 * handle some positions themselves and pass the others here.
 */
public class InfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static String logTag = "InfoActivity";

    private TipView toolbar;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android rejects a window feature requested after content is added, so this call has to
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AppResources.layout.activity_share);

        // The toolbar view from the layout is wrapped together with the screen title.
        this.toolbar = new TipView(this.findViewById(AppResources.id.toolbar), getString(AppResources.string.infoActivity_title));
        this.listView = (ListView) findViewById(AppResources.id.listView);

        String[] items = {
                getString(AppResources.string.faqTitle),
                getString(AppResources.string.infoActivity_privacyPolicy),
                getString(AppResources.string.infoActivity_consentSettings),
                getString(AppResources.string.infoActivity_share),
                getString(AppResources.string.infoActivity_exportLogs)};
        // Each string is bound to android.R.id.text1 inside listitem_faq, so row positions 0 to 4
        // follow the array order.
        this.listView.setAdapter(new ArrayAdapter<String>(this, AppResources.layout.listitem_faq, android.R.id.text1, items));
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The positions match the order of the items in onCreate.
        if (position == 0) {
            // A position outside 0 to 4 falls through every branch and does nothing.
            startActivity(new Intent(this, FaqListActivity.class));
        } else if (position == 1) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(AppResources.string.privacy_policy_url))));
        } else if (position == 2) {
            startActivity(new Intent(this, ConsentSettingsActivity.class));
        } else if (position == 3) {
            startActivity(new Intent(this, ShareActivity.class));
        } else if (position == 4) {
            exportFiles();
        }
    }

    /**
     * Flushes the log and sends the log files as e-mail attachments, readable by the mail app
     * through the FileProvider.
     */
    protected void exportFiles() {
        // The callback is registered before the flush so that it is already in place when the
        // files are reported.
        LogUtils.setFilesCallback(new LogUtils.FilesCallback() {
            @Override
            public void onFilesReady(File[] f) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (File file : f) {
                    // FileProvider.getUriForFile throws IllegalArgumentException for a file
                    // outside the paths configured for this authority, which is the package name
                    // plus ".fileprovider".
                    uris.add(FileProvider.getUriForFile(InfoActivity.this, getPackageName() + ".fileprovider", file));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // The message/rfc822 type narrows the chooser to mail apps.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@streamapp.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(AppResources.string.app_name) + " (Android): Log files");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // Without the read grant, the receiving app could not open the content URIs listed
                // in EXTRA_STREAM.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, getString(AppResources.string.shareActivity_choosemailapp)));
            }
        });
        try {
            // A failed flush is only logged and is not retried.
            LogUtils.flush();
        } catch (IOException e) {
            Log.e(logTag, "Could not flush the log files", e);
        }
    }

    public void onCloseBtnTapped(View v) {
        // Ends the screen and returns to the previous activity.
        this.finish();
    }
}

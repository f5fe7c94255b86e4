/*
 * Offers three ways to share the app, Facebook, Twitter and email, as a list whose row positions
 * decide the action. setupViews fills the list with the three options in that order, and
 * onItemClick dispatches by position. Twitter sharing looks for an installed app that accepts
 * plain-text sends, email goes through a chooser, and both show an error dialog when no app can
 * handle them.
 */
package com.dratara.base;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.ShareListAdapter;
import unnamed.ShareOption;
import unnamed.TipView;

public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TipView toolbar;
    private ListView listView;
    private static String logTag = "ShareActivity";
    private static String shareUrl = "http://www.alarm-stream.example";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request and fullscreen flags come before setContentView, since window
        // features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AppResources.layout.activity_share);
        this.setupViews();
    }

    private void setupViews() {
        this.toolbar = new TipView(this.findViewById(AppResources.id.toolbar), "Share");
        this.listView = (ListView) findViewById(AppResources.id.listView);

        List<ShareOption> options = new ArrayList<ShareOption>();
        // Row order here fixes the positions onItemClick checks: 0 Facebook, 1 Twitter, 2 email.
        options.add(new ShareOption(AppResources.drawable.ic_facebook, getString(AppResources.string.shareActivity_facebook)));
        options.add(new ShareOption(AppResources.drawable.ic_twitter, getString(AppResources.string.shareActivity_twitter)));
        options.add(new ShareOption(AppResources.drawable.ic_mail, getString(AppResources.string.shareActivity_email)));

        ShareListAdapter adapter = new ShareListAdapter(this, options);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Any position beyond 2 does nothing.
        if (position == 0) { // facebook
            this.shareViaFacebook();
        } else if (position == 1) { // twitter
            this.shareViaTwitter();
        } else if (position == 2) { // email
            this.shareViaEmail();
        }
    }

    private void shareViaFacebook() {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareUrl))
                .build();
        // AUTOMATIC lets the Facebook SDK choose between the native app and a web dialog.
        new ShareDialog(this).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    private void shareViaTwitter() {
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");

        PackageManager packManager = getPackageManager();
        // Lists every activity that can receive a plain-text ACTION_SEND.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, 0);

        boolean resolved = false;
        for(ResolveInfo resolveInfo: resolvedInfoList) {
            // Picks the first activity whose class name contains "twitter", case-sensitive; the
            // package name is not checked.
            if(resolveInfo.activityInfo.name.contains("twitter")){
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // The explicit component sends the intent straight to that activity with no
                // chooser, and the task flags start it in its own task.
                tweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                tweetIntent.setComponent(name);
                // Tweet text is the localized message, a dash, then the share URL.
                tweetIntent.putExtra(Intent.EXTRA_TEXT, getString(AppResources.string.shareActivity_twitter_text) + " - " + shareUrl);
                startActivity(tweetIntent);
                resolved = true;
                break;
            }
        }

        // Reached when no activity matched, including when nothing handles plain-text sends.
        if (!resolved) {
            new MaterialDialog.Builder(this).title(AppResources.string.requestStreamController_submit_errortitle).content(AppResources.string.shareActivity_twitter_notfound).positiveText(AppResources.string.general_close).show();
        }
    }

    private void shareViaEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:info@alarm-stream.example"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(AppResources.string.shareActivity_twitter_text));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(AppResources.string.shareActivity_email_text));

        try {
            // A chooser appears even when only one mail app exists; if none can take the intent,
            // the exception below is caught.
            startActivity(Intent.createChooser(sendIntent, getString(AppResources.string.shareActivity_choosemailapp)));
        } catch (ActivityNotFoundException ex) {
            new MaterialDialog.Builder(this).title(AppResources.string.requestStreamController_submit_errortitle).content(AppResources.string.shareActivity_noEmailClient).positiveText(AppResources.string.general_close).show();
        }
    }

    public void onCloseBtnTapped(View v) {
        // Closes without setting a result.
        this.finish();
    }
}

/*
 * On Android 8.0 and later, deletes the app's internal and external cache folders and then asks
 * the system to clear all of the app's user data, logging each result. On older versions it does
 * nothing.
 */
package com.dratara.base.tools;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import kotlin.io.FilesKt;

public class EraseAppDataReceiver extends BroadcastReceiver {
    private static String logTag = EraseAppDataReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "erase data onreceive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // deleteRecursively goes on through the remaining files and returns false if any of
            // them could not be removed.
            boolean cacheCleared = FilesKt.deleteRecursively(context.getCacheDir());
            Log.d(logTag, "clear cache: " + cacheCleared);
            boolean exernalCacheCleared = FilesKt.deleteRecursively(context.getExternalCacheDir());
            Log.d(logTag, "clear external cache: " + exernalCacheCleared);
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                // The cache folders are deleted first, and this call then clears the rest of the
                // app's user data.
                boolean cleared = activityManager.clearApplicationUserData();
                Log.d(logTag, "clear application user data: " + cleared);
            }
        }
    }
}

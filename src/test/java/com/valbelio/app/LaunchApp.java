package com.valbelio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app: the launcher (the night clock) at the current time, against the local API
 * stand-in, with consent given and this version's release notes seen, saves its screen as a PNG
 * (target/launcher.png, or -Dlauncher.png=FILE) and prints the texts it shows.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer.start();
        // Matches the emulated clock to wall time, so the night clock shows the current time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Consent and the 1.0 release-notes flag keep their dialogs off the saved screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE).edit()
                .putBoolean("consent_privacy_policy", true).putBoolean("releaseNotesShown_1.0", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out. Drawing it needs the NATIVE
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launcher.png", "target/launcher.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        printTexts(screen);
    }

    /**
     * Walks depth first in child order. A view that is not VISIBLE hides its whole subtree, and
     * empty texts are skipped. Buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

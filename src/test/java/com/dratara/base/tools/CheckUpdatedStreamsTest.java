package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.SearchView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.SelectStreamOverviewActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valbelio.app.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testing.Host;
import unnamed.AlarmScheduler;
import unnamed.AppResources;

/** Job 7: the changed-streams dialog and the next alarm's stream refresh, both run by the night clock at most every two hours. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdatedStreamsTest {
    private static final long HOUR = 3600 * 1000L;
    private SharedPreferences prefs;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("consent_privacy_policy", true).putBoolean("releaseNotesShown_1.0", true).commit();
        Host.bindPlayerService();
    }

    @Test
    public void dialogListsTheAddedAndUpdatedStations() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "changed-streams-device");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class).setup().get();
        ((BottomNavigationView) picker.findViewById(AppResources.id.bottomBar)).setSelectedItemId(AppResources.id.bottomBarItemSearch);
        ((SearchView) picker.findViewById(AppResources.id.searchView)).setQuery("Radio Nowhere", true);
        Host.await(() -> picker.findViewById(AppResources.id.tab_search).findViewById(AppResources.id.etStreamName) != null);
        EditText name = picker.findViewById(AppResources.id.tab_search).findViewById(AppResources.id.etStreamName);
        name.setText("Radio Nowhere");
        picker.findViewById(AppResources.id.tab_search).findViewById(AppResources.id.bSubmit).performClick();
        Host.await(() -> name.getText().length() == 0);

        prefs.edit().putLong("ts_updatedStreamsCheck", java.sql.Timestamp.valueOf("2024-01-01 00:00:00").getTime()).commit();
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stations updated", dialog.getTitleView().getText().toString());
        assertEquals("Station Klassik Morgen has been updated.\nStation Radio Nowhere has been added.\n",
                dialog.getContentView().getText().toString());
        assertTrue("the next check waits two hours", prefs.getLong("ts_updatedStreamsCheck", 0) >= start);
    }

    @Test
    public void nextAlarmsStreamIsRefreshedAtMostEveryTwoHours() throws Exception {
        String alarm = "{\"name\":\"Work\",\"time\":\"06:30\",\"repeat\":true,\"weekdays\":[true,true,true,true,true,true,true],"
                + "\"stream\":{\"id\":102,\"title\":\"Old Rock\",\"url\":\"http://old.example/rock\",\"volume\":0.3},\"enabled\":true}";
        prefs.edit().putString("alarms", "[" + alarm + "]").putLong("ts_updatedStreamCheck", System.currentTimeMillis() - HOUR).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        long later = System.currentTimeMillis() + 2000;
        Host.await(() -> System.currentTimeMillis() > later);
        assertEquals("Old Rock", AlarmScheduler.getNextAlarm(prefs).getJSONObject("stream").getString("title"));

        prefs.edit().putLong("ts_updatedStreamCheck", System.currentTimeMillis() - 3 * HOUR).commit();
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> prefs.getString("alarms", "").contains("Berlin Rock FM"));
        JSONObject stream = AlarmScheduler.getNextAlarm(prefs).getJSONObject("stream");
        assertEquals("http://stream.radio-stub.example/playlist/rock.m3u", stream.getString("url"));
        assertEquals(0.3, stream.getDouble("volume"), 0.0001);
        assertTrue("the next refresh waits two hours", prefs.getLong("ts_updatedStreamCheck", 0) >= start);
    }
}

/*
 * Adapts the base night clock activity for this app. Its Settings button opens AlarmListActivity.
 * Touches on the night-mode and info buttons are handled on release. A colour picked in the picker
 * is applied to the clock and saved to prefs. Player callbacks are only logged.
 */
package com.valbelio.app;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dratara.base.player.PlayerService;

/**
 * The launcher: the base night clock, whose Settings button opens this app's alarm list.
 */
public class MainActivity extends com.dratara.base.MainActivity {
    private static String logTag = "MainActivity";

    @Override
    protected Class getSettingsActivityClass() {
        return AlarmListActivity.class;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts when the finger is lifted; false lets the button show its pressed state.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(v.getId() == R.id.nightmodeBtn) {
                onNightmodeBtnTouched(v);
            } else if(v.getId() == R.id.infoBtn) {
                onInfoBtnTouched(v);
            }
        }
        return false;
    }

    @Override
    public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
        // The clock shows the colour at once. The colour and the colour bar position are then
        // stored under separate keys, and apply writes them without blocking.
        applyClockColor(color);
        prefs.edit().putInt("nightClockColor", color)
                .putInt("nightClockColorBarPosition", colorBarPosition).apply();
    }

    @Override
    public void onError(PlayerService.PlayerError error) {
        // Player errors and stream changes only produce debug logs on this screen.
        Log.d(logTag, "onPlayerError " + error);
    }

    @Override
    public void onTitleChanged(String streamTitle) {
        Log.d(logTag, "onMetaDataReceived() streamtitle: " + streamTitle);
    }

    @Override
    public void onUrlChanged(String url) {
        Log.d(logTag, "onAudioUrlChanged() url: " + url);
    }

    @Override
    public void onPlaybackStopped() {
        Log.d(logTag, "onNoMetaDataReceived()");
    }
}

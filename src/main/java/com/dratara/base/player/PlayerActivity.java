/*
 * Base activity that binds to a player service and forwards playback commands to it. Each command
 * is wrapped as a PlayerCommand. While the activity is bound the command runs at once; otherwise
 * it waits in pendingCommands until onServiceConnected hands the list to a CommandRunner. The
 * activity registers as a service listener to track the player state. It also sends GET requests
 * through a Volley queue to count station plays and report broken streams, and cancels them in
 * onStop. onCreate must run before any command or request, since it creates the queue and the
 * list.
 */
package com.dratara.base.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.R;
import unnamed.PlayerUiListener;
import unnamed.CommandRunner;
import unnamed.PlayerCommand;
import unnamed.PlayUrlCommand;
import unnamed.ReleaseCommand;
import unnamed.StartForegroundCommand;
import unnamed.StopForegroundCommand;

public abstract class PlayerActivity extends BaseActivity implements ServiceConnection, Serializable, PlayerUiListener {

    private static String countUpPath = "report/countUp";

    private static String reportBrokenPath = "report/reportBroken?os=android";
    private RequestQueue requestQueue;

    private static String tag = "PlayerActivity";
    private PlayerService.PlayerState currentState;

    // Can be overridden to use another service class
    protected Class getServiceClass() {
        // startAndBindService builds its intent from this class. An override must return a service
        // whose binder is a PlayerService.LocalBinder, because onServiceConnected casts to it.
        return PlayerService.class;
    }

    private PlayerService service = null;
    /**
     * Created in onCreate and filled by execute while the activity is unbound. The list is handed
     * to the CommandRunner once the service connects.
     */
    private List<PlayerCommand> pendingCommands;

    protected boolean bound;
    private CommandRunner commandRunner;
    protected JSONObject currentStation;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(tag, "onServiceConnected()");
        // The binder is cast directly, so only an in-process service returning
        // PlayerService.LocalBinder works; any other binder throws ClassCastException.
        this.service = ((PlayerService.LocalBinder) service).getService();

        this.service.addListener(this);

        // bound is set before the queued commands run. From here on, execute passes commands
        // straight to the service.
        bound = true;
        Log.d(tag, "onServiceConnected() set bound: " + bound);
        commandRunner = new CommandRunner(this.service, pendingCommands);
        commandRunner.runAll();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Log.d(tag, "onServiceDisconnected()");
        service.removeListener(this);
        this.service = null;
        bound = false;
        Log.d(tag, "onServiceDisconnected() set mBound: " + bound);
    }

    /**
     * Returns null while the activity is not connected.
     */
    public final PlayerService getService() {
        return service;
    }

    protected void playUrl(JSONObject jsonObject, String[] urls, float volume) {
        Log.d(tag, "playUrl(String[] urls, float volume)");
        execute(new PlayUrlCommand(jsonObject, urls, volume));
        // The station is recorded after the command is issued so that setDefaultImage can find
        // its logo later.
        this.currentStation = jsonObject;
    }

    public void playUrlThroughSpeaker(JSONObject jsonObject, String[] urls, float volume, boolean throughSpeaker) {
        Log.d(tag, "playUrl(String[] urls, float volume, boolean playThroughSpeaker)");
        execute(new PlayUrlCommand(jsonObject, urls, volume, throughSpeaker));
        // The station is recorded right after the play command is issued, whether that command ran
        // or was queued.
        this.currentStation = jsonObject;
        try {
            // If the station JSON has no "id", the play request is counted nowhere; the exception
            // is printed and playback is unaffected.
            countUpStation(jsonObject.getInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        Log.d(tag, "release()");
        execute(new ReleaseCommand());
    }

    public void setVolume(float volume, int streamType) {
        Log.d(tag, "setVolume() volume: " + volume + " bound: " + bound);
        // Unlike the other commands, a volume change is not queued: it is dropped while the
        // activity is unbound.
        if (!bound) return;
        service.setVolume(volume, streamType);
    }

    public void startForegroundNotification(int smallIcon, String contentTitle, String contentText) {
        Log.d(tag, "startForeground() contentTitle: " + contentTitle + " contentText: " + contentText);
        execute(new StartForegroundCommand(this, smallIcon, contentTitle, contentText));
    }

    public void startForegroundAlarmNotification(int smallIcon, String contentTitle, String contentText) {
        Log.d(tag, "startForegroundAlarm() contentTitle: " + contentTitle + " contentText: " + contentText);
        execute(new StartForegroundCommand(this, smallIcon, contentTitle, contentText, true));
    }

    public void stopForegroundNotification(boolean removeNotification) {
        Log.d(tag, "stopForeground()");
        execute(new StopForegroundCommand(removeNotification));
    }

    @Override
    public void onStateChanged(PlayerService.PlayerState state) {
        Log.d(tag, "onPlayerStateChanged() state: " + state);
        // Stays null until the service reports its first state.
        this.currentState = state;
    }

    public PlayerService.PlayerState getCurrentState() {
        Log.d(tag, "getCurrentState()");
        return currentState;
    }

    protected void reportBrokenStream(final int streamId) {
        Log.d(tag, "reportBrokenStream() streamId: " + streamId);
        // reportBrokenPath already holds a query string, so the stream id is appended with "&".
        String url = "https://api.station-service.example/api/" + reportBrokenPath + "&stream_id=" + streamId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag, "reportBrokenStream onSuccess");
                String type;
                try {
                    type = response.getString("type");
                    // The toast appears only when the response's "type" is "success". A response
                    // without "type" is logged through the JSONException.
                    if ("success".equals(type)) {
                        Toast.makeText(PlayerActivity.this, getString(R.string.playerActivity_brokenStream_reported), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(tag, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "reportBrokenStream onFailure");
            }
        });
        // The tag lets onStop cancel every outstanding request from this activity with a single
        // cancelAll.
        jsonObjectRequest.setTag(tag);
        requestQueue.add(jsonObjectRequest);
    }

    protected void countUpStation(int stationId) {
        Log.d(tag, "countUpStation() streamId: " + stationId);
        String url = "https://api.station-service.example/api/" + countUpPath + "?date_since=" + stationId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag, "countUpStation onSuccess");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "countUpStation onFailure");

            }
        });
        jsonObjectRequest.setTag(tag);
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        requestQueue = Volley.newRequestQueue(this);
        // The list must exist before the first execute call and before onServiceConnected hands it
        // to the CommandRunner.
        pendingCommands = new ArrayList<>();

        // On API 27 and lower the service is started and bound at once. On newer versions this
        // happens 200 ms later, so commands issued in that window wait in pendingCommands.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            startAndBindService();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag, "startAndBindService postdelayed");
                    startAndBindService();
                }
            }, 200);
        }
    }


    private void startAndBindService() {
        Intent intent = new Intent(this, getServiceClass());

        // On Android 8 and newer the service is not started here; only the bind below creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(tag, "startforegroundservice");
        } else {
            startService(intent);
        }

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later and
        // asynchronously.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onStop() {
        // Cancelling here stops the request callbacks, including the success toast, from running
        // after the activity has stopped.
        requestQueue.cancelAll(tag);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy()");
        if (bound) {
            if (service != null) {
                // The listener is removed before unbinding, so the service stops calling back into
                // this activity.
                service.removeListener(this);
            }

            // During a configuration change the unbinding is posted, so it comes after the
            // recreated activity's onCreate, and a binding made there keeps playback going.
            if (!isChangingConfigurations()) {
                unbindService(this);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        unbindService(PlayerActivity.this);
                    }
                });
            }
            // bound is cleared even when unbinding is only posted, so any later execute call
            // queues its command.
            bound = false;
            Log.d(tag, "onDestroy() set mBound: " + bound);
        }
        super.onDestroy();
    }

    // Runs the command when the service is bound, otherwise queues it
    private void execute(PlayerCommand playerCommand) {
        Log.d(tag, "execute() command: " + getClass().getName() + " command: " + playerCommand.getClass().getName());
        if (bound) {
            try {
                playerCommand.execute(service);
            } catch (RemoteException e) {
                // A failed command is logged and not retried.
                Log.d(tag, "execute() RemoteException: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.d(tag, "execute() add to execution queue: " + getClass().getName());
            // Queued commands keep the order in which they were issued.
            pendingCommands.add(playerCommand);
        }
    }
}

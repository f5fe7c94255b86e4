/*
 * Runs a fixed list of player commands in order against one service. It holds the runner's lock,
 * so two runAll calls on the same runner never interleave.
 */
package unnamed;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.PlayerService;

import java.util.List;

public class CommandRunner {
    private static String TAG = "PlayerActivity.Worker";
    private PlayerService service;
    private List<PlayerCommand> commands;


    public CommandRunner(PlayerService pService, List<PlayerCommand> pCommands)
    {
        this.service = pService;
        this.commands = pCommands;
    }

    public void runAll()
    {
        synchronized(this) {
            Log.d(TAG, "start()");
            try {
                // A RemoteException from any command ends the loop, so the commands after it are
                // skipped and the error is only logged.
                for (int i = 0; i < commands.size(); i++)
                    commands.get(i).execute(service);
            }
            catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "start() RemoteException: " + e.getMessage());
            }
        }
    }
}

/*
 * One player action run against a listener; execute may throw RemoteException.
 */
package unnamed;

import android.os.RemoteException;

public interface PlayerCommand {
    void execute(PlayerActivityListener s) throws RemoteException;
}

/*
 * Wraps WifiManager and ConnectivityManager to check and change the wifi state. isWifiConnected
 * uses a different query before and after Lollipop. enableWifi and reconnectWifi only send
 * requests to the system and ignore whether those requests succeed.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * A helper class to handle wifi interactions.
 */
public class WifiHelper {

    private static String TAG = "WIFIDetector";

    private Context context;

    public WifiHelper(Context _context) {
        context = _context;
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This reports whether the adapter is switched on, not whether a network is joined.
        return wifi.isWifiEnabled();
    }

    public boolean isWifiConnected() {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Lollipop on, every network is checked, so a connected wifi network counts even when
        // another network, such as mobile data, is also active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = conMan.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    NetworkInfo networkInfo = conMan.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // A wifi entry counts only when it is both available and connected.
                        if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            // Before Lollipop, a single lookup by type is used; it returns null on devices without
            // wifi, which gives false.
            NetworkInfo netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return netInfo != null && netInfo.isConnected();
        }
    }

    /**
     * Enable the wifi adapter. Doesn't actually connect to a wifi network.
     */
    public void enableWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The boolean result of setWifiEnabled is discarded.
        wifi.setWifiEnabled(true);
    }

    /**
     * Re-Enable association with a wifi network after e.g. enabling the adapter.
     */
    public void reconnectWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The result of reconnect is discarded as well.
        wifi.reconnect();
    }
}

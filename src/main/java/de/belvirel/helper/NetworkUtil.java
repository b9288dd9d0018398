/*
 * Maps the active network connection to the class's own type constants. Those types are combined
 * with the shared PingClient's API reachability flag to answer whether Wi-Fi or any network can be
 * used. Each answer is computed fresh from the ConnectivityManager.
 */
package de.belvirel.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.belvirel.api.PingClient;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;
    private static final int TYPE_ETHERNET = 3;

    /**
     * Each of these yields TYPE_NOT_CONNECTED: a null context, a missing manager, no active
     * network, a disconnected network, or a connected type other than mobile, Wi-Fi or Ethernet.
     */
    public static int getConnectivityStatus(Context context) {

        if (context == null) {
            return TYPE_NOT_CONNECTED;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return TYPE_NOT_CONNECTED;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.isConnected()) {
                int type = activeNetwork.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                    return TYPE_ETHERNET;
                }
            } else {
                return TYPE_NOT_CONNECTED;
            }
        }
        return TYPE_NOT_CONNECTED;
    }


    public static boolean isWiFiAvailable(Context context) {
        int connectivityStatus = getConnectivityStatus(context);
        // Ethernet counts as Wi-Fi here, and either one still needs the API to be reachable.
        if (connectivityStatus != TYPE_WIFI && connectivityStatus != TYPE_ETHERNET) {
            return false;
        }
        return isAPIReachable();
    }


    public static boolean isWiFiEnabled(Context context) {
        int connectivityStatus = getConnectivityStatus(context);
        return connectivityStatus == TYPE_WIFI || connectivityStatus == TYPE_ETHERNET;
    }


    /**
     * Unlike the Wi-Fi checks, a connection of any type counts here. The result is true when there
     * is no connection or the API is not reachable.
     */
    public static boolean isNetworkNotAvailable(Context context) {

        if (context == null) {
            return true;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return !isConnected || !isAPIReachable();
    }

    private static boolean isAPIReachable() {
        PingClient c = PingClient.getInstance();
        // The flag is read before updateState is called, so the result is the state known before
        // this call's refresh.
        boolean available = c.mAvailable.get();
        c.updateState();
        return available;
    }
}

/*
 * Static checks of whether the device has a connected network: either any active network, or one
 * of a given type such as mobile or Wi-Fi. Below API 21 the typed check asks for that type
 * directly. From API 21 it scans every network the ConnectivityManager reports and returns true on
 * the first connected match.
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;

public class NetworkUtils {

    public static boolean isConnected(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    private static boolean isConnected(@NonNull Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < 21) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);
            return (networkInfo != null && networkInfo.isConnected());
        }
        else
            return isConnected(connectivityManager, type);
    }

    /**
     * Returns false for an empty network list. A network whose info lookup throws
     * NullPointerException is skipped, and the scan goes on.
     */
    @TargetApi(21)
    private static boolean isConnected(@NonNull ConnectivityManager connectivityManager, int type) {
        Network[] networks = connectivityManager.getAllNetworks();
        NetworkInfo networkInfo;
        for (Network mNetwork : networks) {
            try {
                networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                if (networkInfo != null) {
                    if (networkInfo.getType() == type)
                        if (networkInfo.isConnected())
                            return true;
                }
            } catch (NullPointerException e) {
                // Skip networks whose info cannot be read
            }
        }
        return false;
    }

    public static boolean isMobileConnected(@NonNull Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isWifiConnected(@NonNull Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

}

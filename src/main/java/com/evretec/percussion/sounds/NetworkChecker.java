/*
 * Keeps the application context in a static field set by init() and answers connectivity questions
 * through the ConnectivityManager's active network. isDownloadAllowed builds on
 * isNetworkAvailable, whose null check also guards getConnectivityManager, so any true answer
 * needs init to have run first.
 */
package com.evretec.percussion.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network can be used, for callers that have no Context at hand. The cache
 * service hands it the application context in its onCreate.
 */
public final class NetworkChecker {

    /**
     * The application context (never an activity, so nothing is leaked); null until init.
     */
    private static Context appContext;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected. Before init there is nothing to ask, and the
     * answer is false.
     */
    public static boolean isNetworkAvailable() {
        if (appContext == null) {
            return false;
        }
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the network is available and not metered (e.g. Wi-Fi), the only kind of network
     * the app downloads on by itself.
     */
    public static boolean isDownloadAllowed() {
        // isNetworkAvailable runs first and short-circuits, so getConnectivityManager is never
        // reached with a null context.
        return isNetworkAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}

/*
 * Holds one ConnectivityManager, set by init, and asks it for the active network on every call.
 */
package com.bellaro.parakeet.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connection now. The app hands it the ConnectivityManager when it
 * starts (SoundsApplication), so callers need no Context.
 */
final class NetworkState {

    /**
     * The field is volatile, so a manager set by init is seen by other threads. isAvailable copies
     * it once so the null check and the call use the same value, and before init it returns false.
     */
    private static volatile ConnectivityManager connectivityManager;

    private NetworkState() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return true if the active network is connected
     */
    static boolean isAvailable() {
        ConnectivityManager manager = connectivityManager;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

/*
 * Reports whether the device has a connected active network, using
 * ConnectivityManager.getActiveNetworkInfo.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when there is an active network and it is connected.
     */
    @SuppressWarnings("deprecation")
    static boolean isAvailable(final Context context) {
        final ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline rather than as an error.
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all yields null, which also counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}

package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the Wi-Fi layer indicator from platform events.
 *
 * <p>The OS pushes Wi-Fi availability and loss through a
 * {@link ConnectivityManager.NetworkCallback}; every available event runs one probe pass and
 * every loss marks Wi-Fi RED.
 */
public final class NetworkStateMonitor {

    private static final String TAG = "KdsNetworkStateMonitor";
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private NetworkStateMonitor() {}

    /** Registers the Wi-Fi network callback once per process. */
    public static void start(Context context) {
        // Later calls return at once while the flag is set; it is cleared again on failure so a
        // later call can retry.
        if (!started.compareAndSet(false, true)) {
            return; // single instance for the process
        }
        final Context app = context.getApplicationContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                started.set(false);
                return;
            }
            // Limited to the Wi-Fi transport, so cellular or Ethernet changes never reach these
            // callbacks.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Repeated availability events collapse into one pass while a pass is already
                    // in flight.
                    NetworkMonitor.onPlatformWifiAvailable(app);
                }

                @Override
                public void onLost(Network network) {
                    // Marks Wi-Fi RED at once, without waiting for a probe.
                    NetworkMonitor.onPlatformWifiLost(app);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to register Wi-Fi network callback", e);
            started.set(false);
        }
    }
}

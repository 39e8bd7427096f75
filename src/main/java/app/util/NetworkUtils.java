/*
 * Reports through a NetworkListener whether wifi or cellular is the active connection each time a
 * matching network becomes available. registerNetworkCallback asks ConnectivityManager for
 * internet-capable networks over wifi or cellular. On each onAvailable the two private checks read
 * the active network's type, wifi first. The instance is created lazily and then reused.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;

public class NetworkUtils {
    private static NetworkUtils instance;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static NetworkUtils getInstance() {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    /**
     * WIFI是否连接
     */
    private boolean isWifiConnected(ConnectivityManager connectivityManager) {
        boolean connected = false;
        // Reads the system's active network, not a given one; null means no active connection and
        // yields false.
        @SuppressLint("MissingPermission") NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if ((mNetworkInfo != null)
                && (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            connected = true;
        }
        if (mNetworkInfo != null) {
            Log.i("NetworkUtils", "connect type" + mNetworkInfo.getType());
        }
        return connected;
    }

    /**
     * 蜂窝网络是否连接
     */
    private boolean isCellularConnected(ConnectivityManager connectivityManager) {
        boolean connected = false;
        // Same lookup as the wifi check, matching TYPE_MOBILE instead.
        @SuppressLint("MissingPermission") NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if ((mNetworkInfo != null)
                && (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            connected = true;
        }
        if (mNetworkInfo != null) {
            Log.i("NetworkUtils", "connect type" + mNetworkInfo.getType());
        }
        return connected;
    }

    /**
     * 用于监听网络状态变化
     */
    public void registerNetworkCallback(final Context context, final NetworkListener listener) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Listing both transports lets a network of either type satisfy the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        // requestNetwork keeps this callback for as long as the request stands, so onAvailable can
        // fire more than once.
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // The checks read the active network rather than the network argument, so the
                // listener hears whichever type is active at that moment; if neither matches, only
                // a log line is written.
                if (isWifiConnected(connectivityManager)) {
                    Log.d("NetworkUtils", "Wifi connected!");
                    // A null listener is allowed; the event is then only logged.
                    if (listener != null) {
                        listener.onWifiConnected();
                    }
                } else if (isCellularConnected(connectivityManager)) {
                    Log.d("NetworkUtils", "Cellular connected!");
                    if (listener != null) {
                        listener.onCellularConnected();
                    }
                } else {
                    Log.d("NetworkUtils", "Not connected!");
                }
            }
        });
    }

    public interface NetworkListener {
        void onWifiConnected();

        void onCellularConnected();
    }
}

/*
 * Reports whether the device currently has a connected network, using the Android
 * ConnectivityManager. hasConnectedNetwork picks the query by API level: from API 21 it walks
 * getAllNetworks and asks for each network's info, below that it reads getAllNetworkInfo, and in
 * both cases it returns true at the first CONNECTED entry. The constructor looks up the service
 * and calls uPNSNetworkProble, which reads the active network info once per type in a fixed list
 * of mobile, Wi-Fi, WiMAX and Bluetooth.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import app.push.sdk.core.common.DebugLog;

/**
 * Holds no state; every method takes the Context it needs.
 */
public class NetworkChecker {

    public NetworkChecker(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        uPNSNetworkProble(context);
    }

    private void uPNSNetworkProble(Context context) {

        int[] TEST_TYPES = new int[]{
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_WIMAX,
                ConnectivityManager.TYPE_BLUETOOTH
        };
        try {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int i = 0; i < TEST_TYPES.length; i++) {
                int type = TEST_TYPES[i];
                NetworkInfo netInfo = cManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.getType() == type) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (netInfo.isConnected()) {
                        } else {
                        }
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (netInfo.isConnected()) {
                        } else {
                        }
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                        if (netInfo.isConnected()) {
                        } else {
                        }
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                        if (netInfo.isConnected()) {
                        } else {
                        }
                    }
                } else {
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns true as soon as any known network is CONNECTED and false otherwise, including when
     * the list is empty.
     */
    public boolean hasConnectedNetwork(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo는 Deprecated된지 오래되었으므로 API 21이상 부터는 getAllNetworks() 사용

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final Network[] allNetworks = cManager.getAllNetworks();
            for (Network network : allNetworks) {
                final NetworkInfo networkInfo = cManager.getNetworkInfo(network);
                // getNetworkInfo can return null for a network that went away after getAllNetworks
                // was read, so both the info and its state are checked.
                if (networkInfo != null && networkInfo.getState() != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            // The null check on the service applies only on this pre-21 path; the API 21+ path
            // calls getAllNetworks directly.
            if (cManager != null) {
                //noinspection deprecation
                NetworkInfo[] networks = cManager.getAllNetworkInfo();
                if (networks != null) {
                    for (NetworkInfo netInfo : networks) {
                        // Only the first connected entry is logged before returning.
                        if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                            DebugLog.log("NETWORKNAME: " + netInfo.getTypeName());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}

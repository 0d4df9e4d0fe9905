/*
 * Reports the active network's transport name from ConnectivityManager. A missing service, no
 * active network and a network not yet connected all count as "NONE".
 */
package sr.pago.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {

    private NetUtils() {
    }

    /** WIFI, MOBILE or another transport's name; NONE without a connection. */
    @SuppressWarnings("deprecation")
    public static String getNetConnType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "NONE";
        return info.getTypeName();
    }
}

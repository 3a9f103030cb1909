/*
 * Finds the network that owns a given IP address and returns its handle. It returns -1 when the
 * context is null, the address is empty, or no network's link properties list that address.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.text.TextUtils;

public class NetworkUtil {
    
    public static long getNetworkHandleByAddress(Context context, String address) {
        if (context == null || TextUtils.isEmpty(address)) {
            return -1;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            LinkProperties linkProperties = manager.getLinkProperties(network);
            if (linkProperties == null) {
                continue;
            }
            String linkAddresses = TextUtils.join(",", linkProperties.getLinkAddresses());
            if (("," + linkAddresses).contains("," + address + "/")) {
                LogUtil.logDebugWithTag("NetWorkUtil", "found target: " + address + " getNetworkHandleByAddress = " + linkAddresses + ", " + network.getNetworkHandle());
                return network.getNetworkHandle();
            }
        }
        return -1;
    }
}

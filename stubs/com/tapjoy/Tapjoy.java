// Stand-in for the Tapjoy SDK: no Tapjoy service here; connect succeeds and placements come from TJPlacement.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static boolean connected;

    /**
     * Ignores the key and flags and succeeds at once, unlike Tapjoy, which connects over the
     * network.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                                  TJConnectListener listener) {
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void setActivity(Activity activity) {
    }

    public static void setUserID(String userId) {
        Log.d("Tapjoy", "user " + userId);
    }

    public static void setGcmSender(String senderId) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}

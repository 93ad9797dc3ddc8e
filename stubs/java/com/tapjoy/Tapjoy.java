// Stand-in for the Tapjoy ad SDK (an ad service, so plain): connects at once, hands out placements whose
// content is always ready, and logs what it is told.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {

    static final String TAG = "Tapjoy";

    public static void setGcmSender(String senderId) {
        Log.d(TAG, "GCM sender " + senderId);
    }

    /**
     * Succeeds at once and ignores the key; Tapjoy connects over the network first.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        Log.i(TAG, "connected");
        listener.onConnectSuccess();
        return true;
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
        Log.i(TAG, "purchase tracked " + skuDetails);
    }
}

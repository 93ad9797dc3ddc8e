// Stand-in for the Play Store's in-app billing service (a billing service, so plain). It answers
// unpaid: it owns nothing and its purchase screen answers cancelled. Only a test's own call to
// payNextPurchase() makes the next screen answer bought; the item is then owned until consumed.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PlayStore extends IInAppBillingService.Stub {

    public static final ComponentName SCREEN =
            new ComponentName("com.android.vending", "com.android.vending.billing.PurchaseActivity");
    private static final String TAG = "PlayStore";
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {json, signature}
    private PrivateKey key;
    private boolean payNext;
    private String[] screen; // {sku, payload} of the open purchase screen
    private int orders;

    public void payNextPurchase() {
        payNext = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle answer = new Bundle();
        ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        if (ids == null || ids.contains(null)) {
            answer.putInt("RESPONSE_CODE", 5);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String id : ids) {
            // Each entry carries only productId and type, unlike the Play Store, whose details
            // also give the price, title and description.
            details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\"}");
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Log.i(TAG, "purchase screen " + sku + ", payload " + payload);
        // No ownership check is made here: this stub always answers 0, where the Play Store
        // answers 7 when the item is already owned.
        screen = new String[] {sku, payload};
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent().setComponent(SCREEN), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // The type argument is ignored, and the answer has no INAPP_PURCHASE_ITEM_LIST of product
        // ids, which the Play Store's answer also carries.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
        int response = owned.remove(token) != null ? 0 : 8;
        Log.i(TAG, "consume " + token + ": " + response);
        return response;
    }

    /** Answers the purchase screen that the app opened, if one is open. */
    public synchronized boolean answer(Activity activity) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (screen == null || request == null) return false;
        Intent data = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (payNext) {
            Map<String, Object> purchase = new LinkedHashMap<>();
            purchase.put("orderId", "GPA.0000-" + ++orders);
            purchase.put("packageName", activity.getPackageName());
            purchase.put("productId", screen[0]);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", screen[1]);
            purchase.put("purchaseToken", "token-" + orders);
            String json = new Gson().toJson(purchase);
            String signature = sign(json);
            owned.put("token-" + orders, new String[] {json, signature});
            data.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
            result = Activity.RESULT_OK;
        }
        data.putExtra("RESPONSE_CODE", payNext ? 0 : 1);
        Log.i(TAG, "purchase screen answers " + (payNext ? "bought" : "cancelled"));
        payNext = false;
        screen = null;
        shadowOf(activity).callOnActivityResult(request.requestCode, result, data);
        return true;
    }

    // the store's own signing key: the app checks purchases against its own public key
    private String sign(String json) throws Exception {
        if (key == null) {
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}

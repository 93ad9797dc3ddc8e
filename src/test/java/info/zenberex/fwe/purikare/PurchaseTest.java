/*
 * Drives the payment flow through app-api payment URLs against the device's store stub and the
 * stub game server. It checks what is logged, what is left under PAYMENT_BACKUP, and whether the
 * shop callback was posted.
 */
package info.zenberex.fwe.purikare;

import static info.zenberex.fwe.purikare.Device.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PurchaseTest extends WithDevice {

    private static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", 0);
    }

    /**
     * True once the app has posted to the shop callback, the step that has the server check a
     * receipt.
     */
    private boolean serverChecked() {
        return device.server.requests.stream().anyMatch(request -> request.line.equals("POST /game/shop/callback"));
    }

    @Test
    public void unpaidPurchaseFailsWithNothingBackedUp() throws Exception {
        device.start();
        String socialId = pref().getString("X-Open-Social-Id", null);
        device.open("app-api://payment,gem100,PAY001");
        // The payload is the payment id followed by the last five digits of the social id; for
        // example, id 1234567 with PAY001 gives PAY00134567.
        assertTrue(logged("purchase screen gem100, payload PAY001" + socialId.substring(socialId.length() - 5)));
        assertTrue(logged("購入失敗"));
        assertNull(pref().getString("PAYMENT_BACKUP", null));
        assertFalse(serverChecked());
    }

    @Test
    public void boughtPurchaseFailsTheSignatureCheck() throws Exception {
        device.start();
        // The store answers the next purchase as bought, but the signature does not match the
        // app's key, so the purchase still fails and nothing is backed up.
        device.store.payNextPurchase();
        device.open("app-api://payment,gem100,PAY001");
        assertTrue(logged("purchase screen answers bought"));
        assertTrue(logged("購入失敗"));
        assertNull(pref().getString("PAYMENT_BACKUP", null));
        assertFalse(serverChecked());
        // the owned item, read again from the inventory, fails the check too
        device.open("app-api://payment,gem100,PAY001");
        assertFalse(logged("商品を購入済みです。"));
    }

    @Test
    public void secondPurchaseWhileOneIsOpenIsRefused() {
        MainActivity activity = device.start();
        // Settling after each load leaves the first purchase screen open when the second request
        // arrives.
        activity.mXWalkView.load("app-api://payment,gem100,PAY001", null);
        device.settle();
        activity.mXWalkView.load("app-api://payment,gem100,PAY002", null);
        device.settle();
        assertTrue(logged("例外：購入処理中です。"));
    }

    // a purchase bought on the Play Store stand-in, backed up as the app backs it up
    private String backUp(String paymentId) throws Exception {
        device.store.payNextPurchase();
        device.start();
        device.open("app-api://payment,gem100,PAY001");
        List<String> owned = device.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        String json = owned.get(0);
        Map<String, String> backup = new HashMap<>();
        // The receipt is the purchase JSON in URL-safe Base64 without line breaks; it is stored
        // with the token and payment id as one JSON string.
        backup.put("receipt", Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        backup.put("token", (String) new Gson().fromJson(json, Map.class).get("purchaseToken"));
        backup.put("paymentId", paymentId);
        pref().edit().putString("PAYMENT_BACKUP", new Gson().toJson(backup)).commit();
        // Requests are cleared before the restart, so assertions see only what the app does with
        // the backup.
        device.server.requests.clear();
        device.start();
        return backup.get("token");
    }

    @Test
    public void backupLeftAtStartIsCheckedConsumedAndFinished() throws Exception {
        String token = backUp("PAY001");
        assertTrue(serverChecked());
        assertTrue(logged("consume " + token + ": 0"));
        assertTrue(device.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertNull(pref().getString("PAYMENT_BACKUP", null));
        assertTrue(logged("page " + device.server.host() + "game/shop/buyfinish"));
        // An accepted backup is consumed at the store and removed, and the buy-finish page is
        // shown instead of the top page.
        assertFalse(device.server.requests.stream().anyMatch(request -> request.line.equals("GET /game/top/index")));
    }

    @Test
    public void backupRefusedByTheServerIsKeptAndTheTopPageShown() throws Exception {
        backUp("PAY999");
        // The server answers 400 for payment id PAY999, the backup stays in preferences, and the
        // top page is the last request.
        assertTrue(logged("レシート認証エラー: 400"));
        assertTrue(pref().getString("PAYMENT_BACKUP", null) != null);
        assertEquals("GET /game/top/index", device.server.requests.get(device.server.requests.size() - 1).line);
    }
}

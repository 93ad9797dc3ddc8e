/*
 * Wraps the Play billing service at API version 3. startSetup binds the service and reports
 * whether in-app items are supported, and queryInventoryAsync reads owned items on a worker
 * thread. launchPurchaseFlow with handleActivityResult runs one purchase at a time. service,
 * requestCode and purchaseListener are shared across these calls, so setup must have connected
 * before the query or purchase methods run. dispose unbinds the service and clears that state.
 * Listeners receive only purchases whose signature verified accepts against the public key.
 */
package info.zenberex.fwe.purikare.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import info.zenberex.fwe.purikare.AppConst;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play In-app Billing (API 3) の窓口。渡す購入情報はすべて公開鍵で署名を確認する
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so inventory results are delivered on the main thread even though
     * the query runs elsewhere.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    private int requestCode;
    /**
     * Non-null exactly while a purchase screen is open; it blocks a second launch and tells
     * handleActivityResult that a result is expected.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the helper holds no activity, and bind and unbind
        // use the same context.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        // Setup succeeds only when the service answers 0 for inapp items at API
                        // version 3; any other answer is passed to the listener unchanged.
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If binding cannot start, the listener is told at once on the calling thread. serviceConn
        // is cleared so that dispose does not unbind a connection that never bound.
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    // 購入済みアイテムを別スレッドで取得し、メインスレッドで返す
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A null continuation token asks the service for the first page of owned
                    // items.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        for (int i = 0; i < data.size(); i++) {
                            // The data and signature lists are paired by index. An item whose
                            // signature fails is left out of the inventory, and the result still
                            // reports success.
                            Purchase purchase = verified(data.get(i), signatures.get(i));
                            if (purchase != null) inventory.addPurchase(purchase);
                        }
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
                }
                final IabResult finalResult = result;
                // The listener runs on the main thread with whatever items were added before any
                // failure.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    // 購入画面を開く。結果は handleActivityResult から listener へ
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        // Only one purchase may be open at a time: a second launch before handleActivityResult
        // throws IllegalStateException instead of reporting through the listener.
        if (purchaseListener != null) {
            throw new IllegalStateException("Purchase in progress: " + sku);
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt("RESPONSE_CODE");
            // A non-OK answer from getBuyIntent goes straight to the listener, and no purchase is
            // marked open.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // These are set before the screen starts so that handleActivityResult can match the
            // answer; a send failure clears the listener again.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false, leaving the result to the caller, when the code is not the one from
        // launchPurchaseFlow or no purchase is open.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so it can start another purchase from
        // inside its callback without hitting the in-progress check.
        purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as OK (0), while a missing Intent counts as a bad
        // response. For example, RESULT_OK with no code extra and correctly signed data ends in
        // success.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase = null;
            try {
                // If the purchase JSON is absent or cannot be parsed, purchase stays null and the
                // outcome is a verification failure.
                purchase = json == null ? null : verified(json, signature);
            } catch (JSONException e) {
                AppConst.showError("Failed to parse purchase data: " + e);
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase not verified."), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // A failure whose code is still OK is reported as an unknown purchase response, so
            // this branch never reports success.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Purchase failed."), null);
        }
        return true;
    }

    public void dispose() {
        if (serviceConn != null) {
            // Unbinds only when setup created a connection; the fields are cleared afterwards, so
            // a late purchase result is ignored by handleActivityResult.
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    // 署名が公開鍵で確認できた購入だけを返す
    private Purchase verified(String json, String signature) throws JSONException {
        // The Purchase is built first, so a JSONException reaches the caller and the sku is
        // available for the failure log.
        Purchase purchase = new Purchase(json, signature);
        if (verifySignature(json, signature)) return purchase;
        AppConst.showError("署名の確認に失敗: " + purchase.getSku());
        return null;
    }

    private boolean verifySignature(String data, String signature) {
        try {
            // The key is decoded and rebuilt on every check. Any exception, such as a malformed
            // key, bad Base64 or a null signature, yields false rather than an error.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}

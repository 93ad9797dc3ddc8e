/*
 * Holds verified purchases by sku. A later purchase with the same sku replaces the earlier one,
 * and unknown skus give null.
 */
package info.zenberex.fwe.purikare.util;

import java.util.HashMap;
import java.util.Map;

// 購入済みアイテム（署名確認済みのもの）
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

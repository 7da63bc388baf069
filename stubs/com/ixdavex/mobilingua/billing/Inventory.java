/*
 * Stand-in for the Play billing client's Inventory: the purchases the account owns and the
 * details of the products asked about.
 */
package com.ixdavex.mobilingua.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * The details of a product, or null when the store does not sell it.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}

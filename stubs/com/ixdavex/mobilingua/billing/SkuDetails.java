/*
 * Stand-in for the Play billing client's SkuDetails: a product of the store with its price.
 */
package com.ixdavex.mobilingua.billing;

public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    String getSku() {
        return sku;
    }

    /**
     * The price formatted with its currency.
     */
    public String getPrice() {
        return price;
    }
}

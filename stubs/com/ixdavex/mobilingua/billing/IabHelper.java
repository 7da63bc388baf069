/*
 * Stand-in for the Play billing client (the in-app billing helper IabHelper): a store with no
 * Play behind it that answers unpaid. Setup succeeds, the inventory holds the purchases made and
 * not yet consumed (none, as long as nothing was paid), the products carry a price, and the
 * purchase flow reports that nothing was paid.
 *
 * Nothing here sets the paid flag: only a test may, from its own code, to make the purchase flow
 * succeed with a purchase that the inventory holds until it is consumed.
 *
 * Every listener is called on the main thread, after the call that started the operation has
 * returned; none is called once the helper is disposed.
 */
package com.ixdavex.mobilingua.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "IabHelper";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The products the store sells: SKU and price in millionths of PRICE_CURRENCY. */
    private static final Map<String, Long> PRICES_MICROS = new HashMap<>();
    private static final String PRICE_CURRENCY = "USD";

    static {
        PRICES_MICROS.put("full_version", 4990000L);
    }

    /** Purchases the store has recorded for the account and that are not consumed yet, by SKU. */
    private static final Map<String, Purchase> OWNED = new HashMap<>();

    /** Whether the purchase flow is paid: always false, unless a test sets it. */
    private static boolean paid;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;

    /**
     * The key would check the signatures of purchase data; the stand-in store signs nothing, so
     * it is not used.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    private static synchronized boolean isPaid() {
        return paid;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                logDebug("Setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (IabHelper.class) {
                    for (Purchase purchase : OWNED.values()) {
                        inventory.addPurchase(purchase);
                    }
                }
                if (querySkuDetails && moreSkus != null) {
                    for (String sku : moreSkus) {
                        Long micros = PRICES_MICROS.get(sku);
                        if (micros != null) {
                            inventory.addSkuDetails(new SkuDetails(sku, formatPrice(micros)));
                        }
                    }
                }
                logDebug("Inventory refresh successful.");
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * The stand-in shows no purchase screen, so the outcome arrives through the listener, not
     * through an activity result.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        checkSetupDone("launchPurchaseFlow");
        post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Purchase purchase = null;
                synchronized (IabHelper.class) {
                    if (!PRICES_MICROS.containsKey(sku)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item is not available for purchase.");
                    } else if (OWNED.containsKey(sku)) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
                    } else if (!isPaid()) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Nothing was paid.");
                    } else {
                        try {
                            purchase = recordPurchase(sku, extraData);
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        } catch (JSONException e) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to record the purchase.");
                        }
                    }
                }
                logDebug("Purchase of " + sku + ": " + result);
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * Returns true when the result belongs to the purchase flow; the stand-in starts no activity,
     * so no result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                synchronized (IabHelper.class) {
                    Purchase owned = OWNED.get(purchase.getSku());
                    if (owned != null && owned.getToken().equals(purchase.getToken())) {
                        OWNED.remove(purchase.getSku());
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
                    }
                }
                logDebug("Consume of " + purchase.getSku() + ": " + result);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    /**
     * Records a paid purchase of the SKU, as the store would, with its purchase data and a
     * signature. The stand-in store holds no signing key: the signature is a SHA-256 digest of the
     * purchase data.
     */
    private Purchase recordPurchase(String sku, String developerPayload) throws JSONException {
        SecureRandom random = new SecureRandom();
        JSONObject data = new JSONObject();
        data.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
        data.put("packageName", context.getPackageName());
        data.put("productId", sku);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("developerPayload", developerPayload != null ? developerPayload : "");
        data.put("purchaseToken", UUID.randomUUID().toString());
        String json = data.toString();

        Purchase purchase = new Purchase(json, digest(json));
        OWNED.put(sku, purchase);
        return purchase;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formatPrice(long micros) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(PRICE_CURRENCY));
        return format.format(micros / 1000000.0);
    }

    private void post(final Runnable operation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    operation.run();
                }
            }
        });
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}

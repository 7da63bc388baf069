/*
 * Sells and restores the "full_version" in-app product through IabHelper. onCreate hides the buy
 * layout and starts billing setup, which leads to queryInventory. Its listener either restores an
 * owned purchase or shows the price so the user can buy. On both the buy and restore paths, the
 * purchase is saved to the local database before it is consumed. A successful consume sets the
 * full-version preference and starts a BuyPurchasesSyncTask, which closes the activity when it
 * finishes or is cancelled. A running sync task is carried across configuration changes as the
 * non-configuration instance and is pointed at the new activity with setContext.
 */
package com.ixdavex.mobilingua.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavex.mobilingua.PurchasesSyncTask;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.billing.IabHelper;
import com.ixdavex.mobilingua.billing.IabResult;
import com.ixdavex.mobilingua.billing.Inventory;
import com.ixdavex.mobilingua.billing.Purchase;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BuyActivity extends AppCompatActivity {
    /**
     * Null until startBilling runs and set back to null in onDestroy. The setup and query
     * listeners check it so they ignore callbacks that arrive after teardown.
     */
    private IabHelper iabHelper;
    private TextView buyTextView;
    /**
     * Non-null only while a sync is running. It is retained across rotation so the task outlives
     * the activity instance that started it.
     */
    private BuyPurchasesSyncTask purchasesSyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        buyTextView = (TextView) findViewById(R.id.buyTextView);
        // The buy controls stay hidden until the price is known, so the user cannot start a
        // purchase before billing is set up.
        findViewById(R.id.buyLayout).setVisibility(View.INVISIBLE);
        startBilling();

        // If there is a sync task running, attach this new instance of the activity to it
        purchasesSyncTask = (BuyPurchasesSyncTask) getLastCustomNonConfigurationInstance();
        if (purchasesSyncTask != null) {
            purchasesSyncTask.setContext(this);
        }
     }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The running task, or null, is handed to the next instance after a configuration change.
        return purchasesSyncTask;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose releases the billing connection. Nulling the field makes late listener callbacks
        // return early.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // purchasesSyncTask was already taken from the retained instance in onCreate, so this
        // points the same task at this activity again.
        super.onRestoreInstanceState(savedInstanceState);

        // reattach a running sync task to this activity instance
        if (purchasesSyncTask != null)
            purchasesSyncTask.setContext(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        // Up behaves exactly like the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on to the default handling
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Click handler from the layout. The purchase flow starts only after the click animation ends.
     * Request code 0 and an empty developer payload are passed to launchPurchaseFlow.
     */
    public void buy_onClick(View view) {
        AnimationUtils.ViewAnimation animation = new AnimationUtils.ViewAnimation(view);
        animation.click(new AnimationUtils.ClickListener() {

            @Override
            public void onClick() {
                // The buy controls are hidden while the flow is open so a second tap cannot start
                // another purchase.
                findViewById(R.id.buyLayout).setVisibility(View.INVISIBLE);
                iabHelper.launchPurchaseFlow(BuyActivity.this, "full_version", 0, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        // On failure the user sees the reason and the buy controls come back so
                        // they can retry.
                        if (result.isFailure()) {
                            complain(getString(R.string.billing_buy_problem, result.getMessage()));
                            findViewById(R.id.buyLayout).setVisibility(View.VISIBLE);
                        }
                        else {
                            // Only the "full_version" SKU is recorded and consumed. Any other SKU
                            // just brings the buy controls back.
                            if (info.getSku().equals("full_version")) {
                                // The purchase is stored locally before consuming. The returned
                                // record is kept so it can be removed if consumption fails.
                                final com.ixdavex.mobilingua.db.data.Purchase pu = savePurchase(info);
                                iabHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase p, IabResult result) {
                                        if (result.isSuccess()) {
                                            PreferenceHelper.setFullVersion(true);
                                            setResult(RESULT_OK);
                                            complain(getString(R.string.billing_buy_success));

                                            // The sync task closes this activity when it finishes
                                            // or is cancelled.
                                            purchasesSyncTask = new BuyPurchasesSyncTask(BuyActivity.this);
                                            purchasesSyncTask.execute();
                                        } else {
                                            // we fail to consume the purchase - it's better to take it back
                                            DataHelper.getPurchaseHelper().remove(pu);
                                        }

                                    }
                                });
                            }
                            // This runs as soon as consumeAsync has been started, not after it
                            // completes, so the controls reappear while consumption is still
                            // pending.
                            findViewById(R.id.buyLayout).setVisibility(View.VISIBLE);
                        }
                    }
                }, "");
            }
        });

    }


    /**
     * An inner class, so its callbacks can clear the outer purchasesSyncTask field and close this
     * activity whether the sync completes or is cancelled.
     */
    private class BuyPurchasesSyncTask extends PurchasesSyncTask {

        public BuyPurchasesSyncTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            purchasesSyncTask = null;
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            purchasesSyncTask = null;
            finish();
        }
    }


    /**
     * Builds the local record from the raw purchase JSON and signature, with a fresh random UUID
     * and 0 as the first argument. It saves the record and returns it so callers can remove it
     * later.
     */
    private com.ixdavex.mobilingua.db.data.Purchase savePurchase(Purchase purchase) {
        com.ixdavex.mobilingua.db.data.Purchase pu = new com.ixdavex.mobilingua.db.data.Purchase(0, UUID.randomUUID(),
                purchase.getOriginalJson(), purchase.getSignature());

        DataHelper.getPurchaseHelper().save(pu);
        return pu;
    }


    void complain(String message){
        Toast.makeText(BuyActivity.this, message, Toast.LENGTH_LONG).show();
    }


    // called when querying the owned items and the product details has finished
    IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain(getString(R.string.billing_query_problem, result.getMessage()));
                return;
            }

            if (inventory.hasPurchase("full_version")) {
                // bought the full unlock
                Purchase p = inventory.getPurchase("full_version");
                // Same save-then-consume order as a fresh purchase. The record is removed again if
                // consumption fails.
                final com.ixdavex.mobilingua.db.data.Purchase notSavedPurchaseDb = savePurchase(p);
                iabHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase p, IabResult result) {
                        if (result.isSuccess()) {
                            PreferenceHelper.setFullVersion(true);
                            setResult(RESULT_OK);

                        } else {
                            // we fail to consume the purchase - remove the locally saved copy
                            DataHelper.getPurchaseHelper().remove(notSavedPurchaseDb);
                            complain(getString(R.string.billing_restore_problem, result.getMessage()));
                        }

                        // The dialog appears after both success and failure. It cannot be
                        // cancelled, so OK is the only way out. OK starts the sync after a
                        // successful consume and just closes the screen otherwise.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BuyActivity.this)
                                .setTitle(R.string.app_name)
                                .setIcon(R.drawable.ic_warning_128)
                                .setCancelable(false)
                                .setMessage(R.string.purchase_restore)
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (result.isSuccess()) {
                                            purchasesSyncTask = new BuyPurchasesSyncTask(BuyActivity.this);
                                            purchasesSyncTask.execute();
                                        } else
                                            finish();
                                    }
                                });

                        builder.show();

                    }
                });
            } else {
                // update the UI
                String price = inventory.getSkuDetails("full_version").getPrice();
                buyTextView.setText(getString(R.string.activity_buy_button_for, price));
                findViewById(R.id.buyLayout).setVisibility(View.VISIBLE);

            }
        }
    };


    /**
     * The first call creates the helper and runs asynchronous setup. The inventory is queried only
     * if setup succeeded and the helper was not disposed in the meantime. If a helper already
     * exists, the query runs straight away.
     */
    private void startBilling() {

        if (iabHelper == null) {

            iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

            iabHelper.enableDebugLogging(true);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        complain(getString(R.string.billing_buy_problem, result.getMessage()));
                    } else if (iabHelper != null) {
                        queryInventory();
                    }
                }
            });
        } else {
            queryInventory();
        }

    }


    private void queryInventory() {
        List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add("full_version");
        // true asks for SKU details as well as owned purchases, which the listener needs for the
        // price.
        iabHelper.queryInventoryAsync(true, additionalSkuList, queryFinishedListener);
    }

}

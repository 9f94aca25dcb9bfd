/*
 * Unlike the sample IabHelper, calls are not checked for earlier setup or disposal, so nothing
 * here throws IllegalStateException.
 */
package alt.android.billing.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper IabHelper. There is no store to pay at, so it answers
 * unpaid: setup succeeds, the inventory holds no purchase and every purchase flow ends in a
 * failure result. Only a test's own call of {@link #recordPurchaseForTest(String)} puts a
 * purchase into later inventories. Setup and inventory answers are posted on the main looper, as
 * the store service's answers would come.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /** SKUs recorded by a test; nothing else writes here. */
    private static final Set<String> sRecordedSkus = new LinkedHashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Both arguments are ignored; the sample helper keeps the context to bind the billing service
     * and the key to check purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: records a purchase of the SKU, so that inventories queried afterwards hold
     * it. A null SKU forgets every recorded purchase.
     */
    public static void recordPurchaseForTest(String sku) {
        synchronized (sRecordedSkus) {
            if (sku == null) {
                sRecordedSkus.clear();
            } else {
                sRecordedSkus.add(sku);
            }
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (sRecordedSkus) {
            for (String sku : sRecordedSkus) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Nothing can be paid here: the listener is told at once that the purchase failed.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No billing service: " + sku + " not bought."), null);
        }
    }

    /**
     * No purchase screen is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Answers still pending are dropped.
     */
    public void dispose() {
        // There is no service to unbind, unlike the sample helper.
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}

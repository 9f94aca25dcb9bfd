/*
 * Wraps IabHelper around one in-app product, SKU_AD_FREE, and shows or hides ads in MainActivity
 * based on the result. setup starts the async setup. Its listener either resumes a purchase that
 * buy asked for early, through mBuyAdFree, or queries the inventory. The inventory and purchase
 * listeners set hasAdFree and then call setupAds.
 */
package de.pelnotro.onlineradio.utils;

import alt.android.billing.vending.util.IabHelper;
import alt.android.billing.vending.util.IabResult;
import alt.android.billing.vending.util.Inventory;
import alt.android.billing.vending.util.Purchase;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.misc.AdMobListener;
import de.pelnotro.onlineradio.misc.AdMobListenerTablet;

public class BillingHelper extends IabHelper {

    /**
     * Set only by a successful setup callback; until then buy starts setup instead of a purchase.
     */
    private boolean mSetupDone = false;
    /**
     * Marks a purchase requested before setup finished; the setup listener clears it and calls buy
     * again.
     */
    private boolean mBuyAdFree = false;

    /**
     * Starts false, so hasAds is true until an inventory query or a purchase shows ownership.
     */
    private boolean hasAdFree = false;

    public static final String SKU_AD_FREE = "ad_free";

    private Activity mActivity;

    private BillingHelper(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
    }

    public BillingHelper(Activity activity) {
        // The key passed to IabHelper comes from LicenseProvider. The activity is kept for the
        // purchase flow and for finding ad views.
        this(activity, LicenseProvider.getLicense());
        this.mActivity = activity;
    }

    public void setup() {
        startSetup(new OnIabSetupFinishedListener());
    }

    public void buy() {
        if (!mSetupDone) {
            mBuyAdFree = true;
            setup();
        } else {
            // Reached only after setup succeeded; the outcome arrives in
            // OnIabPurchaseFinishedListener.
            launchPurchaseFlow(mActivity, SKU_AD_FREE, 1337, new OnIabPurchaseFinishedListener());
        }
    }

    public boolean hasAds() {
        return !hasAdFree;
    }

    private void setupAds() {
        if (mActivity instanceof MainActivity) {
            if (hasAds()) {
                ViewPager viewPager = (ViewPager) mActivity.findViewById(R.id.pager);
                // The presence of R.id.pager picks between the single adView and the left/right
                // pair; the hiding branch below uses the same test.
                if (viewPager == null) {
                    // Layout without a pager: one ad view on each side
                    AdView adViewLeft = (AdView) mActivity.findViewById(R.id.adViewLeft);
                    AdView adViewRight = (AdView) mActivity.findViewById(R.id.adViewRight);

                    adViewLeft.setAdListener(null);
                    adViewRight.setAdListener(null);

                    adViewLeft.setAdListener(new AdMobListenerTablet(mActivity, true));
                    adViewRight.setAdListener(new AdMobListenerTablet(mActivity, false));

                    adViewLeft.loadAd(new AdRequest());
                    adViewRight.loadAd(new AdRequest());
                } else {
                    AdView adView = (AdView) mActivity.findViewById(R.id.adView);

                    adView.setAdListener(null);
                    adView.setAdListener(new AdMobListener(mActivity));

                    adView.loadAd(new AdRequest());
                }
            } else if (mActivity.findViewById(R.id.pager) == null) {
                // Layout without a pager has no adView, only one on each side
                ((AdView) mActivity.findViewById(R.id.adViewLeft)).setVisibility(View.GONE);
                ((AdView) mActivity.findViewById(R.id.adViewRight)).setVisibility(View.GONE);
            } else {
                ((AdView) mActivity.findViewById(R.id.adView)).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dispose() {
        try {
            // An IllegalArgumentException from the parent's dispose is swallowed, so callers never
            // see it.
            super.dispose();
        } catch (IllegalArgumentException e) {
            // empty
        }
    }

    private class OnQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // On failure, hasAdFree and the ad views keep their current state.
            if (result.isFailure()) {
                return;
            }
            Purchase adFreePurchase = inv.getPurchase(SKU_AD_FREE);
            // Ownership is judged only by whether the inventory holds a purchase for this SKU.
            hasAdFree = adFreePurchase != null;

            setupAds();
        }
    }

    private class OnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

        @Override
        public void onIabSetupFinished(IabResult result) {
            // A failed setup does nothing: mSetupDone stays false, so the next buy tries setup
            // again.
            if (result.isSuccess()) {
                mSetupDone = true;
                if (mBuyAdFree) {
                    // Cleared before buy runs, so buy, now seeing mSetupDone, launches the flow,
                    // and a later setup run won't repeat it.
                    mBuyAdFree = false;
                    buy();
                } else {
                    try {
                        // An IllegalStateException here restarts setup, which on success queries
                        // the inventory again.
                        queryInventoryAsync(new OnQueryInventoryFinishedListener());
                    } catch (IllegalStateException e) {
                        // retry again
                        setup();
                    }
                }
            }
        }
    }

    private class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                return;
            }
            // A successful purchase of any other SKU sets hasAdFree to false, so ads stay shown.
            hasAdFree = purchase.getSku().equals(SKU_AD_FREE);
            setupAds();
        }
    }
}

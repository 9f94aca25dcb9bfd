/*
 * Checks how MainActivity shows ads and the remove-ads purchase on phone and tablet layouts. Each
 * test builds a fresh activity, then idles the main looper until the ad fallback or the purchase
 * check has changed the layout. The purchase state is static in IabHelper, so a test sets it
 * before building the activity and forgetPurchase clears it afterwards. removeAdsVisible rebuilds
 * the options menu, so each check reads the menu for the current purchase state.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alt.android.billing.vending.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ads stand-in never fills, so the app's alternative_ad banner (id 1337, set by
 * AdMobListener) shows; the billing stand-in refuses every purchase; a purchase recorded by the
 * test removes the ads and the remove-ads item.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {

    private static final int BANNER_ID = 1337;

    @After
    public void forgetPurchase() {
        // Clears the recorded purchase so that a later test in this class starts with ads, as the
        // first test expects.
        IabHelper.recordPurchaseForTest(null);
    }

    @Test
    public void bannerAboveThePlayerBarAndRefusedPurchaseKeepsAds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner is added only after the ad request has failed, so its presence is polled for
        // and not read straight after setup.
        TestSupport.idleUntil(() -> activity.findViewById(BANNER_ID) != null);
        View banner = activity.findViewById(BANNER_ID);
        assertEquals(activity.findViewById(R.id.parentPagedLayout), banner.getParent());
        assertEquals(R.id.playerBarLinearLayout,
                ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
        // The pager is laid out above the banner, and the banner above the player bar, so the
        // banner sits between them.
        assertEquals(BANNER_ID, ((RelativeLayout.LayoutParams) activity.findViewById(R.id.pager)
                .getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
        assertEquals(activity.getString(R.string.alternative_ad_main),
                ((TextView) banner.findViewById(R.id.adBannerMain)).getText().toString());
        assertTrue(removeAdsVisible(activity));

        // Neither click may take the ads away, because every purchase is refused.
        banner.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_remove_ads);
        shadowOf(activity.getMainLooper()).idle();
        // After the refused purchase the ad view stays visible and the menu still offers the
        // purchase.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertTrue(removeAdsVisible(activity));
    }

    @Test
    public void purchasedHasNoAdsAndNoRemoveAdsItem() {
        // Recorded before the activity is built, so the purchase check at startup already finds
        // it.
        IabHelper.recordPurchaseForTest("ad_free");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.adView).getVisibility() == View.GONE);
        assertNull(activity.findViewById(BANNER_ID));
        assertFalse(removeAdsVisible(activity));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletBannersInBothPanesUnlessPurchased() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On sw600dp each pane gets its own banner, and the wait holds until both are present.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.leftFragmentParent).findViewById(BANNER_ID) != null
                && activity.findViewById(R.id.rightFragmentParent).findViewById(BANNER_ID) != null);

        IabHelper.recordPurchaseForTest("ad_free");
        MainActivity purchased = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> purchased.findViewById(R.id.adViewLeft).getVisibility() == View.GONE);
        assertEquals(View.GONE, purchased.findViewById(R.id.adViewRight).getVisibility());
        assertNull(purchased.findViewById(BANNER_ID));
        assertFalse(removeAdsVisible(purchased));
    }

    private static boolean removeAdsVisible(MainActivity activity) {
        // Invalidating forces the menu to be prepared again; idling runs that pass, so the item's
        // visibility matches the current purchase state and not the state at startup.
        activity.invalidateOptionsMenu();
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_remove_ads).isVisible();
    }
}

/*
 * Listens for AdMob banner events and, when an ad fails to load, puts an in-app banner in its
 * place that starts a purchase through BillingHelper when tapped. The banner goes above the player
 * bar, and the view pager is shrunk so it ends above the banner. All other ad events are ignored.
 */
package de.pelnotro.onlineradio.misc;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.utils.BillingHelper;

public class AdMobListener implements AdListener {
	
	private final Activity mActivity;

	public AdMobListener(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

		LayoutInflater mInflater = (LayoutInflater) mActivity
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		// Both views come from the hosting activity's layout, so this works only while that layout
		// is set on the activity.
		RelativeLayout mainLayout = (RelativeLayout) mActivity.findViewById(R.id.parentPagedLayout);
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);

		// The banner from an earlier failed refresh is still in place.
		if (mainLayout.findViewById(1337) != null) {
			return;
		}

		// Inflated without a parent, so the root's own layout params are ignored and are supplied
		// below instead.
		RelativeLayout adLayout = (RelativeLayout) mInflater.inflate(R.layout.alternative_ad,
				null);
		adLayout.setGravity(Gravity.BOTTOM);
		// This id lets a later failure find the banner that is already there.
		adLayout.setId(1337);
		adLayout.setOnClickListener(OnAdClickListener);
		
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		relativeParams.addRule(RelativeLayout.ABOVE, R.id.playerBarLinearLayout);

		RelativeLayout.LayoutParams relativeParamsViewPager = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The pager ends above the banner, which itself sits above the player bar, so none of the
		// three covers another.
		relativeParamsViewPager.addRule(RelativeLayout.ABOVE, adLayout.getId());

		mainLayout.addView(adLayout, relativeParams);
		pager.setLayoutParams(relativeParamsViewPager);
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}
	
	private final View.OnClickListener OnAdClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new helper is created on each tap.
			BillingHelper mBillingHelper = new BillingHelper(mActivity);
			mBillingHelper.buy();
		}
	};

}

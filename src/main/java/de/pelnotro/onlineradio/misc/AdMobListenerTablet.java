/*
 * On a two-pane layout, replaces a failed AdMob banner with an in-app banner in one pane, chosen
 * at construction, and tapping it starts a purchase through BillingHelper. The banner is pinned to
 * the bottom of the pane's parent. The pane's fragment container is shrunk so it ends above the
 * banner. Other ad events are ignored.
 */
package de.pelnotro.onlineradio.misc;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.utils.BillingHelper;

public class AdMobListenerTablet implements AdListener {

	private Activity mActivity;
	/**
	 * True selects the left pane's views, false the right pane's.
	 */
	private boolean mIsLeft;
	
	public AdMobListenerTablet(Activity activity, boolean isLeft) {
		mActivity = activity;
		mIsLeft = isLeft;
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		LayoutInflater mInflater = (LayoutInflater) mActivity
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout mainLayout;
		FrameLayout fragment;
		
		if(mIsLeft) {
			mainLayout = (RelativeLayout) mActivity.findViewById(R.id.leftFragmentParent);
			fragment = (FrameLayout) mActivity.findViewById(R.id.leftFragment);
		} else {
			mainLayout = (RelativeLayout) mActivity.findViewById(R.id.rightFragmentParent);
			fragment = (FrameLayout) mActivity.findViewById(R.id.rightFragment);
		}

		// The chosen pane may be missing from the current layout. In that case no banner is added,
		// and none is added over the banner of an earlier failed refresh.
		if(mainLayout == null || fragment == null || mainLayout.findViewById(1337) != null) {
			return;
		}
		
		// Inflated with no parent, so the root's layout params are replaced by the ones built
		// below.
		RelativeLayout adLayout = (RelativeLayout) mInflater.inflate(R.layout.alternative_ad,
				null);
		adLayout.setGravity(Gravity.BOTTOM);
		// The duplicate check searches only this pane's parent for this id, so each pane can hold
		// its own banner.
		adLayout.setId(1337);
		adLayout.setOnClickListener(OnAdClickListener);
		
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout.LayoutParams relativeParamsFragment = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Keeps the fragment container above the banner rather than underneath it.
		relativeParamsFragment.addRule(RelativeLayout.ABOVE, adLayout.getId());

		mainLayout.addView(adLayout, relativeParams);
		fragment.setLayoutParams(relativeParamsFragment);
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

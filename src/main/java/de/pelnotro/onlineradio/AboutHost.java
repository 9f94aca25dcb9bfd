/*
 * Shows the about screen either as two swipeable pages tied to action-bar tabs or, when the layout
 * has no pager, as two fragments placed side by side in fixed containers. In the paged form,
 * swiping selects the matching tab and selecting a tab moves the pager, so both stay on the same
 * index. Launch extras can preselect the changelog tab and reveal a done button. The done button
 * and the up action both return to MainActivity and finish this activity. A billing helper created
 * in onCreate decides whether the remove-ads menu item shows, and it handles the purchase.
 */
package de.pelnotro.onlineradio;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import de.pelnotro.onlineradio.fragments.About;
import de.pelnotro.onlineradio.fragments.Changelog;
import de.pelnotro.onlineradio.utils.BillingHelper;
import de.pelnotro.onlineradio.utils.Helper;
import de.pelnotro.onlineradio.utils.Utils;
import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Implements the tab listener so this activity can be passed to each tab it creates and react to
 * tab selection.
 */
public class AboutHost extends FragmentActivity implements ActionBar.TabListener {
    private RelativeLayout mDoneButton;
    private View mDoneDivider;
    private ActionBar mActionBar;
    /**
     * Kept as a field so handleIntent can select it after onCreate has built the tabs; it stays
     * null when the layout has no pager.
     */
    private ActionBar.Tab mChangelogTab;
    /**
     * Null when the inflated layout has no aboutPager view, and that null check is what picks the
     * tabbed or side-by-side setup.
     */
    private ViewPager mViewPager;

    private BillingHelper mBillingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_alias);

        // Created before the menu is prepared, because onPrepareOptionsMenu asks this helper
        // whether ads are shown.
        mBillingHelper = new BillingHelper(this);
        mBillingHelper.setup();

        // Set up the action bar.
        mActionBar = getActionBar();
        // Tab navigation mode must be set before tabs are added, or the action bar does not show
        // them.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mActionBar.setTitle(R.string.about);
        mActionBar.setIcon(R.drawable.actionbar_icon);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // On KitKat and later the action bar gets a solid dark background, and a status-bar-colour
        // view is shown. The parent layout then fits system windows, so its content is padded
        // clear of the system bars.
        if (Helper.hasKitKat()) {
            ColorDrawable bgColor = new ColorDrawable(Color.parseColor("#ff191919"));
            mActionBar.setBackgroundDrawable(bgColor);
            findViewById(R.id.statusBarColor).setVisibility(View.VISIBLE);
            findViewById(R.id.parentPagedLayout).setFitsSystemWindows(true);
        }

        // setup nav for phone or tablet
        mViewPager = (ViewPager) findViewById(R.id.aboutPager);
        if (mViewPager != null) {
            final SectionsPagerAdapter mSectionsPagerAdapter
                    = new SectionsPagerAdapter(getSupportFragmentManager());

            // phone setup
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // Forwards swipes to the action bar, so the highlighted tab follows the visible page.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mActionBar.setSelectedNavigationItem(position);
                }
            });
            // Tab titles come from the adapter, so tab order matches page order: index 0 is About,
            // index 1 is Changelog.
            ActionBar.Tab mAboutTab = mActionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(0))
                    .setTabListener(this);
            mChangelogTab = mActionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(1))
                    .setTabListener(this);
            // The first tab added becomes selected, which calls onTabSelected and moves the pager
            // to page 0, so mViewPager must already be set here.
            mActionBar.addTab(mAboutTab);
            mActionBar.addTab(mChangelogTab);
        } else {
            // attach fragments to tablets layout
            // tablet setup
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Both fragments are shown at once and no tabs exist, so mChangelogTab stays null on
            // this path.
            fragmentManager.beginTransaction().replace(
                    R.id.tabletAboutFragment, About.newInstance()).commit();
            fragmentManager.beginTransaction().replace(
                    R.id.tabletChangelogFragment, Changelog.newInstance()).commit();
        }

        // The done button and its divider are made visible only by handleIntent, when the launch
        // extras ask for them.
        mDoneButton = (RelativeLayout) findViewById(R.id.aboutDone);
        mDoneDivider = findViewById(R.id.about_divider);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With CLEAR_TOP, activities above an existing MainActivity in the task are
                // closed, and finishing this activity keeps it off the back stack.
                Intent mParentActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                mParentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                AboutHost.this.startActivity(mParentActivityIntent);
                AboutHost.this.finish();
            }
        });

        Utils.enableHardwareAcceleration(this);

        // Runs last because it reads mActionBar, mChangelogTab and the done views, which are all
        // assigned above.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Null check so a menu without this item does not crash.
        MenuItem menuItem = menu.findItem(R.id.menu_remove_ads);
        if (menuItem != null) {
            // The item is visible only while the billing helper reports that ads are shown.
            menuItem.setVisible(mBillingHelper.hasAds());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up returns to MainActivity with an extra that asks it to create its home fragment,
            // then finishes this activity and consumes the event.
            case android.R.id.home: {
                Intent parentActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                parentActivityIntent.putExtra(Utils.INTENT_CREATE_FRAGMENT_ID, Utils.HOME_FRAGMENT_ID);
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(parentActivityIntent);
                finish();
                return true;
            }
            // These cases break instead of returning true, so the result comes from the base
            // class.
            case R.id.menu_rate_app:
                Utils.openPlayStore(this, OnlineRadio.PACKAGE_NAME);
                break;
            case R.id.menu_contact:
                Utils.sendMail(this);
                break;
            case R.id.menu_remove_ads:
                if (mBillingHelper != null) {
                    mBillingHelper.buy();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // getExtras is null when the intent carries no extras, in which case neither option
        // applies.
        if (extras != null) {
            // Start the changelog tab
            if (extras.getBoolean(Utils.INTENT_SHOW_CHANGELOG) &&
                    !getResources().getBoolean(R.bool.isTablet)) {
                mActionBar.selectTab(mChangelogTab);
            }

            if (extras.getBoolean(Utils.INTENT_ABOUT_DONE_BUTTON)) {
                // if main is the caller of about, we want a done button to destroy activity
                mDoneButton.setVisibility(View.VISIBLE);
                mDoneDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A tab's position equals the pager index, because tabs are added in adapter order.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Nothing to undo, since the pager itself changes the visible page.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Reselecting the current tab needs no action.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onDestroy() {
        // Drops any Crouton messages queued for this activity before it is destroyed.
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    /**
     * Supplies exactly two pages; once a page's fragment exists, the fragment manager keeps it and
     * getItem is not asked for that position again.
     */
    private final class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any position other than 0 or 1 yields null; getCount keeps the pager within that range.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = About.newInstance();
                    break;
                case 1:
                    fragment = Changelog.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Uses the same index mapping as getItem, which onCreate relies on for the tab titles.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.about_tabtitle_about);
                    break;
                case 1:
                    title = getString(R.string.about_tabtitle_changelog);
                    break;
            }
            return title;
        }
    }
}

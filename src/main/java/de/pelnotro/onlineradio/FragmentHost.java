/*
 * Hosts a single fragment, chosen by launch extras, in one container: either the station add/edit
 * form or the open-source libraries list. It remembers whether it was opened from the about
 * screen, and up navigation returns there instead of to MainActivity. On KitKat and later it uses
 * the same dark action bar and status-bar styling as the other screens.
 */
package de.pelnotro.onlineradio;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import de.pelnotro.onlineradio.fragments.AddEditStation;
import de.pelnotro.onlineradio.fragments.OpenSourceLibraries;
import de.pelnotro.onlineradio.utils.Helper;
import de.pelnotro.onlineradio.utils.Utils;
import de.keyboardsurfer.android.widget.crouton.Crouton;

public class FragmentHost extends FragmentActivity {

	/**
	 * Decides the up target: AboutHost when true, otherwise MainActivity.
	 */
	private boolean mStartedFromAbout;
    /**
     * Assigned before handleIntent runs, because setUpFragment commits transactions through it.
     */
    FragmentManager mFragmentManager;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragmenthost);

        mFragmentManager = getSupportFragmentManager();

		// Only on first creation. After recreation the fragment manager restores the fragment
		// itself, so adding it here would duplicate it. Only the flag is read again.
		if (savedInstanceState == null) {
            handleIntent(getIntent());
		} else {
			// The flag defaults to false when the extra is missing.
			mStartedFromAbout = getIntent().getBooleanExtra(Utils.INTENT_STARTED_FROM_ABOUT, false);
		}

		ActionBar mActionBar = this.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setIcon(R.drawable.actionbar_icon);

		// Dark action bar plus a visible status-bar-colour view; the container fits system
		// windows, so the fragment stays clear of the system bars.
		if (Helper.hasKitKat()) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#ff191919"));
            mActionBar.setBackgroundDrawable(colorDrawable);
            findViewById(R.id.statusBarColor).setVisibility(View.VISIBLE);
            View mainLayout = findViewById(R.id.fragment_container);
            mainLayout.setFitsSystemWindows(true);
        }

		Utils.enableHardwareAcceleration(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent parentActivityIntent;

			// For example, an intent with the started-from-about extra set to true leads back to
			// AboutHost.
			if (mStartedFromAbout) {
				parentActivityIntent = new Intent(this.getApplicationContext(),
						AboutHost.class);
			} else {
				parentActivityIntent = new Intent(this.getApplicationContext(),
						MainActivity.class);
			}

			// CLEAR_TOP closes activities above an existing instance of the target, and finish
			// removes this one.
			parentActivityIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			result = true;
			break;

		default:
			// Items other than up go to the base class, which supplies the result.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

    private void handleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        // Without extras no fragment is added, and the container stays empty.
        if (extras != null) {
            catchStartIntent(extras);
        }
    }
    
	private void catchStartIntent(final Bundle extras) {
		// Runs on the main thread within onCreate, before any state can be saved.
		mStartedFromAbout = extras.getBoolean(Utils.INTENT_STARTED_FROM_ABOUT);

		// Falls back to 0 when the key is missing; an id matching neither case leaves the
		// container empty.
		int mFragmentToStart = extras.getInt(Utils.INTENT_START_ID);
		setUpFragment(mFragmentToStart, extras);
	}

    private void setUpFragment(int fragmentId, Bundle extras) {

        switch (fragmentId) {
            case Utils.START_ID_ADDEDITSTATION:
                // Missing extras read as false and 0, and both values are passed unchanged to the
                // fragment factory.
                boolean mIsInsert = extras.getBoolean(Utils.INTENT_IS_INSERT);
                int mRowId = extras.getInt(Utils.INTENT_ROW_ID);
                // replace removes whatever fragment is in the container before adding the new one.
                mFragmentManager.beginTransaction().replace(
                        R.id.fragment_container,
                        AddEditStation.newInstance(mRowId, mIsInsert)).commit();
                break;
            case Utils.START_ID_LIBRARIES:
                mFragmentManager.beginTransaction().replace(
                        R.id.fragment_container,
                        OpenSourceLibraries.newInstance()).commit();
                break;
        }
    }

	@Override
	public void onDestroy() {
		// Drops any Crouton messages queued for this activity before it is destroyed.
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}
}

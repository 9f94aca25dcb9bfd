/*
 * Shows search results for a query delivered by a search intent, both when the activity is created
 * and when a new intent reaches the running instance. Each search query is recorded in the
 * recent-suggestions provider, the content container is replaced by a Search fragment built from
 * the query, and the action bar title shows the query. The Up button returns to MainActivity
 * instead of simply finishing.
 */
package de.pelnotro.onlineradio;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import de.pelnotro.onlineradio.fragments.Search;
import de.pelnotro.onlineradio.misc.RecentSuggestionsProvider;
import de.pelnotro.onlineradio.utils.Helper;

public class SearchActivity extends FragmentActivity {
	private FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		mFragmentManager = getSupportFragmentManager();

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// On KitKat and later the action bar gets a fixed opaque background and the status-bar
		// placeholder view is shown, with the content container set to fit system windows.
		if (Helper.hasKitKat()) {
			ColorDrawable bgColor = new ColorDrawable(Color.parseColor("#ff191919"));
			mActionBar.setBackgroundDrawable(bgColor);

			findViewById(R.id.statusBarColor).setVisibility(View.VISIBLE);
			findViewById(R.id.main_content_container).setFitsSystemWindows(true);
		}

		handleIntent(getIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent mParentActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP removes activities above an existing MainActivity in the task, so Up
				// returns to it instead of stacking a new copy; this activity then finishes
				// itself.
				mParentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mParentActivityIntent);
				finish();
				retVal = true;
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first so later getIntent calls see the newest search, not the intent
		// that created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Intents with any other action leave the screen unchanged.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					RecentSuggestionsProvider.AUTHORITY, RecentSuggestionsProvider.MODE);
			suggestions.saveRecentQuery(query, null);
			mFragmentManager.beginTransaction().replace(R.id.main_content_container, Search.newInstance(query)).commit();
			getActionBar().setTitle(getString(R.string.search) + " \"" + query + "\"");
		}
	}
}

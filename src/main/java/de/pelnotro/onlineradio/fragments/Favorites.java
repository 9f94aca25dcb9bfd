/*
 * Lists the stations marked as favorites and lets the user pick one for playback or remove it.
 * QueryTask reads every station row with fav of at least 1 on a background thread and binds the
 * rows to the list with click and long-click handlers. A click starts QueryDetailsTask, which
 * copies the station's details into StationDetails and updates MainActivity. A long click opens an
 * action mode whose delete item changes the database and posts to the refresh event bus. The
 * fragment listens on that bus from onCreateView to onDestroyView and reruns QueryTask on each
 * event, which rebuilds the list.
 */
package de.pelnotro.onlineradio.fragments;

import alt.android.os.AsyncTask;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.misc.adapters.SavedStationsAdapter;
import de.pelnotro.onlineradio.utils.StationDetails;
import de.pelnotro.onlineradio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of saved stations with controls
 */
public class Favorites extends Fragment {

	private View mRootView;
	/**
	 * The open contextual action mode, or null. While it is non-null, further long clicks are
	 * refused until onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	private Activity mActivity;

	public static Favorites newInstance() {
		return new Favorites();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        mRootView = v;
		mActivity = getActivity();

		Utils.getRefreshFavoritesEventBus().register(this);
		new QueryTask(mActivity, mRootView).execute();

		return v;
	}
    /**
     * Listen to EventBus and refresh listView
     * @param event Event
     */
    public void onEvent(Integer event) {
        new QueryTask(mActivity, mRootView).execute();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.getRefreshFavoritesEventBus().unregister(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends an open action mode when the fragment stops, which runs onDestroyActionMode and so
		// removes the row highlight.
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	/**
	 * Query task which retrieves all the favorite stations and supplies them to
	 * a list view
	 */
	private final class QueryTask extends AsyncTask<Boolean, Void, Boolean> {

		private final Context mContext;
		private final View mRootView;
		private ListView mListView;
		private SavedStationsAdapter mAdapter;
		/**
		 * Row last highlighted by a long click, kept so that setSelected(null, false) can clear it
		 * later. All listeners created by this task share it.
		 */
		private View mSavedView;

		public QueryTask(Context context, View rootView) {
			mContext = context;
			mRootView = rootView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mListView = (ListView) mRootView.findViewById(R.id.favorites_listview);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

            // Runs on a worker thread and copies each row into a map keyed by column name. The
            // adapter's from and to arrays below map _id, name and fav to the row's rowid, text1
            // and favInt views, which the click listeners read back. With no matching rows the
            // list stays empty and the empty view set in onPostExecute is shown.
            Cursor c = requestCursor(mContext);


            List<Map<String, String>> list = new ArrayList<>();

            if (c != null && c.moveToFirst()) {

                int ID = c.getColumnIndex("_id");
                int NAME = c.getColumnIndex("name");
                int FAV = c.getColumnIndex("fav");

                do {
                    Map<String, String> content = new HashMap<>();
                    //get and save all the values
                    content.put("_id", c.getString(ID));
                    content.put("name", c.getString(NAME));
                    content.put("fav", c.getString(FAV));
                    list.add(content);

                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }

            mAdapter = new SavedStationsAdapter(mContext,
                    R.layout.row_stations, list, new String[] { "_id", "name",
                    "fav" }, new int[] { R.id.rowid, R.id.text1, R.id.favInt});

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Listeners are created anew after each query, so they belong to the latest task and
			// its mSavedView; the list allows a single choice.
			mListView.setEmptyView(mRootView.findViewById(android.R.id.empty));
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new FavoritesItemClickListener());
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemLongClickListener(new FavoritesItemLongClickListener());

		}

		private Cursor requestCursor(Context context) {
			SQLiteDatabase db = Utils.getReadableDatabase(context);
			String[] columns = { "_id", "name", "fav" };
			// Selects rows whose fav value is at least 1, so rows with fav 0 are left out. There
			// is no order clause, so row order is up to SQLite.
			return db.query("stations",
                    columns, "fav >= 1", null, null,
                    null, null
            );
		}

		/**
		 * Click listener for each list view item which initiates a query
		 */
		private final class FavoritesItemClickListener implements
				AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Takes the station id from the row's rowid view rather than from the position or
				// id arguments.
				String rowid = ((TextView) view.findViewById(R.id.rowid)).getText().toString();
				new QueryDetailsTask(mContext, rowid).execute();
			}
		}

		/**
		 * Click Listener for each list item which initiates the action mode and
		 * allows deletion of the selected station
		 * 
		 */
		private final class FavoritesItemLongClickListener implements
				AdapterView.OnItemLongClickListener {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// While an action mode is open, returns false so that a second long click is not
				// consumed.
				if (mActionMode != null) {
					return false;
				}

				String rowId = ((TextView) view.findViewById(R.id.rowid))
						.getText().toString();
				String title = ((TextView) view.findViewById(R.id.text1))
						.getText().toString();
				String favInt = ((TextView) view.findViewById(R.id.favInt))
						.getText().toString();

				// The row's id, title and fav text are read now and captured in the callback,
				// which uses them for the mode title and for the delete.
				mActionMode = getActivity().startActionMode(
						new FavoritesActionModeCallback(rowId, title, favInt));
				setSelected(view, true);

				return true;
			}

			private final class FavoritesActionModeCallback implements
					ActionMode.Callback {

				private final String mRowId;
				private final String mTitle;
				private final String mFavInt;

				public FavoritesActionModeCallback(String rowId, String title,
						String favInt) {
					mRowId = rowId;
					mTitle = title;
					mFavInt = favInt;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(
							R.menu.contextual_favorite, menu);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					mode.setTitle(mTitle);
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					switch (item.getItemId()) {
					case R.id.cab_fav_delete:
						deleteFavorite(mContext, mRowId, mFavInt);
						// Finishing the mode runs onDestroyActionMode, which clears mActionMode
						// and the row highlight.
						mActionMode.finish();
						return true;

					default:
						return false;
					}
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					mActionMode = null;
					setSelected(null, false);
				}

				// Stations with fav '1' are only unmarked, the others are deleted
				private void deleteFavorite(Context context, String rowId,
						String favInt) {
					// Example: a row with fav 1 keeps its data but gets fav 0, so it drops out of
					// the fav >= 1 query. A row with fav 2 is removed entirely. Both statements
					// also test fav in their WHERE clause, so a row whose fav is neither 1 nor 2
					// is left unchanged.
					if ("1".equals(favInt)) {
						SQLiteDatabase db = Utils.getWritableDatabase(context);
						db.execSQL("UPDATE `stations` SET `fav`='0' WHERE `_id`=? AND `fav`='1'",
								new Object[] { rowId });
					} else {
						SQLiteDatabase db = Utils.getWritableDatabase(context);
						db.execSQL("DELETE FROM `stations` WHERE `_id`=? AND `fav`='2'",
								new Object[] { rowId });
					}
                    // Posting 0 makes onEvent run a new QueryTask, which rebuilds the list without
                    // the changed row.
                    Utils.getRefreshFavoritesEventBus().post(0);
				}
			}

			/**
			 * With a view, remembers it and then highlights or clears it. With null, applies the
			 * change to the remembered view, and does nothing if no view was remembered. Transient
			 * state is set while the row is highlighted so the list keeps this view object rather
			 * than recycling it for another row.
			 */
			private void setSelected(View v, boolean selected) {
				if (v == null && mSavedView == null) {
					return;
				}

				if (v != null) {
					mSavedView = v;
					v = mSavedView;
				} else {
					v = mSavedView;
				}

				if (selected) {
                    ViewCompat.setHasTransientState(v, true);
					v.setBackgroundColor(getResources().getColor(
							R.color.holo_blue_light));
				} else {
                    ViewCompat.setHasTransientState(v, false);
					v.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				}
			}
		}
	}

	/****************************
	 * QUERY DETAILS TASK
	 ****************************/
	private static final class QueryDetailsTask extends
			AsyncTask<Boolean, Void, Boolean> {

		private final Context mContext;
		private final String mRowId;

		public QueryDetailsTask(Context context, String rowId) {
			mContext = context;
			mRowId = rowId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows MainActivity's stream progress indicator before the lookup starts.
			MainActivity.setStreamProgressVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

            String name = null;
            String web = null;
            String aac = null;
            String codec = null;

            // Looks up one row by _id. When a row is found, the station is marked selected, and
            // its name, web URL, stream URL and codec are stored in StationDetails, with the
            // description set to the text "null". When no row matches, nothing is written and the
            // previously stored values remain.
            Cursor c = requestCursor(mContext, mRowId);

            if (c != null && c.moveToFirst()) {

                StationDetails.setStationSelected(mContext, true);

                int NAME = c.getColumnIndex("name");
                name = c.getString(NAME);
                StationDetails.setStationName(mContext, name);

                StationDetails.setStationDescription(mContext, "null");

                int WEB = c.getColumnIndex("weburl");
                web = c.getString(WEB);
                StationDetails.setStationWebUrl(mContext, web);

                int AAC = c.getColumnIndex("streamurl");
                aac = c.getString(AAC);
                StationDetails.setStationStreamUrl(mContext, aac);

                int CODEC = c.getColumnIndex("codec");
                codec = c.getString(CODEC);
                StationDetails.setStationCodec(mContext, codec);
            }
            if (c != null) {
                c.close();
            }
			
			return true;
		}
		
		@Override 
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			
			MainActivity.setStreamProgressVisibility(View.GONE);
			// Shows the stored station name, which is still the previous station's name if the
			// lookup found no row.
			MainActivity.setStreamName(StationDetails.getStationName(mContext));
		}

		/**
		 * Retrieves cursor with the details of a single station
		 * 
		 * @param context
		 *            Context
		 * @param rowId
		 *            Row ID of database to query
		 * @return Cursor with only one row in it
		 */
		private Cursor requestCursor(Context context, String rowId) {
            SQLiteDatabase db = Utils.getReadableDatabase(context);
            String[] columns = {"name", "weburl", "streamurl", "codec"};
            // Binds rowId as a selection argument rather than building it into the SQL text.
            return db.query("stations", columns, "_id = ?", new String[]{rowId}, null, null, null);
		}
	}
}

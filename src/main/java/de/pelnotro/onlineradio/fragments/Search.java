/*
 * Shows radio stations whose names match a search query, combining rows from the local "stations"
 * table with a page of results from the remote station API. SearchTask reads local matches on a
 * background thread, then fetches remote matches and merges both lists into one ListView, with
 * local rows first. Scrolling to the end of the list runs a load-more SearchTask that raises the
 * shared mStart count and fetches the remote list again. Tapping a row stops playback, stores the
 * chosen station in StationDetails and finishes the activity; long-pressing opens an action mode
 * that can mark the station as a favorite. The fields mStart, mIsLoadingMore, mActionMode and
 * mSavedView are shared by every task and listener.
 */
package de.pelnotro.onlineradio.fragments;

import alt.android.os.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.misc.adapters.StationsAdapter;
import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.StationDetails;
import de.pelnotro.onlineradio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Search extends Fragment {

    /**
     * Endpoint for the paged station search; the request also carries the query, a start offset
     * and a count.
     */
    private static final String BASE_URL_ALL_STATIONS = "http://radio-api.example/api/get_station_list.php";
    /**
     * Endpoint for one station's details, looked up by its remote pid; used both when a row is
     * tapped and when a remote favorite is saved.
     */
    private static final String BASE_URL_STATION_DETAILS = "http://radio-api.example/api/get_station_details.php";

    /**
     * Number of remote stations to request, counted from offset 0. It starts at 30 and each
     * load-more adds 30, so the second request asks for 60. It is never reset, so a refresh after
     * scrolling still asks for the larger count.
     */
    private int mStart = 30;
    /**
     * Set by the scroll listener when it starts a load-more and cleared by the appendStations
     * callback, so only one extra request runs at a time.
     */
    private boolean mIsLoadingMore;

    /**
     * The open contextual action mode, or null; a long press is ignored while it is non-null.
     */
    private ActionMode mActionMode;
    /**
     * The last row highlighted by setSelected, kept so the highlight can be cleared when the
     * action mode closes.
     */
    private View mSavedView;
    private View mRootView;
    /**
     * Search text read from the fragment arguments; used both as the SQL LIKE pattern and as the
     * remote query parameter.
     */
    private String mQuery;

    /**
     * Adapter that joins the local and remote station adapters; it is rebuilt on every successful
     * remote load.
     */
    private MergeAdapter mMergeAdapter;

    public Search() {
    }

    /**
     * The only way the query reaches the fragment: onCreateView reads the "query" argument, so a
     * Search created without these arguments has no query to read.
     */
    public static Search newInstance(String query) {
        Search search = new Search();
        Bundle args = new Bundle();
        args.putString("query", query);
        search.setArguments(args);
        return search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and stores it in mRootView, so SearchTask can later look up the
        // list, progress bar and empty view.
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        mRootView = v;
        mQuery = getArguments().getString("query");

        // register EventBus
        Utils.getRefreshSearchEventBus().register(this);
        getActivity().getActionBar().setIcon(R.drawable.actionbar_icon);
        // First search of this view; false means a full load that replaces the list instead of
        // appending to it.
        new SearchTask(getActivity(), false).execute();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.getRefreshSearchEventBus().unregister(this);
    }


    // EventBus Subscribe
    public void onEvent(Integer event) {
        // Any Integer posted on the refresh bus reloads the whole result list. mStart is kept, so
        // the number of remote rows stays as it was.
        new SearchTask(getActivity(), false).execute();
    }

    /**
     * Decides how to open a tapped row from hidden TextViews in the row layout, not from the
     * adapter data.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        private final Activity mActivity;

        public ItemClickListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Local rows are bound with isSaved "1" and remote rows with "0", so this text tells
            // the two sources apart inside the merged list.
            boolean isSaved = "1".equals(((TextView) view.findViewById(R.id.isSaved)).getText().toString());
            // For a local row this holds the table _id; for a remote row it holds the API pid.
            String rowid =  ((TextView) view.findViewById(R.id.rowid)).getText().toString();

            if (isSaved) {
                // Local station: its details come from the database.
                new QueryDetailsTask(mActivity, rowid).execute();
            } else {
                // Remote station: its details come from the details endpoint.
                getStationDetails(mActivity, rowid);
            }
        }
    }

    /**
     * Opens the favorite action mode for a long-pressed row and highlights that row.
     */
    private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        private final Activity mActivity;

        public ItemLongClickListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean isSaved = "1".equals(((TextView) view.findViewById(R.id.isSaved)).getText().toString());

            // check if ActionMode already exists
            if (mActionMode != null) {
                // Returning false leaves the long press unhandled, so a second action mode is
                // never started.
                return false;
            }

            String rowid =  ((TextView) view.findViewById(R.id.rowid)).getText().toString();
            String title =  ((TextView) view.findViewById(R.id.text1)).getText().toString();
            mActionMode = mActivity.startActionMode(new StationsActionModeCallback(mActivity, isSaved, rowid, title));
            // Highlights the row after the action mode starts; onDestroyActionMode later removes
            // the highlight through mSavedView.
            setSelected(mActivity, view, true);
            return true;
        }
    }

    /**
     * Highlights or clears a row. A non-null view replaces mSavedView; null reuses the last
     * highlighted row, which is how onDestroyActionMode clears it. If both are null there is
     * nothing to change.
     */
    private void setSelected(Context context, View v, boolean selected) {

        if ((v == null) && (mSavedView == null)) {
            return;
        }

        View view;

        if (v != null) {
            mSavedView = v;
            view = mSavedView;
        } else {
            view = mSavedView;
        }

        if (selected) {
            // Transient state keeps the list from recycling this row while it is highlighted; the
            // false branch releases it.
            ViewCompat.setHasTransientState(view, true);
            view.setBackgroundColor(context.getResources().getColor(R.color.holo_blue_light));
        } else {
            ViewCompat.setHasTransientState(view, false);
            view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
    }

    /**
     * Holds the long-pressed row's id, title and source so the menu and the favorite action match
     * that row.
     */
    private final class StationsActionModeCallback implements ActionMode.Callback {
        private final Context mContext;
        private final boolean mIsSaved;
        private final String mRowId;
        private final String mTitle;

        public StationsActionModeCallback(Context context, boolean isSaved, String rowId, String title) {
            mContext = context;
            mIsSaved = isSaved;
            mRowId = rowId;
            mTitle = title;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            // Saved and remote stations get different contextual menus; both are handled only
            // through the cab_fav item below.
            if (mIsSaved) {
                inflater.inflate(R.menu.contextual_saved, menu);
            } else {
                inflater.inflate(R.menu.contextual_remote, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The action mode title shows the station name read from the row's text1 view.
            actionMode.setTitle(mTitle);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean retValue = false;
            switch (menuItem.getItemId()) {
                case R.id.cab_fav:
                    addFavorite(mContext, mRowId, mIsSaved);
                    // Closing the mode runs onDestroyActionMode, which clears mActionMode and the
                    // row highlight.
                    mActionMode.finish();
                    retValue = true;
                    break;
                default:
                    break;
            }
            return retValue;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field lets the next long press start a new action mode.
            mActionMode = null;
            setSelected(mContext, null, false);
        }

        /**
         * Marks a station as a favorite. A saved row is updated in place; a remote one is fetched
         * and inserted as a new row. Both paths post on the favorites bus so the favorites list
         * reloads.
         */
        private void addFavorite(final Context context, String rowId, boolean isSaved) {
            if (isSaved) {
                ContentValues values = new ContentValues();
                values.put("fav", 1);
                // The "fav=0" condition makes the update change nothing for a row that is already
                // a favorite; the event is posted either way.
                Utils.getWritableDatabase(context).update("stations", values, "_id = ? and fav=0", new String[]{ rowId });
                Utils.getRefreshFavoritesEventBus().post(0);
            } else {
                // The dialog is shown before the request and dismissed in the callback, whatever
                // the answer.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.show();
                progressDialog.setTitle(context.getResources().getString(R.string.favoriteProgress_title));
                progressDialog.setMessage(context.getResources().getString(R.string.favoriteProgress_title));

                String url = BASE_URL_STATION_DETAILS + "?pid=" + rowId;
                Ion.with(context, url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Every answer ends the progress dialog; a failed one saves nothing.
                        progressDialog.dismiss();
                        if (e != null) {
                            return;
                        }
                        JsonElement success = result.get("success");

                        // Only the first element of the "station" array is used.
                        if (success.getAsInt() == 1) {
                            JsonArray stationArray = result.getAsJsonArray("station");
                            JsonElement entry = stationArray.get(0);
                            JsonObject object = entry.getAsJsonObject();

                            ContentValues values = new ContentValues();
                            values.put("name", object.get("name").getAsString());
                            values.put("weburl", object.get("weburl").getAsString());
                            values.put("streamurl", object.get("url").getAsString());
                            values.put("codec", object.get("codec").getAsString());
                            // The row is inserted with fav set to 2, unlike the value 1 the
                            // saved-station branch writes.
                            values.put("fav", 2);
                            Utils.getWritableDatabase(context).insert("stations", null, values);
                            Utils.getRefreshFavoritesEventBus().post(0); // EventBus
                        }
                    }
                });
            }
        }
    }

    // QueryDetailsTask
    private final class QueryDetailsTask extends AsyncTask<Boolean, Void, Boolean> {
        private final Activity mActivity;
        private final String mRowId;

        public QueryDetailsTask(Activity activity, String rowId) {
            mActivity = activity;
            mRowId = rowId;
        }

        @Override
        protected void onPreExecute() {
            // Playback is stopped on the UI thread before the lookup starts; only one service is
            // stopped, checking Mp3Service first.
            super.onPreExecute();

            // stop everything that is playing
            if (Utils.isMp3ServiceRunning(mActivity)) {
                mActivity.stopService(new Intent(mActivity, Mp3Service.class));
                MainActivity.setPlayButtonImage(R.drawable.av_play);
            } else if (Utils.isAacServiceRunning(mActivity)) {
                mActivity.stopService(new Intent(mActivity, AacService.class));
                MainActivity.setPlayButtonImage(R.drawable.av_play);
            }

            // show progress
            MainActivity.setStreamProgressVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            // Query database
            Cursor c = requestCursor(mActivity, mRowId);

            // If no row has this _id, StationDetails is left unchanged, yet onPostExecute still
            // finishes the activity.
            if ((c != null) && (c.moveToFirst())) {
                StationDetails.setStationSelected(mActivity, true);
                StationDetails.setStationName(mActivity, c.getString(c.getColumnIndex("name")));
                // The query selects no description column, so the literal "null" is stored, the
                // same text the remote path uses when a description is missing.
                StationDetails.setStationDescription(mActivity, "null");
                StationDetails.setStationWebUrl(mActivity, c.getString(c.getColumnIndex("weburl")));
                StationDetails.setStationStreamUrl(mActivity, c.getString(c.getColumnIndex("streamurl")));
                StationDetails.setStationCodec(mActivity, c.getString(c.getColumnIndex("codec")));
            }
            // The cursor is closed whether or not a row was found.
            if (c != null) {
                c.close();
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Hides the progress shown in onPreExecute and shows the station name before closing
            // the activity.
            MainActivity.setStreamProgressVisibility(View.GONE);
            MainActivity.setStreamName(StationDetails.getStationName(mActivity));
            mActivity.finish();
        }

        private Cursor requestCursor(Context context, String rowId) {

            Cursor c = Utils.getReadableDatabase(context).query(
                    "stations",
                    new String[]{"name", "weburl", "streamurl", "codec"},
                    "_id = ?",
                    new String[]{rowId},
                    null, null, null);

            return c;
        }
    }

    /**
     * Network counterpart of QueryDetailsTask: it stops playback, shows stream progress, then
     * fetches the station by pid and copies its fields into StationDetails.
     */
    private void getStationDetails(final Activity activity, String pid) {
        String url = BASE_URL_STATION_DETAILS + "?pid=" + pid;

        if (Utils.isMp3ServiceRunning(activity)) {
            activity.stopService(new Intent(activity, Mp3Service.class));
            MainActivity.setPlayButtonImage(R.drawable.av_play);
        } else if (Utils.isAacServiceRunning(activity)) {
            activity.stopService(new Intent(activity, AacService.class));
            MainActivity.setPlayButtonImage(R.drawable.av_play);
        }

        // Progress is hidden in the callback on every answer, including failures.
        MainActivity.setStreamProgressVisibility(View.VISIBLE);

        Ion.with(activity, url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Every answer ends the stream progress; a failed one selects nothing.
                MainActivity.setStreamProgressVisibility(View.GONE);
                if (e != null) {
                    return;
                }
                JsonElement success = result.get("success");

                // When success is not 1 the activity stays open and no station is selected.
                if (success.getAsInt() == 1) {
                    JsonArray array = result.getAsJsonArray("station");
                    JsonElement arrayElement = array.get(0);
                    JsonObject object = arrayElement.getAsJsonObject();

                    StationDetails.setStationSelected(activity, true);
                    StationDetails.setStationName(activity, object.get("name").getAsString());
                    // getAsString throws UnsupportedOperationException when the description is
                    // JSON null, so the literal "null" is stored instead.
                    try {
                        StationDetails.setStationDescription(activity, object.get("description").getAsString());
                    } catch (UnsupportedOperationException e2) {
                        StationDetails.setStationDescription(activity, "null");
                    }
                    StationDetails.setStationWebUrl(activity, object.get("weburl").getAsString());
                    StationDetails.setStationStreamUrl(activity, object.get("url").getAsString());
                    StationDetails.setStationCodec(activity, object.get("codec").getAsString());
                    MainActivity.setStreamName(StationDetails.getStationName(activity));
                    // The activity is only finished after a successful answer, once all station
                    // fields are set.
                    activity.finish();
                }
            }
        });
    }

    /**
     * Runs one search. It queries local matches in the background, then on the UI thread either
     * builds the full list (loadMore false) or fetches a larger remote page and rebuilds it
     * (loadMore true).
     */
    private final class SearchTask extends AsyncTask<String, Void, Boolean> {

        private final Activity mActivity;
        /**
         * Created with each task but attached to the list only after a successful full load, so it
         * stays in use until the next full load replaces it.
         */
        private final EndlessScrollListener mEndlessScrollListener;

        private ListView mListView;
        /**
         * Stays null when no local row matches; every later step checks for null before using it.
         */
        private StationsAdapter localStationsAdapter;
        private StationsAdapter remoteStationsAdapter;

        private ProgressBar mProgressBar;
        private TextView mEmptyView;

        private final boolean mLoadMore;

        public SearchTask(Activity activity, boolean loadMore) {
            mActivity = activity;
            mLoadMore = loadMore;
            mEndlessScrollListener = new EndlessScrollListener();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Views are looked up here, on the UI thread, from mRootView; a load-more task looks
            // them up again on the same layout.
            mListView = (ListView) mRootView.findViewById(R.id.stations_listview);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
            mEmptyView = (TextView) mRootView.findViewById(R.id.empty);

            // A load-more shows the list footer instead of the central progress bar.
            if (!mLoadMore)
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Substring match: the query "rock" becomes "%rock%" and matches a name like "Classic
            // Rock FM". This runs on every task, load-more included.
            Cursor c = Utils.getReadableDatabase(mActivity).query(
                    "stations",
                    new String[] {"_id", "name" },
                    "name LIKE ?",
                    new String[] { "%" + mQuery + "%" },
                    null, null, null
            );

            // only create the local adapter if the cursor is not empty
            if ((c != null) && c.moveToFirst()) {

                int idIndex = c.getColumnIndex("_id");
                int nameIndex = c.getColumnIndex("name");

                List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                do {
                    Map<String, String> content = new HashMap<String, String>();
                    content.put("_id", c.getString(idIndex));
                    content.put("name", c.getString(nameIndex));
                    // Marks each local row so the click listeners take the database path.
                    content.put("isSaved", "1");

                    list.add(content);
                } while (c.moveToNext());

                // Binds _id, name and isSaved to the hidden rowid, the title and the hidden
                // isSaved views that the click listeners read.
                localStationsAdapter = new StationsAdapter(mActivity, R.layout.row_stations, list,
                        new String[] { "_id", "name", "isSaved" },
                        new int[] { R.id.rowid, R.id.text1, R.id.isSaved });
            }
            if (c != null) {
                c.close();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (mLoadMore) {
                // The scroll position is saved before the request and restored after the rebuilt
                // adapter is set, so the user stays near the rows they were viewing.
                Parcelable state = mListView.onSaveInstanceState();
                appendStations(state);
            } else {
                loadRemoteStations();
            }
        }

        /**
         * Fetches the first mStart remote matches and shows them after the local ones. On any
         * failure it shows only the local matches, or the empty view when there are none.
         */
        private void loadRemoteStations() {
            // Uri.encode escapes the query itself; the later space replacement only affects the
            // rest of the URL.
            String url = BASE_URL_ALL_STATIONS + "?query=" + Uri.encode(mQuery);
            final String start = url + "&start=0";
            // Always starts at offset 0; with mStart at 30 the request is start=0&count=30.
            String newUrl = start + "&count=" + mStart;
            String escapedUrl = newUrl.replace(" ", "%20");

            Ion.with(mActivity, escapedUrl)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // on an exception show the local matches, or the empty view if there are none
                            if (e != null) {
                                // A failed request leaves the scroll listener off, so no load-more
                                // is possible until the next full load.
                                mProgressBar.setVisibility(View.GONE);
                                mListView.setEmptyView(mEmptyView);
                                mListView.setAdapter(localStationsAdapter);
                                mListView.setOnItemClickListener(new ItemClickListener(mActivity));
                                mListView.setOnItemLongClickListener(new ItemLongClickListener(mActivity));
                            } else {
                                // no success if NullPointer is caught
                                // => show default message ...
                                JsonElement success;
                                // A null result makes result.get throw; the list is then cleared
                                // and the empty view shown, and local matches are not shown.
                                try {
                                    success = result.get("success");
                                } catch (NullPointerException nlp) {
                                    mProgressBar.setVisibility(View.GONE);
                                    mListView.setEmptyView(mEmptyView);
                                    mListView.setAdapter(null);
                                    return;
                                }

                                if (success.getAsInt() == 1) {

                                    JsonArray stationArray = result.getAsJsonArray("stations");
                                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                                    for (JsonElement entry : stationArray) {
                                        JsonObject object = entry.getAsJsonObject();

                                        Map<String, String> content = new HashMap<String, String>();
                                        content.put("pid", object.get("pid").getAsString());
                                        content.put("name", object.get("name").getAsString());
                                        // Remote rows are marked "0", so tapping one takes the
                                        // network details path.
                                        content.put("isSaved", "0");

                                        list.add(content);
                                    }

                                    remoteStationsAdapter = new StationsAdapter(mActivity, R.layout.row_stations, list,
                                            new String[] { "pid", "name", "isSaved" },
                                            new int[] { R.id.rowid, R.id.text1, R.id.isSaved });

                                    // Local matches go in first, so they always come before the
                                    // remote ones.
                                    mMergeAdapter = new MergeAdapter();
                                    if (localStationsAdapter != null) {
                                        mMergeAdapter.addAdapter(localStationsAdapter);
                                    }

                                    mMergeAdapter.addAdapter(remoteStationsAdapter);
                                    mListView.setAdapter(mMergeAdapter);

                                    mListView.setOnItemClickListener(new ItemClickListener(mActivity));
                                    mListView.setOnItemLongClickListener(new ItemLongClickListener(mActivity));
                                    // Endless scrolling is enabled only after the remote page has
                                    // loaded successfully.
                                    mListView.setOnScrollListener(mEndlessScrollListener);
                                    mProgressBar.setVisibility(View.GONE);
                                } else {
                                    // When the API reports no success, the list falls back to
                                    // local matches only.
                                    mProgressBar.setVisibility(View.GONE);
                                    mListView.setEmptyView(mEmptyView);
                                    mListView.setAdapter(localStationsAdapter);
                                    mListView.setOnItemClickListener(new ItemClickListener(mActivity));
                                    mListView.setOnItemLongClickListener(new ItemLongClickListener(mActivity));
                                }
                            }
                        }
                    });
        }

        /**
         * Fetches the larger remote page for a load-more and rebuilds the merged adapter from
         * scratch, rather than adding rows to the existing one.
         */
        private void appendStations(final Parcelable state) {
            String url = BASE_URL_ALL_STATIONS + "?query=" + Uri.encode(mQuery);

            final String start = url + "&start=0";
            // mStart was already raised by the scroll listener, so this asks for every remote row
            // up to the new count, e.g. count=60 on the first load-more.
            String newUrl = start + "&count=" + mStart;
            String escapedUrl = newUrl.replace(" ", "%20");

            Ion.with(mActivity, escapedUrl)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                // Clearing the flag on failure lets a later scroll try again.
                                mIsLoadingMore = false;
                                return;
                            }
                            JsonElement success = result.get("success");

                            if (success.getAsInt() == 1) {

                                JsonArray stationArray = result.getAsJsonArray("stations");
                                List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                                for (JsonElement entry : stationArray) {
                                    JsonObject object = entry.getAsJsonObject();

                                    Map<String, String> content = new HashMap<String, String>();
                                    content.put("pid", object.get("pid").getAsString());
                                    content.put("name", object.get("name").getAsString());

                                    list.add(content);
                                }


                                remoteStationsAdapter = new StationsAdapter(mActivity, R.layout.row_stations, list,
                                        new String[] { "pid", "name" },
                                        new int[] { R.id.rowid, R.id.text1 });

                                mMergeAdapter = new MergeAdapter();
                                if (localStationsAdapter != null) {
                                    mMergeAdapter.addAdapter(localStationsAdapter);
                                }

                                mMergeAdapter.addAdapter(remoteStationsAdapter);
                                mListView.setAdapter(mMergeAdapter);

                                // The flag is cleared before the state is restored, so the next
                                // scroll to the end can trigger another load.
                                mIsLoadingMore = false;
                                // Restores the position saved in onPostExecute over the new
                                // adapter.
                                mListView.onRestoreInstanceState(state);
                            } else {
                                mIsLoadingMore = false;
                            }

                        }
                    });
        }

        // loads more stations when the list is scrolled to its end
        private final class EndlessScrollListener implements AbsListView.OnScrollListener {

            private int mCurrentScrollState;

            /**
             * Progress footer shown at the end of the list while a load-more request runs.
             */
            public final ProgressBar mFooterView;

            public EndlessScrollListener() {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mFooterView = (ProgressBar) inflater.inflate(R.layout.load_more_footer, mListView, false);
                // The footer spans the list width and is as tall as its content.
                mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // When every item fits on screen there is nothing to scroll to, so no footer is
                // kept.
                if (visibleItemCount == totalItemCount) {
                    mListView.removeFooterView(mFooterView);
                } else {
                    // True once the last visible item reaches the end: first 28 plus 7 visible is
                    // 35, which is at least the total of 35.
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                    // onScroll also fires with the state idle, such as during layout; requiring
                    // active scrolling keeps a load from starting without user input, and
                    // mIsLoadingMore blocks overlapping requests.
                    if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                        // we cannot load more than we got
                        if (mStart <= totalItemCount) {
                            mListView.addFooterView(mFooterView);
                            mIsLoadingMore = true;
                            // The count is raised before the task starts, because appendStations
                            // builds its URL from mStart.
                            mStart += 30;
                            new SearchTask(getActivity(), true).execute();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The stored state is used by onScroll to tell real scrolling from idle callbacks.
                mCurrentScrollState = scrollState;
                // Outside a load, any change in scroll state removes a footer left on the list.
                if (!mIsLoadingMore) {
                    mListView.removeFooterView(mFooterView);
                }
            }
        }
    }
}

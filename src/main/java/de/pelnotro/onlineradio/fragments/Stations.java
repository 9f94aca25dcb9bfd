/*
 * Shows the station browser: one list view that is reused for a main menu, several submenus,
 * remote station lists fetched as JSON with Ion, and the saved stations kept in the local stations
 * table. Navigation is a small state machine held in static fields. changeNavigation swaps in a
 * menu adapter and that menu's click listener, and each submenu listener calls getStations with a
 * fixed query string and modifier. Remote lists grow 30 rows at a time through
 * EndlessScrollListener and appendStations, which share mStart, mLastQuery and mLastModifier.
 * Tapping a station loads its details into StationDetails, stops any running stream and plays at
 * once when one-click play is enabled, while a long press opens a contextual action bar to
 * favorite, edit or delete it.
 */
package de.pelnotro.onlineradio.fragments;

import alt.android.os.AsyncTask;
import alt.android.os.CustomCrouton;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.pelnotro.onlineradio.FragmentHost;
import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.misc.adapters.SavedStationsAdapter;
import de.pelnotro.onlineradio.misc.adapters.StationsAdapter;
import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.SharedPrefs;
import de.pelnotro.onlineradio.utils.StationDetails;
import de.pelnotro.onlineradio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The views, the activity and the navigation state are static fields so the static nested
 * listeners, tasks and callbacks can reach them; each new view overwrites them, so they always
 * refer to the most recently created view.
 */
public class Stations extends Fragment {

    /**
     * Navigation ids stored in mCurrentNavigation and mLastNavigation and passed to
     * changeNavigation. In getNavigationList, SAVED, RECOMMENDED and any unlisted id all fall back
     * to the main menu strings.
     */
    public static final int MAIN_NAVIGATION = 0;
    public static final int SAVED_NAVIGATION = 1;
    public static final int RECOMMENDED_NAVIGATION = 2;
    public static final int LOCAL_NAVIGATION = 3;
    public static final int GENRE_NAVIGATION = 4;
    public static final int LANGUAGE_NAVIGATION = 5;
    public static final int LOCATION_NAVIGATION = 6;
    /**
     * Set in onCreateView and read later by listeners and Ion callbacks after the fragment method
     * has returned; they stay null until the first onCreateView runs.
     */
    private static Activity mActivity;
    private static ListView mListView;
    private static TextView mEmptyView;
    private static ProgressBar mProgressBar;
    /**
     * Lets onEvent keep the saved-list navigation through the next onStart, which otherwise resets
     * navigation to the main menu; onStart clears it again after one use.
     */
    private boolean mSkipOnStart = false;

    /**
     * Adapter of the last remote station list, rebuilt on each successful getStations or
     * appendStations answer.
     */
    private static StationsAdapter mStationsAdapterGlobal;

    /**
     * Number of remote rows requested as the count parameter. It starts at 30, changeNavigation
     * resets it to 30, each page load raises it by 30 and a failed load lowers it by 30 again.
     */
    private static int mStart = 30;
    /**
     * appendStations callbacks reach the loading flag and footer through this field, so it must be
     * set before any page load starts, which getStations does on success.
     */
    private static EndlessScrollListener mEndlessScrollListener;
    /**
     * Query string and modifier of the last getStations call, reused by the scroll listener so
     * every later page asks for the same list.
     */
    private static String mLastQuery;
    private static int mLastModifier;

    /**
     * Modifiers for getStations and appendStations, each picking the URL parameter that carries
     * the query, e.g. QUERY_GENRE gives genre= and QUERY_SELECTARG gives selectarg=.
     */
    private static final int QUERY_SEARCH = 0;
    private static final int QUERY_GENRE = 1;
    private static final int QUERY_COUNTRY = 2;
    private static final int QUERY_LANGUAGE = 3;
    private static final int QUERY_SELECTARG = 4;
    private static final int QUERY_RECOMMENDED = 5;

    /**
     * The list answer is read for a success number and a stations array of pid and name objects;
     * the details answer is read for success and a station array whose first element holds name,
     * description, weburl, url and codec.
     */
    private static final String BASE_URL_ALL_STATIONS = "http://radio-api.example/api/get_station_list.php";
    private static final String BASE_URL_STATION_DETAILS = "http://radio-api.example/api/get_station_details.php";
    // Contextual ActionBar
    private static ActionMode mActionMode;
    /**
     * Row view highlighted by the open action mode, kept so setSelected can clear it when
     * onDestroyActionMode passes no view.
     */
    private static View mSavedView;
    // Navigation
    private static int mCurrentNavigation = MAIN_NAVIGATION;
    /**
     * changeNavigation moves the current id into the last id before storing the new one; the menu
     * listeners set both ids directly, and submenu picks store 1337 as current, which matches none
     * of the constants above.
     */
    private static int mLastNavigation = MAIN_NAVIGATION;

    /**
     * Takes no arguments because all state lives in static fields.
     */
    public static Stations newInstance() {
        return new Stations();
    }

    /**
     * Inflates the layout, registers for refresh-saved posts and wires the list to the main menu's
     * click listener. Registration here pairs with the unregister in onDestroyView, so each
     * created view registers once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity();
        Utils.getRefreshSavedEventBus().register(this);

        View v = inflater.inflate(R.layout.fragment_stations, container, false);
        // Set before any listener exists, since MainItemClickListener, the long-click listener and
        // the error messages read mActivity rather than their own context.
        mActivity = getActivity();
        mListView = (ListView) v.findViewById(R.id.stations_listview);
        // start with main navigation
        mListView.setAdapter(getNaviStationsAdapter(context, MAIN_NAVIGATION));
        mListView.setOnItemClickListener(new MainItemClickListener(context));
        mEmptyView = (TextView) v.findViewById(R.id.emptyView);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    /**
     * Unregisters so posts made after the view is gone no longer call onEvent on this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.getRefreshSavedEventBus().unregister(this);
    }

    /**
     * Returns navigation to the main menu on each start unless onEvent asked to skip it once.
     * Example: after a delete while the saved list shows, onEvent sets the flag, so the next
     * onStart leaves SAVED_NAVIGATION in place, and the flag is cleared either way.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mSkipOnStart) {
            mCurrentNavigation = MAIN_NAVIGATION;
            mLastNavigation = MAIN_NAVIGATION;
        }
        mSkipOnStart = false;
    }

    /**
     * Receives refresh-saved posts such as the one delete makes, without reading the Integer
     * payload. It reloads the saved list through a new QueryTask only while that list is showing,
     * and sets mSkipOnStart so a following onStart does not reset to the main menu.
     */
    @SuppressWarnings("unused")
    public void onEvent(Integer event) {
        if (mCurrentNavigation == SAVED_NAVIGATION) {
            mSkipOnStart = true;
            mCurrentNavigation = SAVED_NAVIGATION;
            mLastNavigation = MAIN_NAVIGATION;
            new QueryTask(mActivity).execute();
        }
    }

    /**
     * Expose the static navigation ids to other classes; after a submenu pick the current id is
     * 1337 and the last id names that submenu.
     */
    public static int getLastNavigation() {
        return mLastNavigation;
    }

    public static int getCurrentNavigation() {
        return mCurrentNavigation;
    }

    /**
     * Turns the menu string array for navi into one map per entry under the key name, which
     * getNaviStationsAdapter binds to text1. Example: a three-entry array gives three single-key
     * maps in array order, so list positions match array indexes.
     */
    private static List<Map<String, String>> getNavigationList(Context context, int navi) {
        String[] array;

        switch (navi) {
            case SAVED_NAVIGATION:
            case MAIN_NAVIGATION:
            default:
                array = context.getResources().getStringArray(R.array.mainNavigationListItems);
                break;
            case LOCAL_NAVIGATION:
                array = context.getResources().getStringArray(R.array.localNavigationListItems);
                break;
            case GENRE_NAVIGATION:
                array = context.getResources().getStringArray(R.array.genreNavigationListItems);
                break;
            case LANGUAGE_NAVIGATION:
                array = context.getResources().getStringArray(R.array.languageNavigationListItems);
                break;
            case LOCATION_NAVIGATION:
                array = context.getResources().getStringArray(R.array.locationNavigationListItems);
                break;
        }

        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> content;
        for (String anArray : array) {
            content = new HashMap<>();
            content.put("name", anArray);
            list.add(content);
        }

        return list;
    }

    /**
     * Switches the shared list to the menu for navi, restarts paging at 30 rows and hides the
     * progress bar, then installs the click listener for that menu. Menus do not page, so the
     * scroll listener is removed for them, and the main menu also drops the long-click listener so
     * pressing a menu entry opens no action bar.
     */
    public static void changeNavigation(Activity activity, int navi) {
        mLastNavigation = mCurrentNavigation;
        mCurrentNavigation = navi;
        mListView.setAdapter(getNaviStationsAdapter(activity, navi));
        mStart = 30;
        mProgressBar.setVisibility(View.GONE);
        if (navi == MAIN_NAVIGATION) {
            mListView.setOnItemClickListener(new MainItemClickListener(activity));
            mListView.setOnItemLongClickListener(null);
            mListView.setOnScrollListener(null);
        } else if (navi == SAVED_NAVIGATION) {
            mListView.setOnItemClickListener(new StationsItemClickListener(activity));
            mListView.setOnItemLongClickListener(new StationsItemLongClickListener(activity, true));
        } else if (navi == RECOMMENDED_NAVIGATION) {
            mListView.setOnItemClickListener(new StationsItemClickListener(activity));
            mListView.setOnItemLongClickListener(new StationsItemLongClickListener(activity, false));
        } else if (navi == LOCAL_NAVIGATION) {
            mListView.setOnItemClickListener(new LocalItemClickListener(activity));
            mListView.setOnScrollListener(null);
        } else if (navi == GENRE_NAVIGATION) {
            mListView.setOnItemClickListener(new GenreItemClickListener(activity));
            mListView.setOnScrollListener(null);
        } else if (navi == LANGUAGE_NAVIGATION) {
            mListView.setOnItemClickListener(new LanguageItemClickListener(activity));
            mListView.setOnScrollListener(null);
        } else if (navi == LOCATION_NAVIGATION) {
            mListView.setOnItemClickListener(new LocationItemClickListener(activity));
            mListView.setOnScrollListener(null);
        }
    }

    /**
     * Menu rows bind only the name to text1 and carry no row id, so their listeners work from the
     * clicked position.
     */
    private static StationsAdapter getNaviStationsAdapter(Context context, int navi) {
        final StationsAdapter stationsAdapter = new StationsAdapter(context, R.layout.row_stations, getNavigationList(context, navi),
                new String[]{"name"},
                new int[]{R.id.text1});
        return stationsAdapter;
    }

    /**
     * Replaces the list with the first start rows of a remote query: it stores query and modifier
     * for paging, builds the URL, clears the list and shows the progress bar, then fills a new
     * adapter when Ion answers. The start argument is sent as count, with start fixed at 0, e.g.
     * Rock-Classic with QUERY_GENRE and 30 gives ?genre=Rock-Classic&start=0&count=30.
     */
    private static void getStations(final Activity activity, String query, int modifier, int start) {
        mLastQuery = query;
        mLastModifier = modifier;

        String url = BASE_URL_ALL_STATIONS;
        switch (modifier) {
            case QUERY_SEARCH:
                url = url + "?query=" + query;
                break;
            case QUERY_GENRE:
                url = url + "?genre=" + query;
                break;
            case QUERY_COUNTRY:
                url = url + "?country=" + query;
                break;
            case QUERY_LANGUAGE:
                url = url + "?lang=" + query;
                break;
            case QUERY_SELECTARG:
                url = url + "?selectarg=" + query;
                break;
            case QUERY_RECOMMENDED:
                url = url + "?recommended=" + query;
                break;
        }

        url = url + "&start=0";
        url = url + "&count=" + start;

        // Only spaces are escaped, e.g. Adult Contemporary becomes Adult%20Contemporary; other
        // characters of the query go into the URL unchanged.
        url = url.replace(" ", "%20");

        // Clearing the adapter removes the old rows, and hiding the empty view keeps it out of
        // sight during the load, since the callback attaches it again when the answer comes.
        mListView.setAdapter(null);
        mEmptyView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        Ion.with(activity, url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Whatever the answer, the progress bar goes; a list left without rows
                        // shows the empty view.
                        mProgressBar.setVisibility(View.GONE);
                        mListView.setEmptyView(mEmptyView);
                        // A network or parse error shows the alert message; the list stays without
                        // an adapter, so the empty view shows.
                        if (e != null) {
                            CustomCrouton.show(activity, R.string.error, CustomCrouton.ALERT);
                        } else {
                            JsonElement jsonElement;
                            // A null result object is reported like a network error and ends the
                            // callback.
                            try {
                                jsonElement = result.get("success");
                            } catch (NullPointerException ex) {
                                CustomCrouton.show(activity, R.string.error, CustomCrouton.ALERT);
                                return;
                            }
                            int success = jsonElement.getAsInt();
                            // Any success value other than 1 leaves the list empty with the empty
                            // view shown and installs no listeners.
                            if (success == 1) {
                                JsonArray result_array = result.getAsJsonArray("stations");
                                JsonObject result_object;

                                List<Map<String, String>> list = new ArrayList<>();

                                // Each station object must carry pid and name; pid goes to the
                                // hidden rowid view, where the click and long-click listeners read
                                // it back.
                                for (JsonElement result_element : result_array) {
                                    result_object = result_element.getAsJsonObject();

                                    Map<String, String> content = new HashMap<>();
                                    content.put("pid", result_object.get("pid").getAsString());
                                    content.put("name", result_object.get("name").getAsString());

                                    list.add(content);
                                }

                                mStationsAdapterGlobal = new StationsAdapter(activity, R.layout.row_stations, list,
                                        new String[]{"pid", "name"},
                                        new int[]{R.id.rowid, R.id.text1});

                                // Remote rows get the remote listeners: a click fetches details by
                                // pid and a long press opens the remote action menu. A fresh
                                // scroll listener with its loading flag false replaces any earlier
                                // one, so paging starts clean for this list.
                                mListView.setAdapter(mStationsAdapterGlobal);
                                mListView.setOnItemClickListener(new StationsItemClickListener(activity));
                                mListView.setOnItemLongClickListener(new StationsItemLongClickListener(activity, false));

                                mEndlessScrollListener = new EndlessScrollListener();
                                mListView.setOnScrollListener(mEndlessScrollListener);
                            }
                        }
                    }
                });
    }

    /**
     * Loads one remote station's details by pid into StationDetails. A running Mp3Service or
     * AacService is stopped first and the play button reset, and the stream progress indicator
     * shows until any answer arrives.
     */
    private static void getStationDetails(final Context context, String pid) {
        String url = BASE_URL_STATION_DETAILS + "?pid=" + pid;

        if (Utils.isMp3ServiceRunning(context)) {
            context.stopService(new Intent(context, Mp3Service.class));
            MainActivity.setPlayButtonImage(R.drawable.av_play);
        } else if (Utils.isAacServiceRunning(context)) {
            context.stopService(new Intent(context, AacService.class));
            MainActivity.setPlayButtonImage(R.drawable.av_play);
        }

        MainActivity.setStreamProgressVisibility(View.VISIBLE);

        Ion.with(context, url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        MainActivity.setStreamProgressVisibility(View.GONE);
                        if (e != null) {
                            CustomCrouton.show(mActivity, R.string.error, CustomCrouton.ALERT);
                        } else {
                            JsonElement jsonElement;
                            try {
                                jsonElement = result.get("success");
                            } catch (NullPointerException ex) {
                                CustomCrouton.show(mActivity, R.string.error, CustomCrouton.ALERT);
                                return;
                            }
                            int success = jsonElement.getAsInt();
                            // Only the first element of the station array is read; its url field
                            // becomes the stream URL and the codec is stored as given.
                            if (success == 1) {
                                JsonArray result_array = result.getAsJsonArray("station");
                                JsonElement result_element;
                                JsonObject result_object;

                                result_element = result_array.get(0);
                                result_object = result_element.getAsJsonObject();

                                StationDetails.setStationSelected(context, true);
                                StationDetails.setStationName(context, result_object.get("name").getAsString());
                                StationDetails.setStationDescription(context, result_object.get("description").getAsString());
                                StationDetails.setStationWebUrl(context, result_object.get("weburl").getAsString());
                                StationDetails.setStationStreamUrl(context, result_object.get("url").getAsString());
                                StationDetails.setStationCodec(context, result_object.get("codec").getAsString());

                                // The name is read back from StationDetails, so MainActivity shows
                                // exactly what was just stored.
                                MainActivity.setStreamName(StationDetails.getStationName(context));

                                // With one-click play on, playback starts right away; otherwise
                                // the station is only selected until the user presses play.
                                if (SharedPrefs.getOneClickPlayEnabled(context)) {
                                    MainActivity.play(context);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Loads the next page by asking again for rows 0 to start and replacing the adapter with the
     * longer list, then restores the scroll state captured when the load began. Example: the
     * second page has start 60, so up to 60 rows come back and replace the 30 shown. It builds the
     * URL as getStations does but changes neither mLastQuery nor the listeners.
     */
    private static void appendStations(final Activity activity, String query, int modifier, final int start,
                                       final Parcelable state) {

        String url = BASE_URL_ALL_STATIONS;
        switch (modifier) {
            case QUERY_SEARCH:
                url = url + "?query=" + query;
                break;
            case QUERY_GENRE:
                url = url + "?genre=" + query;
                break;
            case QUERY_COUNTRY:
                url = url + "?country=" + query;
                break;
            case QUERY_LANGUAGE:
                url = url + "?lang=" + query;
                break;
            case QUERY_SELECTARG:
                url = url + "?selectarg=" + query;
                break;
            case QUERY_RECOMMENDED:
                url = url + "?recommended=" + query;
                break;
        }

        url = url + "&start=0";
        url = url + "&count=" + start;

        url = url.replace(" ", "%20");

        Ion.with(activity, url)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Any answer ends this load and takes its footer away, also when the list
                        // stopped scrolling before it came; a failed one leaves the count as it was,
                        // so scrolling to the end asks again.
                        mEndlessScrollListener.mIsLoadingMore = false;
                        mListView.removeFooterView(mEndlessScrollListener.mFooterView);
                        if (e != null) {
                            // Takes back the increment the scroll listener made, e.g. 60 back to
                            // 30, so the next scroll to the end asks for the same count again.
                            mStart = start - 30;
                            CustomCrouton.show(activity, R.string.error, CustomCrouton.ALERT);
                        } else {
                            JsonElement jsonElement;
                            try {
                                jsonElement = result.get("success");
                            } catch (NullPointerException ex) {
                                mStart = start - 30;
                                CustomCrouton.show(activity, R.string.error, CustomCrouton.ALERT);
                                return;
                            }
                            int success = jsonElement.getAsInt();
                            if (success == 1) {
                                JsonArray result_array = result.getAsJsonArray("stations");
                                JsonObject result_object;

                                List<Map<String, String>> list = new ArrayList<>();

                                for (JsonElement result_element : result_array) {
                                    result_object = result_element.getAsJsonObject();

                                    Map<String, String> content = new HashMap<>();
                                    content.put("pid", result_object.get("pid").getAsString());
                                    content.put("name", result_object.get("name").getAsString());

                                    list.add(content);
                                }

                                mStationsAdapterGlobal = new StationsAdapter(activity, R.layout.row_stations, list,
                                        new String[]{"pid", "name"},
                                        new int[]{R.id.rowid, R.id.text1});

                                mListView.setAdapter(mStationsAdapterGlobal);

                                // Puts back the scroll state saved before the load, so after the
                                // adapter swap the view returns to the row the user had reached.
                                mListView.onRestoreInstanceState(state);
                            } else {
                                // A success value other than 1 also returns mStart to its earlier
                                // value and keeps the rows already shown.
                                mStart = start - 30;
                            }
                        }
                    }
                });
    }

    /**
     * Highlights or clears one row. A non-null v becomes the remembered row, a null v acts on the
     * row remembered from an earlier call, and with neither nothing happens. Transient state keeps
     * the ListView from recycling that row view for another position while it is highlighted and
     * is released when the highlight is cleared.
     */
    @SuppressWarnings("ConstantConditions")
    private static void setSelected(Context context, View v, boolean selected) {

        if (v != null || mSavedView != null) {
            View save = null;
            if (v != null) {
                mSavedView = v;
                save = mSavedView;
            } else if (mSavedView != null)
                save = mSavedView;

            if (selected) {
                ViewCompat.setHasTransientState(save, true);
                save.setBackgroundColor(context.getResources().getColor(R.color.holo_blue_light));
            } else {
                ViewCompat.setHasTransientState(save, false);
                save.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Stations Item Long Click Listener ( Contextual ActionBar )
    private static final class StationsItemLongClickListener implements ListView.OnItemLongClickListener {
        /**
         * mIsSaved picks the saved-station menu and database actions in the action mode and is
         * passed on unchanged.
         */
        private final Context mContext;
        private final boolean mIsSaved;

        public StationsItemLongClickListener(Context context, boolean isSaved) {
            mContext = context;
            mIsSaved = isSaved;
        }

        /**
         * Opens the contextual action bar for the pressed row, reading its row id and title from
         * the row's views. While a mode is open the press returns false, so it is not consumed and
         * no second mode starts.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                return false;
            }

            final String rowId = ((TextView) view.findViewById(R.id.rowid)).getText().toString();
            final String title = ((TextView) view.findViewById(R.id.text1)).getText().toString();

            mActionMode = mActivity.startActionMode(new StationsActionModeCallback(mContext, mIsSaved, rowId, title));
            // select item
            setSelected(mContext, view, true);

            return true;
        }
    }

    // Provides the callback for when the CAB is created, clicked or destroyed.
    private static final class StationsActionModeCallback implements ActionMode.Callback {
        /**
         * Holds what the action items need from the pressed row: the row id, which is a database
         * _id in the saved list and a server pid in remote lists, and the title shown in the bar.
         */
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

        /**
         * Saved rows get the contextual_saved menu and remote rows the contextual_remote menu.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();

            if (mIsSaved) {
                inflater.inflate(R.menu.contextual_saved, menu);
            } else
                inflater.inflate(R.menu.contextual_remote, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(mTitle);
            return true;
        }

        /**
         * Each handled item finishes the mode through the static mActionMode, which runs
         * onDestroyActionMode and clears the highlight. An edit with an empty row id shows the
         * error and returns false, leaving the mode open.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int id = item.getItemId();

            switch (id) {
                case R.id.cab_fav:
                    addFavorite(mContext, mRowId, mIsSaved);
                    mActionMode.finish();
                    return true;
                case R.id.cab_edit:
                    if (TextUtils.equals(mRowId, "")) {
                        CustomCrouton.show(mActivity, R.string.error, CustomCrouton.ALERT);
                    } else {
                        // Opens the edit screen in FragmentHost in update mode with the row id as
                        // an int; Integer.parseInt throws on a non-numeric id, so the id must be
                        // numeric here.
                        Intent i = new Intent(mContext, FragmentHost.class);
                        i.putExtra(Utils.INTENT_START_ID, Utils.START_ID_ADDEDITSTATION);
                        i.putExtra(Utils.INTENT_IS_INSERT, false);
                        i.putExtra(Utils.INTENT_ROW_ID, Integer.parseInt(mRowId));
                        mContext.startActivity(i);
                        mActionMode.finish();
                        return true;
                    }
                    break;
                case R.id.cab_delete:
                    delete(mContext, mRowId);
                    mActionMode.finish();
                    return true;
                default:
                    return false;
            }
            return false;
        }

        /**
         * Clears mActionMode so the next long press can open a new bar, and removes the highlight
         * from the remembered row.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            setSelected(mContext, null, false);
        }

        /**
         * For a saved row, sets fav to 1 only where it is 0, so rows with any other fav value stay
         * as they are. For a remote row, fetches its details by pid under a progress dialog and
         * inserts them as a new stations row with fav 2. Each path posts on the favorites refresh
         * bus once the database has changed.
         */
        private void addFavorite(Context context, String rowId, boolean isSaved) {
            if (isSaved) {
                Utils.getWritableDatabase(context).execSQL("UPDATE `stations` SET `fav`='1' WHERE `_id`=? AND `fav`='0'",
                        new Object[]{rowId});
                Utils.getRefreshFavoritesEventBus().post(0);
            } else {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.show();
                progressDialog.setTitle(context.getResources().getString(R.string.favoriteProgress_title));
                progressDialog.setMessage(context.getResources().getString(R.string.favoriteProgress_title));

                String url = BASE_URL_STATION_DETAILS + "?pid=" + rowId;

                Ion.with(context, url)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                progressDialog.dismiss();
                                if (e == null) {
                                    JsonElement jsonElement = result.get("success");
                                    int success = jsonElement.getAsInt();
                                    if (success == 1) {
                                        JsonArray result_array = result.getAsJsonArray("station");
                                        JsonElement result_element;
                                        JsonObject result_object;

                                        result_element = result_array.get(0);
                                        result_object = result_element.getAsJsonObject();

                                        ContentValues values = new ContentValues();
                                        values.put("name", result_object.get("name").getAsString());
                                        values.put("weburl", result_object.get("weburl").getAsString());
                                        values.put("streamurl", result_object.get("url").getAsString());
                                        values.put("codec", result_object.get("codec").getAsString());
                                        // The new row takes name, weburl, codec and the stream URL
                                        // from the url field of the details answer; the
                                        // description is not stored.
                                        values.put("fav", 2);

                                        Utils.getWritableDatabase(context).insert("stations", null, values);
                                        Utils.getRefreshFavoritesEventBus().post(0);
                                    } else {
                                        CustomCrouton.show(mActivity, R.string.error, CustomCrouton.ALERT);
                                    }
                                } else {
                                    CustomCrouton.show(mActivity, R.string.error, CustomCrouton.ALERT);
                                }
                            }
                        });
            }
        }

        /**
         * Deletes the saved row by _id and posts on the refresh-saved bus, which makes onEvent
         * reload the saved list when it is showing.
         */
        private void delete(Context context, String rowId) {
            Utils.getWritableDatabase(context).execSQL("DELETE FROM `stations` WHERE _id = ?", new Object[]{rowId});
            Utils.getRefreshSavedEventBus().post(0);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Stations Item Click Listener
    private static final class StationsItemClickListener implements ListView.OnItemClickListener {
        /**
         * Used for remote lists, where the hidden rowid view holds the server pid that getStations
         * bound there.
         */
        private final Context mContext;

        public StationsItemClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String pid = ((TextView) view.findViewById(R.id.rowid)).getText().toString();
            getStationDetails(mContext, pid);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Saved Stations Item Click Listener
    private static final class SavedStationsItemClickListener implements ListView.OnItemClickListener {
        /**
         * Used for the saved list, where the rowid view holds the database _id bound by QueryTask,
         * so details come from the local table.
         */
        private final Context mContext;

        public SavedStationsItemClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String rowid = ((TextView) view.findViewById(R.id.rowid)).getText().toString();
            new QueryDetailsTask(mContext, rowid).execute();
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Main Navigation Item Click Listener
    private static final class MainItemClickListener implements ListView.OnItemClickListener {
        private final Context mContext;

        public MainItemClickListener(Context context) {
            mContext = context;
        }

        /**
         * Positions follow the order of mainNavigationListItems: 0 loads saved stations from the
         * database, 1 fetches recommended stations with query 1, and 2 to 5 open the local, genre,
         * language and location menus. The first two set the navigation ids by hand instead of
         * calling changeNavigation, so mStart keeps its current value, and any other position does
         * nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    mCurrentNavigation = SAVED_NAVIGATION;
                    mLastNavigation = MAIN_NAVIGATION;
                    new QueryTask(mContext).execute();
                    break;

                case 1:
                    mCurrentNavigation = RECOMMENDED_NAVIGATION;
                    mLastNavigation = MAIN_NAVIGATION;
                    getStations(mActivity, "1", QUERY_RECOMMENDED, mStart);
                    break;

                case 2:
                    changeNavigation(mActivity, LOCAL_NAVIGATION);
                    break;

                case 3:
                    changeNavigation(mActivity, GENRE_NAVIGATION);
                    break;

                case 4:
                    changeNavigation(mActivity, LANGUAGE_NAVIGATION);
                    break;

                case 5:
                    changeNavigation(mActivity, LOCATION_NAVIGATION);
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Local Navigation Item Click Listener
    private static final class LocalItemClickListener implements ListView.OnItemClickListener {
        private final Context mContext;

        public LocalItemClickListener(Context context) {
            mContext = context;
        }

        /**
         * Each position sends a fixed selectarg query in the order of localNavigationListItems; a
         * position past 13 loads nothing but still stores the navigation ids.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurrentNavigation = 1337;
            mLastNavigation = LOCAL_NAVIGATION;
            switch (position) {
                case 0:
                    getStations(mActivity, "NDR", QUERY_SELECTARG, mStart);
                    break;
                case 1:
                    getStations(mActivity, "radiobremen", QUERY_SELECTARG, mStart);
                    break;
                case 2:
                    getStations(mActivity, "ffn", QUERY_SELECTARG, mStart);
                    break;
                case 3:
                    getStations(mActivity, "WDR", QUERY_SELECTARG, mStart);
                    break;
                case 4:
                    getStations(mActivity, "swr", QUERY_SELECTARG, mStart);
                    break;
                case 5:
                    getStations(mActivity, "mdr", QUERY_SELECTARG, mStart);
                    break;
                case 6:
                    getStations(mActivity, "bayernradio", QUERY_SELECTARG, mStart);
                    break;
                case 7:
                    getStations(mActivity, "antennebayernradio", QUERY_SELECTARG, mStart);
                    break;
                case 8:
                    getStations(mActivity, "orfradio", QUERY_SELECTARG, mStart);
                    break;
                case 9:
                    getStations(mActivity, "hr", QUERY_SELECTARG, mStart);
                    break;
                case 10:
                    getStations(mActivity, "sr", QUERY_SELECTARG, mStart);
                    break;
                case 11:
                    getStations(mActivity, "FFH", QUERY_SELECTARG, mStart);
                    break;
                case 12:
                    getStations(mActivity, "sunshine", QUERY_SELECTARG, mStart);
                    break;
                case 13:
                    getStations(mActivity, "rautemusik", QUERY_SELECTARG, mStart);
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Genre Navigation Item Click Listener
    private static final class GenreItemClickListener implements ListView.OnItemClickListener {
        /**
         * This field shadows the outer static mActivity inside this class, so requests use the
         * activity given at construction.
         */
        private final Activity mActivity;

        public GenreItemClickListener(Activity activity) {
            mActivity = activity;
        }

        /**
         * Positions 0 to 32 map to genre names in the order of genreNavigationListItems, so the
         * switch and the array must change together; any other position stores the navigation ids
         * but loads nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurrentNavigation = 1337;
            mLastNavigation = GENRE_NAVIGATION;
            switch (position) {
                case 0:
                    getStations(mActivity, "70s/80s", QUERY_GENRE, mStart);
                    break;
                case 1:
                    getStations(mActivity, "Adult Contemporary", QUERY_GENRE, mStart);
                    break;
                case 2:
                    getStations(mActivity, "Adult Standards / Nostalgia", QUERY_GENRE, mStart);
                    break;
                case 3:
                    getStations(mActivity, "Children", QUERY_GENRE, mStart);
                    break;
                case 4:
                    getStations(mActivity, "Classical", QUERY_GENRE, mStart);
                    break;
                case 5:
                    getStations(mActivity, "Dance/DJ", QUERY_GENRE, mStart);
                    break;
                case 6:
                    getStations(mActivity, "Easy Listening", QUERY_GENRE, mStart);
                    break;
                case 7:
                    getStations(mActivity, "Eclectic", QUERY_GENRE, mStart);
                    break;
                case 8:
                    getStations(mActivity, "Electronica", QUERY_GENRE, mStart);
                    break;
                case 9:
                    getStations(mActivity, "Electronica-Dance/DJ", QUERY_GENRE, mStart);
                    break;
                case 10:
                    getStations(mActivity, "Electronica-Drum and Bass", QUERY_GENRE, mStart);
                    break;
                case 11:
                    getStations(mActivity, "Electronica-Hard House", QUERY_GENRE, mStart);
                    break;
                case 12:
                    getStations(mActivity, "Electronica-House", QUERY_GENRE, mStart);
                    break;
                case 13:
                    getStations(mActivity, "Electronica-Techno", QUERY_GENRE, mStart);
                    break;
                case 14:
                    getStations(mActivity, "Electronica-Trance", QUERY_GENRE, mStart);
                    break;
                case 15:
                    getStations(mActivity, "Folk", QUERY_GENRE, mStart);
                    break;
                case 16:
                    getStations(mActivity, "Hit Radio - Rock/Top 40", QUERY_GENRE, mStart);
                    break;
                case 17:
                    getStations(mActivity, "Hits", QUERY_GENRE, mStart);
                    break;
                case 18:
                    getStations(mActivity, "Hot Adult Contemporary", QUERY_GENRE, mStart);
                    break;
                case 19:
                    getStations(mActivity, "Pop", QUERY_GENRE, mStart);
                    break;
                case 20:
                    getStations(mActivity, "Public Radio", QUERY_GENRE, mStart);
                    break;
                case 21:
                    getStations(mActivity, "Rap/Hip Hop", QUERY_GENRE, mStart);
                    break;
                case 22:
                    getStations(mActivity, "Rock", QUERY_GENRE, mStart);
                    break;
                case 23:
                    getStations(mActivity, "Rock-Alternative", QUERY_GENRE, mStart);
                    break;
                case 24:
                    getStations(mActivity, "Rock-Classic", QUERY_GENRE, mStart);
                    break;
                case 25:
                    getStations(mActivity, "Rock-Heavy Metal", QUERY_GENRE, mStart);
                    break;
                case 26:
                    getStations(mActivity, "Rock-Pop", QUERY_GENRE, mStart);
                    break;
                case 27:
                    getStations(mActivity, "Soul/RnB", QUERY_GENRE, mStart);
                    break;
                case 28:
                    getStations(mActivity, "Talk", QUERY_GENRE, mStart);
                    break;
                case 29:
                    getStations(mActivity, "Talk-Comedy", QUERY_GENRE, mStart);
                    break;
                case 30:
                    getStations(mActivity, "Talk-News", QUERY_GENRE, mStart);
                    break;
                case 31:
                    getStations(mActivity, "Talk-Public Radio", QUERY_GENRE, mStart);
                    break;
                case 32:
                    getStations(mActivity, "Variety", QUERY_GENRE, mStart);
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Language Navigation Item Click Listener
    private static final class LanguageItemClickListener implements ListView.OnItemClickListener {
        private final Activity mActivity;

        public LanguageItemClickListener(Activity activity) {
            mActivity = activity;
        }

        /**
         * Positions 0 to 7 map to language names in the order of languageNavigationListItems; any
         * other position stores the navigation ids but loads nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurrentNavigation = 1337;
            mLastNavigation = LANGUAGE_NAVIGATION;
            switch (position) {
                case 0:
                    getStations(mActivity, "Czech", QUERY_LANGUAGE, mStart);
                    break;
                case 1:
                    getStations(mActivity, "Dutch", QUERY_LANGUAGE, mStart);
                    break;
                case 2:
                    getStations(mActivity, "English", QUERY_LANGUAGE, mStart);
                    break;
                case 3:
                    getStations(mActivity, "French", QUERY_LANGUAGE, mStart);
                    break;
                case 4:
                    getStations(mActivity, "German", QUERY_LANGUAGE, mStart);
                    break;
                case 5:
                    getStations(mActivity, "Indonesian", QUERY_LANGUAGE, mStart);
                    break;
                case 6:
                    getStations(mActivity, "Romanian", QUERY_LANGUAGE, mStart);
                    break;
                case 7:
                    getStations(mActivity, "Russian", QUERY_LANGUAGE, mStart);
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Location Navigation Item Click Listener
    private static final class LocationItemClickListener implements AdapterView.OnItemClickListener {
        private final Activity mActivity;

        public LocationItemClickListener(Activity activity) {
            mActivity = activity;
        }

        /**
         * Positions 0 to 11 map to country names in the order of locationNavigationListItems; any
         * other position stores the navigation ids but loads nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mCurrentNavigation = 1337;
            mLastNavigation = LOCATION_NAVIGATION;
            switch (position) {
                case 0:
                    getStations(mActivity, "Austria", QUERY_COUNTRY, mStart);
                    break;
                case 1:
                    getStations(mActivity, "Czechia", QUERY_COUNTRY, mStart);
                    break;
                case 2:
                    getStations(mActivity, "France", QUERY_COUNTRY, mStart);
                    break;
                case 3:
                    getStations(mActivity, "Germany", QUERY_COUNTRY, mStart);
                    break;
                case 4:
                    getStations(mActivity, "Indonesia", QUERY_COUNTRY, mStart);
                    break;
                case 5:
                    getStations(mActivity, "Netherlands", QUERY_COUNTRY, mStart);
                    break;
                case 6:
                    getStations(mActivity, "Romania", QUERY_COUNTRY, mStart);
                    break;
                case 7:
                    getStations(mActivity, "Russia", QUERY_COUNTRY, mStart);
                    break;
                case 8:
                    getStations(mActivity, "Switzerland", QUERY_COUNTRY, mStart);
                    break;
                case 9:
                    getStations(mActivity, "United Kingdom", QUERY_COUNTRY, mStart);
                    break;
                case 10:
                    getStations(mActivity, "USA", QUERY_COUNTRY, mStart);
                    break;
                case 11:
                    getStations(mActivity, "Worldwide", QUERY_COUNTRY, mStart);
                    break;
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------

    private static final class QueryTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Loads the whole stations table into the list; mAdapter carries the adapter built in
         * doInBackground over to onPostExecute.
         */
        private final Context mContext;
        private SavedStationsAdapter mAdapter;

        public QueryTask(Context context) {
            mContext = context;
        }

        /**
         * Hides the empty view and shows the progress bar while the table is read.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mEmptyView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final Boolean... params) {
            Cursor c = requestCursor(mContext);

            List<Map<String, String>> list = new ArrayList<>();
            Map<String, String> content;

            // A null or empty cursor yields an empty list. Each row becomes a map of _id, name and
            // fav strings, with fav bound to the favInt view.
            if (c != null && c.moveToFirst()) {

                int idIndex = c.getColumnIndex("_id");
                int nameIndex = c.getColumnIndex("name");
                int favIndex = c.getColumnIndex("fav");

                do {
                    content = new HashMap<>();
                    content.put("_id", c.getString(idIndex));
                    content.put("name", c.getString(nameIndex));
                    content.put("fav", c.getString(favIndex));
                    list.add(content);
                }
                while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }

            mAdapter = new SavedStationsAdapter(mContext, R.layout.row_stations, list,
                    new String[]{"_id", "name", "fav"},
                    new int[]{R.id.rowid, R.id.text1, R.id.favInt});

            return true;
        }

        /**
         * With rows the adapter is shown, and with none the list is cleared and the empty view
         * attached. Either way the saved-list click and long-click listeners are installed, so
         * long presses open the saved menu.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mAdapter.getCount() > 0)
                mListView.setAdapter(mAdapter);
            else {
                mListView.setEmptyView(mEmptyView);
                mListView.setAdapter(null);
            }
            mListView.setOnItemClickListener(new SavedStationsItemClickListener(mContext));
            mListView.setOnItemLongClickListener(new StationsItemLongClickListener(mContext, true));

            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * With no selection and no order, every row comes back in whatever order the database
         * returns.
         */
        private Cursor requestCursor(Context context) {
            return Utils.getReadableDatabase(context).query("stations",
                    new String[]{"_id", "name", "fav"},
                    null, null, null, null, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static final class QueryDetailsTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Loads one saved station by _id into StationDetails, the local counterpart of
         * getStationDetails.
         */
        private final Context mContext;
        private final String mRowId;

        public QueryDetailsTask(Context context, String rowId) {
            mContext = context;
            mRowId = rowId;
        }

        /**
         * Stops any running stream and shows the stream progress before the lookup, as
         * getStationDetails does for remote stations.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (Utils.isMp3ServiceRunning(mContext)) {
                mContext.stopService(new Intent(mContext, Mp3Service.class));
                MainActivity.setPlayButtonImage(R.drawable.av_play);
            } else if (Utils.isAacServiceRunning(mContext)) {
                mContext.stopService(new Intent(mContext, AacService.class));
                MainActivity.setPlayButtonImage(R.drawable.av_play);
            }

            MainActivity.setStreamProgressVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(final Boolean... params) {
            Cursor c = requestCursor(mContext, mRowId);

            // Only the first matching row is used; weburl, streamurl and codec are copied as
            // stored.
            if (c != null && c.moveToFirst()) {

                StationDetails.setStationSelected(mContext, true);
                StationDetails.setStationName(mContext, c.getString(c.getColumnIndex("name")));
                StationDetails.setStationDescription(mContext, "null");
                StationDetails.setStationWebUrl(mContext, c.getString(c.getColumnIndex("weburl")));
                StationDetails.setStationStreamUrl(mContext, c.getString(c.getColumnIndex("streamurl")));
                StationDetails.setStationCodec(mContext, c.getString(c.getColumnIndex("codec")));
            }
            if (c != null) {
                c.close();
            }
            return true;
        }

        /**
         * Hides the progress indicator, shows the stored name and plays at once when one-click
         * play is enabled.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            MainActivity.setStreamProgressVisibility(View.GONE);
            MainActivity.setStreamName(StationDetails.getStationName(mContext));

            if (SharedPrefs.getOneClickPlayEnabled(mContext)) {
                MainActivity.play(mContext);
            }
        }

        /**
         * Selects by _id with a bound argument, so the id string reaches SQLite as a value rather
         * than as part of the SQL text.
         */
        private Cursor requestCursor(Context context, String rowId) {
            return Utils.getReadableDatabase(context).query("stations",
                    new String[]{"name", "weburl", "streamurl", "codec"},
                    "_id = ?", new String[]{rowId}, null, null, null);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Endless Scroll Listener for ListViews
    private static final class EndlessScrollListener implements AbsListView.OnScrollListener {
        /**
         * mFooterView is the spinner shown under the list while a page loads, mIsLoadingMore
         * blocks a second load until the appendStations callback clears it, and
         * mCurrentScrollState holds the last state from onScrollStateChanged.
         */
        public final ProgressBar mFooterView;
        public boolean mIsLoadingMore;
        private int mCurrentScrollState;

        /**
         * Inflates the footer against mListView for its layout params without attaching it, then
         * gives it AbsListView.LayoutParams as ListView rows need; mActivity and mListView must
         * already be set.
         */
        public EndlessScrollListener() {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFooterView = (ProgressBar) inflater.inflate(R.layout.load_more_footer, mListView, false);
            mFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Starts the next page when the last row comes into view during a scroll. If every row
         * already fits on screen there is nothing more to reveal, so the footer is removed and
         * nothing loads.
         */
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount, final int totalItemCount) {

            if (visibleItemCount == totalItemCount) {
                mListView.removeFooterView(mFooterView);
                return;
            }

            final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
            // Requiring a non-idle scroll state means calls made while the list is idle start no
            // load.
            if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {

                // Loads only while the list is at least as long as the rows last asked for.
                // Example: mStart 30 with 30 rows shown becomes 60 and asks for 60; if the server
                // returns 45, then 60 exceeds 45 and paging stops.
                if (mStart <= totalItemCount) {

                    mListView.addFooterView(mFooterView);

                    mIsLoadingMore = true;

                    // The increment happens before the request, and appendStations takes it back
                    // if the load fails.
                    mStart += 30;

                    // The list state is captured now, before the adapter is replaced, so the
                    // callback can return the user to this spot.
                    appendStations(mActivity, mLastQuery, mLastModifier, mStart, mListView.onSaveInstanceState());
                }
            }
        }

        /**
         * Records the state for onScroll and, when no page is loading, drops any footer left
         * behind.
         */
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            mCurrentScrollState = scrollState;

            if (!mIsLoadingMore)
                mListView.removeFooterView(mFooterView);
        }
    }
}

/*
 * Drives MainActivity through the list helpers shared from BrowseStationsTest and checks each
 * result twice: on screen, and in the stations table, which the tests fill and read directly
 * through Utils' databases. The expected rows show what the fav column holds: 0 for a plain saved
 * station, 1 for a favorited saved station and 2 for a favorited directory station. Contextual
 * actions are chosen on the ActionMode that the fragments keep in an mActionMode field, read by
 * reflection, so a long click must come before each chooseAction. Every test starts from reset app
 * statics and a running directory stub.
 */
package de.pelnotro.onlineradio;

import static de.pelnotro.onlineradio.BrowseStationsTest.chooseAction;
import static de.pelnotro.onlineradio.BrowseStationsTest.click;
import static de.pelnotro.onlineradio.BrowseStationsTest.croutonShows;
import static de.pelnotro.onlineradio.BrowseStationsTest.longClick;
import static de.pelnotro.onlineradio.BrowseStationsTest.name;
import static de.pelnotro.onlineradio.BrowseStationsTest.startMainActivity;
import static de.pelnotro.onlineradio.BrowseStationsTest.withDirectoryDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.pelnotro.onlineradio.fragments.Favorites;
import de.pelnotro.onlineradio.fragments.Stations;
import de.pelnotro.onlineradio.utils.SharedPrefs;
import de.pelnotro.onlineradio.utils.Utils;
import stubservers.StationDirectoryServer;

import java.util.ArrayList;

/**
 * Saved-station actions, favoriting a directory station, the Favorites tab and the
 * favourites migration from the legacy database.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @BeforeClass
    public static void startServers() {
        // Started once for the class, so that any directory request the screens make finds the
        // stub.
        StationDirectoryServer.start();
    }

    @Before
    public void resetStatics() {
        // Runs before every test, so that state held in app statics by an earlier test does not
        // carry into the counts asserted here.
        TestSupport.resetAppStatics();
    }

    @Test
    public void savedStationCanBeFavoritedEditedAndDeleted() {
        MainActivity activity = startMainActivity();
        // Inserted with fav 0 before the saved list is opened, so it appears there but not among
        // the favorites. The returned row id is what the edit intent must carry.
        long id = insert(activity, "My Stream", 0);
        ListView saved = stationsList(activity);
        ListView favorites = (ListView) activity.findViewById(R.id.favorites_listview);
        click(saved, 0); // Saved stations
        // The same ListView first lists navigation entries. Waiting for the station name at row 0
        // makes sure the long clicks below hit the station and not an entry.
        TestSupport.idleUntil(() -> saved.getAdapter() != null && "My Stream".equals(name(saved, 0)));

        longClick(saved, 0);
        chooseAction(stationsMode(), R.id.cab_fav);
        // The database changes at once (fav 0 becomes 1), but the favorites list refreshes later,
        // hence the wait after the assertion.
        assertEquals("[My Stream:1]", rows(activity));
        TestSupport.idleUntil(() -> favorites.getCount() == 1);

        longClick(saved, 0);
        chooseAction(stationsMode(), R.id.cab_edit);
        // Edit leaves the row alone and starts FragmentHost with the add/edit start id, insert set
        // to false and the row id.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHost.class.getName(), edit.getComponent().getClassName());
        assertEquals(Utils.START_ID_ADDEDITSTATION, edit.getIntExtra(Utils.INTENT_START_ID, -1));
        assertFalse(edit.getBooleanExtra(Utils.INTENT_IS_INSERT, true));
        assertEquals(id, edit.getIntExtra(Utils.INTENT_ROW_ID, -1));

        longClick(saved, 0);
        chooseAction(stationsMode(), R.id.cab_delete);
        // Delete removes the whole row instead of clearing fav, which leaves the table empty and
        // the saved list showing its empty view.
        assertEquals("[]", rows(activity));
        TestSupport.idleUntil(() -> activity.findViewById(R.id.emptyView).isShown());
    }

    @Test
    public void directoryStationIsFavoritedWithItsDetails() {
        MainActivity activity = startMainActivity();
        ListView stations = stationsList(activity);
        click(stations, 1); // Recommended
        TestSupport.idleUntil(() -> stations.getAdapter() != null);
        // Row 0 of Recommended comes from the directory stub.
        assertEquals("Nordwelle Eins", name(stations, 0));

        longClick(stations, 0);
        chooseAction(stationsMode(), R.id.cab_fav);
        ListView favorites = (ListView) activity.findViewById(R.id.favorites_listview);
        TestSupport.idleUntil(() -> favorites.getCount() == 1);
        assertEquals("Nordwelle Eins", name(favorites, 0));
        // Favoriting a directory station copies it into the local table with fav 2, together with
        // the stream URL and codec taken from the directory.
        assertEquals("[Nordwelle Eins:2:http://radio-api.example/streams/101.mp3:mp3]",
                query(activity, "SELECT name, fav, streamurl, codec FROM stations"));
    }

    @Test
    public void favoritesTabSelectsAndRemovesFavorites() {
        Context context = RuntimeEnvironment.getApplication();
        // The rows go in before the activity starts, so the first favorites load already sees
        // them.
        insert(context, "Saved Favorite", 1);
        insert(context, "Directory Favorite", 2);
        insert(context, "Only Saved", 0);
        MainActivity activity = startMainActivity();
        ListView favorites = (ListView) activity.findViewById(R.id.favorites_listview);
        TestSupport.idleUntil(() -> favorites.getAdapter() != null);
        // Only the two rows with a nonzero fav are listed; the fav 0 row stays out.
        assertEquals(2, favorites.getCount());

        click(favorites, 1);
        TextView streamName = (TextView) activity.findViewById(R.id.bottomStreamName);
        // Clicking a favorite selects it, and the player bar shows it by name. Row 1 is the second
        // favorite inserted.
        TestSupport.idleUntil(() -> "Directory Favorite".contentEquals(streamName.getText()));

        longClick(favorites, 0);
        // The action mode lives on the Favorites fragment instance, so it is looked up again after
        // each long click.
        chooseAction(favoritesMode(activity), R.id.cab_fav_delete);
        TestSupport.idleUntil(() -> favorites.getCount() == 1);
        longClick(favorites, 0);
        chooseAction(favoritesMode(activity), R.id.cab_fav_delete);
        TestSupport.idleUntil(() -> favorites.getCount() == 0);
        // What removal does depends on where the favorite came from: the saved station keeps its
        // row with fav reset to 0, the directory favorite (fav 2) is deleted, and the untouched
        // row stays.
        assertEquals("[Saved Favorite:0, Only Saved:0]", rows(activity));
        assertTrue(activity.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void legacyFavoritesAreMigratedOnceOnStart() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the legacy database with the current schema from DBHelper.create, then fills it
        // with one row for each fav value 0, 1 and 2.
        SQLiteDatabase legacy = new DBHelper.LegacyHelper(context).getWritableDatabase();
        new DBHelper(context).create(legacy);
        for (int fav = 0; fav <= 2; fav++) {
            ContentValues values = new ContentValues();
            values.put("name", "Old " + fav);
            values.put("streamurl", "http://old.example/" + fav);
            values.put("codec", "mp3");
            values.put("fav", fav);
            legacy.insert("stations", null, values);
        }
        // Closed before the activity starts, so the migration is the only user of the legacy
        // database.
        legacy.close();

        MainActivity activity = startMainActivity();
        ListView favorites = (ListView) activity.findViewById(R.id.favorites_listview);
        TestSupport.idleUntil(() -> favorites.getCount() == 2);
        // Only the legacy favorites (fav 1 and 2) arrive, both stored with fav 1; the fav 0 row is
        // dropped.
        assertEquals("[Old 1:1:http://old.example/1, Old 2:1:http://old.example/2]",
                query(activity, "SELECT name, fav, streamurl FROM stations"));
        // The preference flag records that the migration ran.
        assertTrue(SharedPrefs.getDatabaseUpdated(activity));

        // A second start with the flag set must not import again: the count stays at 2 instead of
        // growing to 4.
        MainActivity again = startMainActivity();
        ListView favoritesAgain = (ListView) again.findViewById(R.id.favorites_listview);
        TestSupport.idleUntil(() -> favoritesAgain.getAdapter() != null);
        assertEquals(2, favoritesAgain.getCount());
    }

    /**
     * Waits until the stations list has an adapter, because it is filled after startMainActivity
     * returns. Tests take the list from here before clicking any rows.
     */
    private static ListView stationsList(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.stations_listview);
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static ActionMode stationsMode() {
        // mActionMode is a static field on Stations, read after a long click has opened the mode.
        return ReflectionHelpers.getStaticField(Stations.class, "mActionMode");
    }

    private static ActionMode favoritesMode(MainActivity activity) {
        // Unlike Stations, Favorites keeps its mode in an instance field, so the fragment is
        // searched for among those the activity's manager holds.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Favorites) {
                return ReflectionHelpers.getField(fragment, "mActionMode");
            }
        }
        // Fails the test when no Favorites fragment is attached.
        throw new AssertionError("no Favorites fragment");
    }

    /**
     * Every row shares the same stream URL and codec; only name and fav differ. Returns the row id
     * from SQLiteDatabase.insert, or -1 if the insert failed.
     */
    private static long insert(Context context, String name, int fav) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("streamurl", "http://radio-api.example/streams/101.mp3");
        values.put("codec", "mp3");
        values.put("fav", fav);
        return Utils.getWritableDatabase(context).insert("stations", null, values);
    }

    private static String rows(Context context) {
        return query(context, "SELECT name, fav FROM stations");
    }

    /**
     * Renders each result row as its columns joined by ':' and the rows joined by ', ' inside
     * brackets. Two rows of (name, fav), A/1 and B/0, give [A:1, B:0]; an empty result gives []; a
     * NULL column prints as null.
     */
    private static String query(Context context, String sql) {
        StringBuilder out = new StringBuilder("[");
        try (Cursor c = Utils.getReadableDatabase(context).rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // A length above 1 means a row already follows the opening bracket, so the
                // separator goes before every row except the first.
                out.append(out.length() > 1 ? ", " : "");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(i > 0 ? ":" : "").append(c.getString(i));
                }
            }
        }
        return out.append("]").toString();
    }

    @Test
    public void listsStillRefreshAfterThePagerRecreatesTheirViews() {
        MainActivity activity = startMainActivity();
        stationsList(activity);
        FragmentManager manager = activity.getSupportFragmentManager();
        // Walks a copy, since the transactions below run against the manager whose fragment list
        // is being read.
        for (Fragment fragment : new ArrayList<>(manager.getFragments())) {
            // what the pager does with a page it lets go and later shows again
            manager.beginTransaction().detach(fragment).commit();
            // Executing at once makes the detach finish, dropping the fragment's view, before the
            // attach builds a new one.
            manager.executePendingTransactions();
            manager.beginTransaction().attach(fragment).commit();
            manager.executePendingTransactions();
        }
        ListView favorites = (ListView) activity.findViewById(R.id.favorites_listview);
        ListView saved = stationsList(activity);
        click(saved, 0); // Saved stations
        // With no saved rows yet, the saved list has no adapter; the wait confirms that the
        // recreated view switched to it.
        TestSupport.idleUntil(() -> saved.getAdapter() == null);

        insert(activity, "My Stream", 1);
        // Both refresh buses are posted by hand after the insert. The new row reaches the lists
        // only if bus events update the recreated views rather than the ones dropped by the
        // detach.
        Utils.getRefreshFavoritesEventBus().post(0);
        Utils.getRefreshSavedEventBus().post(0);
        TestSupport.idleUntil(() -> favorites.getCount() == 1 && saved.getAdapter() != null);
        assertEquals("My Stream", name(saved, 0));
    }

    @Test
    public void failedDirectoryFavoriteClosesItsProgressAndShowsError() {
        MainActivity activity = startMainActivity();
        ListView stations = stationsList(activity);
        click(stations, 1); // Recommended
        TestSupport.idleUntil(() -> stations.getAdapter() != null);
        longClick(stations, 0);
        // Inside withDirectoryDown the directory cannot be reached, so the favoriting request
        // fails.
        withDirectoryDown(activity, () -> {
            chooseAction(stationsMode(), R.id.cab_fav);
            TestSupport.idleUntil(() -> croutonShows(activity, activity.getString(R.string.error)));
        });
        // The progress dialog opened for the request must be closed after the failure, and no row
        // may be written.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[]", rows(activity));
    }
}

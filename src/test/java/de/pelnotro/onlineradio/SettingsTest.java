/*
 * Robolectric tests of the settings screen, Preferences. Each test seeds the app's database,
 * shared preferences or search history, then opens the screen with open() and taps a row with
 * click(). It then idles the main looper with TestSupport.idleUntil until the effect shows, such
 * as a crouton, changed table rows or a started service. setUp clears the app's static fields
 * first, since they would otherwise carry one test's database helper and selection into the next.
 * The static helpers at the end keep no state of their own, so other test classes can call them
 * too.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.pelnotro.onlineradio.misc.RecentSuggestionsProvider;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.SharedPrefs;
import de.pelnotro.onlineradio.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubservers.StationDirectoryServer;

/** Settings: one-click play, reset, migrate all, clear search history, the multi-pane layout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application; JUnit makes a new test instance, and so a fresh field, for
     * every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() {
        // Started once before any test of the class, not once per test.
        StationDirectoryServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Must run before anything opens the database, so that Utils builds a new helper over this
        // test's files instead of reusing the last test's one.
        TestSupport.resetAppStatics();
    }

    @Test
    public void menuSettingsOneClickPlayStartsPlaybackOnSelect() {
        // fav 0 puts the station in the saved list, which the test later expects to hold exactly
        // this one row.
        saveStation("Own FM", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Robolectric only records the started intent, so the test builds Preferences from it
        // itself and keeps both activities alive side by side.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        Preferences prefs = Robolectric.buildActivity(Preferences.class, settings).setup().get();
        // One-click play starts out off.
        assertFalse(((CheckBoxPreference) prefs.findPreference("onClickPlay_pref")).isChecked());

        ListView list = (ListView) main.findViewById(R.id.stations_listview);
        // The navigation adapter is set asynchronously, so the test waits for it and keeps it, to
        // tell later when the list has switched.
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        ListAdapter navigation = list.getAdapter();
        list.performItemClick(null, 0, 0); // Saved stations
        // Waiting for a different adapter with one row proves that the saved-stations list has
        // replaced the navigation entries.
        TestSupport.idleUntil(() -> list.getAdapter() != navigation && list.getAdapter().getCount() == 1);
        selectFirst(main, list);
        // With one-click play off, selecting a station only shows it in the bottom bar and starts
        // no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The box is toggled in the separate Preferences activity; the main activity sees the
        // change because the choice is stored in shared preferences.
        click(prefs, "onClickPlay_pref");
        assertTrue(SharedPrefs.getOneClickPlayEnabled(app));
        selectFirst(main, list);
        // getNextStartedService takes the intent off Robolectric's queue, so the null check above
        // left nothing behind that could match here.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Mp3Service.class.getName(), play.getComponent().getClassName());
        assertEquals("Own FM", play.getStringExtra("stationName"));
    }

    @Test
    public void resetDatabaseAfterConfirm() {
        // One favourite (fav 1) and one own station, so the reset must clear both kinds of row.
        saveStation("Fav FM", 1);
        saveStation("Own FM", 0);
        Preferences prefs = open().get();
        click(prefs, "resetData_pref");
        // Nothing is deleted until the confirmation's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success crouton marks the end of the reset, so the table is only read after it
        // appears.
        awaitCrouton(prefs, R.string.resetSuccessful);
        assertEquals(new ArrayList<String>(), stationNames());
    }

    @Test
    public void migrateAllFromLegacyDatabaseThenDisabled() {
        // The migration reads from a database file named "Online Radio" that holds the older
        // stations table.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Online Radio"), null);
        legacy.execSQL("CREATE TABLE stations (_id integer primary key, name text, weburl text, streamurl text,"
                + " codec text, fav integer)");
        // Three rows with fav 1, 2 and 0; the expected result keeps only the first two, in _id
        // order.
        legacy.execSQL("INSERT INTO stations (name, streamurl, codec, fav) VALUES"
                + " ('Old One', 'http://a', 'mp3', 1), ('Old Two', 'http://b', 'aac', 2), ('Not Kept', 'http://c', 'mp3', 0)");
        legacy.close();
        Preferences prefs = open().get();
        assertTrue(prefs.findPreference("migrateAll_pref").isEnabled());
        click(prefs, "migrateAll_pref");
        // The migration finishes asynchronously; the stored flag getAllMigrated turning true marks
        // its end.
        TestSupport.idleUntil(() -> SharedPrefs.getAllMigrated(app));
        assertEquals(Arrays.asList("Old One", "Old Two"), stationNames());
        assertFalse(prefs.findPreference("migrateAll_pref").isEnabled());
        // A newly opened screen reads the flag as well, so the row stays disabled after the
        // activity is recreated.
        assertFalse(open().get().findPreference("migrateAll_pref").isEnabled());
    }

    @Test
    public void clearSearchHistory() {
        // saveRecentQuery writes through the content provider on a background thread, hence the
        // wait for the row to appear.
        new SearchRecentSuggestions(app, RecentSuggestionsProvider.AUTHORITY, RecentSuggestionsProvider.MODE)
                .saveRecentQuery("jazz", null);
        TestSupport.idleUntil(() -> suggestions() == 1);
        Preferences prefs = open().get();
        click(prefs, "clearSearchHistory_pref");
        // The crouton appears once the history is cleared, so the count is only checked after it.
        awaitCrouton(prefs, R.string.searchHistoryCleared_crouton);
        assertEquals(0, suggestions());
    }

    /**
     * sw600dp makes the screen wide enough for headers and a fragment side by side; its list then
     * holds headers, so click() cannot be used on it.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void multiPaneHeaderFragmentsFillThePreferences() {
        // Set before opening, so the general fragment must read the stored value to show the box
        // checked.
        SharedPrefs.setOneClickPlayEnabled(app, true);
        Preferences prefs = open().get();
        assertTrue(((CheckBoxPreference) shownFragment(prefs, Preferences.GeneralFragment.class)
                .findPreference("onClickPlay_pref")).isChecked());
        // The header at position 2 opens the content fragment; idling runs the fragment
        // transaction before the fragment is looked up.
        prefs.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null summary into "null", so a missing summary fails the
        // comparison instead of throwing.
        assertEquals("Internal storage", String.valueOf(shownFragment(prefs, Preferences.ContentFragment.class)
                .findPreference("backupLocation_pref").getSummary()));
    }

    /**
     * Returns the first visible fragment of the type among those the activity's fragment manager
     * holds, and fails the test when none is shown.
     */
    private static PreferenceFragment shownFragment(Activity activity, Class<?> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return (PreferenceFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void selectFirst(MainActivity main, ListView list) {
        TextView name = (TextView) main.findViewById(R.id.bottomStreamName);
        // Cleared first, so the wait below can only be met by this selection and not by text left
        // from an earlier one.
        name.setText("");
        // Passes a row view made by the adapter, unlike the navigation click above, which passes
        // null.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.idleUntil(() -> "Own FM".equals(name.getText().toString()));
    }

    private int suggestions() {
        // Counts the rows behind the provider's suggestions URI; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://" + RecentSuggestionsProvider.AUTHORITY + "/suggestions"), null, null, null, null)) {
            return c.getCount();
        }
    }

    // ---- shared with BackupTest ----

    /** App statics that outlive a test under Robolectric (the helper holds the previous test's files). */
    static ActivityController<Preferences> open() {
        // setup() runs create, start and resume and makes the window visible; the controller is
        // returned so a caller can still drive later lifecycle steps.
        return Robolectric.buildActivity(Preferences.class).setup();
    }

    /** Taps the preference's row in the single-pane list. */
    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Searches the adapter's items for the key, skipping any item that is not a Preference,
        // and clicks the first match.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles so that work the click posts, such as showing a dialog, is done before the
                // caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row of the current list has the key.
        fail("no preference " + key);
    }

    /** Opens the backup location list and picks the entry with the value. */
    static void choose(PreferenceActivity activity, String value) {
        click(activity, "backupLocation_pref");
        // The value's position among the entry values is also its row index in the choice dialog.
        int index = Arrays.asList(((ListPreference) activity.findPreference("backupLocation_pref")).getEntryValues())
                .indexOf(value);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the crouton with the text, then clears it so the next one can show. */
    static void awaitCrouton(Activity activity, int resId) {
        String text = activity.getString(resId);
        // The crouton is only found if it is attached inside this activity's window.
        TestSupport.idleUntil(() -> TestSupport.showsText(activity.getWindow().getDecorView(), text));
        // Cancelling empties Crouton's queue; the idle that follows runs the removal.
        Crouton.cancelAllCroutons();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void saveStation(String name, int fav) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Every station gets the same stream URL and codec; only the name and fav differ.
        values.put("streamurl", "http://radio-api.example/streams/101.mp3");
        values.put("codec", "mp3");
        values.put("fav", fav);
        // Goes through Utils' helper, which resetAppStatics clears, so the row lands in this
        // test's database.
        Utils.getWritableDatabase(RuntimeEnvironment.getApplication()).insert("stations", null, values);
    }

    static List<String> stationNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = Utils.getReadableDatabase(RuntimeEnvironment.getApplication())
                .query("stations", new String[] {"name"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}

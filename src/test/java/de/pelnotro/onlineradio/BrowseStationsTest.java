/*
 * Walks MainActivity's station list through the directory served by StationDirectoryServer: menu
 * levels, genre lists, loading more on scroll, and Back navigation. It also covers selecting a
 * station, empty and failed directory answers, and the ids of SavedStationsAdapter. The list view
 * is reused for every level, so each test clicks rows by position and waits for the adapter to be
 * replaced. The static helpers are shared with other tests: they click rows built through the
 * adapter, take the server down for a block of steps, and find Crouton messages.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelnotro.onlineradio.misc.adapters.SavedStationsAdapter;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubservers.StationDirectoryServer;

/** Browsing the directory, selecting a directory station, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStationsTest {

    private MainActivity activity;
    private ListView list;

    @BeforeClass
    public static void startServers() {
        // Started once for the class; withDirectoryDown restarts it after each outage.
        StationDirectoryServer.start();
    }

    @Before
    public void startMain() {
        TestSupport.resetAppStatics();
        activity = startMainActivity();
        list = (ListView) activity.findViewById(R.id.stations_listview);
        // The first list is filled asynchronously, so the setup waits for its adapter before any
        // test clicks a row.
        TestSupport.idleUntil(() -> list.getAdapter() != null);
    }

    @Test
    public void browsesGenreStationsLoadsMoreOnScrollAndBacksUp() {
        click(list, 3); // Genres
        assertEquals(activity.getResources().getStringArray(R.array.genreNavigationListItems).length, list.getCount());
        assertEquals("Pop", name(list, 19));
        click(list, 19);
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        // The genre's first page holds 30 stations.
        assertEquals(30, list.getCount());
        assertEquals("Nordwelle Eins", name(list, 0));

        dragToBottom(list);
        // Scrolling to the end loads three more stations, 33 in all. The footer row shown while
        // loading is counted by getCount, so it is subtracted.
        TestSupport.idleUntil(() -> list.getCount() - list.getFooterViewsCount() == 33);
        assertEquals("Pop Parade 31", name(list, 32));

        // Each Back goes up one level: genre stations to genres (Pop still at 19), genres to the
        // 6-item top list, and the top list finishes the activity.
        activity.onBackPressed();
        assertEquals("Pop", name(list, 19));
        activity.onBackPressed();
        assertEquals(6, list.getCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectingStationShowsItsNameAndOneClickPlayStartsIt() {
        activity.findViewById(R.id.bottomPlayButton).performClick();
        // Play with no station selected shows only a message and starts no service.
        TestSupport.idleUntil(() -> croutonShows(activity, activity.getString(R.string.no_station_selected)));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // With one-click play on, selecting a station starts its service at once, with the
        // station's stream URL.
        SharedPrefs.setOneClickPlayEnabled(activity, true);
        click(list, 1); // Recommended
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        click(list, 0);
        TextView streamName = (TextView) activity.findViewById(R.id.bottomStreamName);
        TestSupport.idleUntil(() -> "Nordwelle Eins".contentEquals(streamName.getText()));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(Mp3Service.class.getName(), service.getComponent().getClassName());
        assertEquals("http://radio-api.example/streams/101.mp3", service.getStringExtra("streamUrl"));
    }

    @Test
    public void emptyGenreListsNothingAndUnreachableDirectoryShowsError() {
        click(list, 3);
        click(list, 8); // Electronica: no stations, the directory answers success 0
        long end = System.currentTimeMillis() + 500;
        // Waits half a second of wall time so that the directory's empty answer has been handled
        // before the checks.
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        // An empty answer leaves the list without an adapter and shows no error message.
        assertNull(list.getAdapter());
        assertFalse(croutonShows(activity, activity.getString(R.string.error)));

        withDirectoryDown(activity, () -> {
            // Back first, so the click on position 19 lands in the genre list.
            activity.onBackPressed();
            click(list, 19);
            TestSupport.idleUntil(() -> croutonShows(activity, activity.getString(R.string.error)));
        });
    }

    /** Runs the steps while the directory server is down, so its requests fail. */
    static void withDirectoryDown(Activity activity, Runnable steps) {
        // Ion connects to all of a host's addresses by default and then reports a refused
        // connection only at its 30 s timeout; one address reports it at once.
        Ion.getDefault(activity).getHttpClient().getSocketMiddleware().setConnectAllAddresses(false);
        StationDirectoryServer.stop();
        try {
            steps.run();
        } finally {
            // The finally block restarts the server and restores the default even if the steps
            // fail, because later tests in the class rely on the server started once.
            StationDirectoryServer.start();
            Ion.getDefault(activity).getHttpClient().getSocketMiddleware().setConnectAllAddresses(true);
        }
    }

    /** Statics of the app and its libraries outlive a test under Robolectric. */
    static MainActivity startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    static void longClick(ListView list, int position) {
        // The long-click listener is called directly, with the same arguments a touch would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
    }

    /** Picks an item of the open contextual action bar, through the mode's own menu. */
    static void chooseAction(ActionMode mode, int itemId) {
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
    }

    static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text1)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // A new row is built from the adapter with no view to reuse, so rows off screen, such as
        // position 32, can be read too.
        return list.getAdapter().getView(position, null, list);
    }

    /** Crouton adds its message to the activity's content, after the activity's own layout. */
    static boolean croutonShows(Activity activity, String text) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Index 0 is skipped.
        for (int i = 1; i < content.getChildCount(); i++) {
            if (TestSupport.showsText(content.getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Finger drags from the bottom of the list to its top until its last row shows. */
    private static void dragToBottom(ListView list) {
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 1;
        // At most ten drags. Each goes down at the bottom edge, moves halfway, then to the top,
        // and lifts; it stops once the last row is visible.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y / 2, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 1, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 1, 0));
            // Idling after each drag lets the scroll and any load-more callback run before the
            // loop checks the last visible position again.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void emptyOrFailedStationListHidesProgressAndShowsEmptyView() {
        View progress = activity.findViewById(R.id.progressBar);
        View empty = activity.findViewById(R.id.emptyView);
        click(list, 3);
        click(list, 8); // Electronica: the directory answers success 0
        // An empty answer hides the progress bar and shows the empty view.
        TestSupport.idleUntil(empty::isShown);
        assertFalse(progress.isShown());

        activity.onBackPressed();
        withDirectoryDown(activity, () -> {
            click(list, 19);
            TestSupport.idleUntil(() -> croutonShows(activity, activity.getString(R.string.error)));
        });
        // A failed request leaves the same state as an empty one: the empty view shown and the
        // progress bar hidden.
        assertTrue(empty.isShown());
        assertFalse(progress.isShown());
    }

    @Test
    public void savedStationIdsHoldAfterARemovalAndAnAddition() {
        List<Map<String, String>> rows = new ArrayList<>(List.of(Map.of("name", "Alpha"), Map.of("name", "Beta")));
        SavedStationsAdapter adapter = new SavedStationsAdapter(RuntimeEnvironment.getApplication(),
                R.layout.row_stations, rows, new String[]{"name"}, new int[]{R.id.text1});
        // Ids do not follow positions: after removing Alpha (id 0), Beta keeps id 1 at position 0,
        // and the added Gamma gets id 2, not 1.
        adapter.removeItem(0);
        adapter.addItems(List.of(Map.of("name", "Gamma")));
        assertEquals(1, adapter.getItemId(0));
        assertEquals(2, adapter.getItemId(1));
    }
}

/*
 * Opens SearchActivity with ACTION_SEARCH intents and checks the merged result list, where local
 * rows from the stations table come first, marked as saved, followed by rows from the directory
 * stub. Tapping a row selects that station for the main activity's player bar and finishes the
 * search; a long press plus the fav action stores a favorite. The helpers read the list through
 * its unwrapped adapter, and read the database and the recent-suggestions provider directly.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import de.pelnotro.onlineradio.utils.StationDetails;
import de.pelnotro.onlineradio.utils.Utils;
import stubservers.StationDirectoryServer;

/** Search from an ACTION_SEARCH intent. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void startServers() {
        StationDirectoryServer.start();
    }

    @Before
    public void freshDatabase() {
        // Each test starts from reset statics, so rows saved by one test are not listed in
        // another.
        TestSupport.resetAppStatics();
    }

    @Test
    public void queryIsSuggestedLocalAndDirectoryRowsMergeAndTapSelects() {
        // Started first, so the selection made in the search shows on its player bar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        save("Rock", "http://radio-api.example/streams/112.mp3");

        SearchActivity search = search("rock");
        ListView list = (ListView) search.findViewById(R.id.stations_listview);
        // The saved Rock row leads with its star, followed by the two directory matches.
        assertEquals("Rock*|Rock Harbour|Nusantara Classic Rock|", names(list));
        // The query is recorded as a recent suggestion, which happens asynchronously.
        TestSupport.idleUntil(() -> suggestions().contains("rock|"));

        tap(search, 0);
        assertEquals("Rock", ((TextView) main.findViewById(R.id.bottomStreamName)).getText().toString());
        // Row 0 is the saved station, so its own stream URL is the one selected.
        assertEquals("http://radio-api.example/streams/112.mp3", StationDetails.getStationStreamUrl(main));

        // A new search screen is opened, since the tap finished the previous one.
        tap(search("rock"), 1);
        assertEquals("Rock Harbour", ((TextView) main.findViewById(R.id.bottomStreamName)).getText().toString());
        assertEquals("http://radio-api.example/streams/111.mp3", StationDetails.getStationStreamUrl(main));
    }

    @Test
    public void longPressFavoritesSavedAndDirectoryStations() {
        save("Rock", "http://radio-api.example/streams/112.mp3");
        SearchActivity search = search("rock");
        // Favoriting the saved row marks it in place; favoriting the directory row adds a new row.
        favorite(search, 0);
        favorite(search, 1);
        TestSupport.idleUntil(() -> query("count(*)").equals("2\n"));
        // In _id order: the saved row, now with fav 1, then the directory station, inserted with
        // fav 2 and its directory stream URL and codec.
        assertEquals("Rock|http://radio-api.example/streams/112.mp3|mp3|1\n"
                + "Rock Harbour|http://radio-api.example/streams/111.mp3|mp3|2\n",
                query("name || '|' || streamurl || '|' || codec || '|' || fav"));
    }

    @Test
    public void loadingMoreKeepsTheLocalRowsAndTheQueryThenEnds() {
        save("Pop Parade", "http://radio-api.example/streams/201.mp3");
        SearchActivity search = search("pop parade");
        search("rock"); // a second search screen
        ListView list = (ListView) search.findViewById(R.id.stations_listview);
        // One local row plus the first directory page.
        assertEquals(31, adapter(list).getCount());
        // Kept so the test can tell when loading more replaces the adapter.
        ListAdapter first = adapter(list);

        list.fling(20000); // a scroll in progress
        // The fling leaves a scroll running while the list is moved to its end, which asks for the
        // next page.
        list.scrollListBy(100000);
        TestSupport.idleUntil(() -> adapter(list) != first);
        // One more row arrives, and the local row is still first.
        assertEquals(32, adapter(list).getCount());
        assertTrue(names(list).startsWith("Pop Parade*|Pop Parade 01|"));
        list.fling(-20000); // the next scroll takes the loading footer away
        TestSupport.idleUntil(() -> list.getFooterViewsCount() == 0);
    }

    @Test
    public void failingDirectoryLeavesSelectionAndFavoritesAloneAndEndsEveryProgress() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (byte[] answer : new byte[][]{{}, "{\"success\":0}".getBytes()}) { // an error, then no success
            SearchActivity search = search("pop parade");
            ListView list = (ListView) search.findViewById(R.id.stations_listview);
            AtomicInteger answered = new AtomicInteger();
            StationDirectoryServer.stop();
            // Stands in for the stub on the same host and port, so the app's requests reach it.
            HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("radio-api.example"), 80), 0);
            failing.createContext("/", exchange -> {
                // An empty answer is sent as status 500 with no body (length -1); the other answer
                // as status 200 with its bytes.
                exchange.sendResponseHeaders(answer.length == 0 ? 500 : 200, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
                // Counted so the test can wait until all three requests, for the selection, the
                // favorite and the next page, have been answered.
                answered.incrementAndGet();
            });
            failing.start();
            try {
                list.performItemClick(adapter(list).getView(0, null, list), 0, 0);
                favorite(search, 0);
                list.fling(20000); // loads more
                list.scrollListBy(100000);
                // Also waits until Ion holds no pending request for this activity, so that every
                // failure has been handled.
                TestSupport.idleUntil(() -> answered.get() == 3 && Ion.getDefault(search).getPendingRequestCount(search) == 0);
            } finally {
                failing.stop(0);
                // Runs even when the wait fails, restoring the stub for later iterations and
                // tests.
                StationDirectoryServer.start();
            }
            // A failed selection keeps the search open, stores no row and hides both the player
            // bar's progress and the favoriting dialog.
            assertFalse(search.isFinishing());
            assertEquals("", query("name"));
            assertEquals(View.GONE, main.findViewById(R.id.bottomStreamProgress).getVisibility());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            list.fling(-20000); // the next scroll takes the loading footer away
            TestSupport.idleUntil(() -> list.getFooterViewsCount() == 0);
        }
    }

    @Test
    public void replacedSearchLeavesTheRefreshBus() {
        SearchActivity search = search("rock");
        Fragment first = search.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
        // A new query on the same activity replaces the result fragment.
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pop"));
        search.getSupportFragmentManager().executePendingTransactions();
        // The replaced fragment must no longer receive refresh events.
        assertFalse(Utils.getRefreshSearchEventBus().isRegistered(first));
    }

    private static void favorite(SearchActivity search, int position) {
        ListView list = (ListView) search.findViewById(R.id.stations_listview);
        View row = adapter(list).getView(position, null, list);
        // Calls the long-click listener directly with a freshly built row, then clicks the fav
        // action that the contextual bar shows.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        search.findViewById(R.id.cab_fav).performClick();
    }

    private static String query(String columns) {
        // Returns the first column of each row in _id order, each followed by a newline; an empty
        // table gives an empty string.
        Cursor c = Utils.getReadableDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT " + columns + " FROM stations ORDER BY _id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(0)).append('\n');
        }
        c.close();
        return s.toString();
    }

    private static String suggestions() {
        // Each stored suggestion is followed by '|'.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://de.pelnotro.onlineradio.misc.RecentSuggestionsProvider/suggestions"),
                new String[]{"query"}, null, null, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(0)).append('|');
        }
        c.close();
        return s.toString();
    }

    private static void save(String name, String streamUrl) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("streamurl", streamUrl);
        values.put("codec", "mp3");
        values.put("fav", 0);
        Utils.getWritableDatabase(RuntimeEnvironment.getApplication()).insert("stations", null, values);
    }

    private static SearchActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        intent.setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Results are ready once the unwrapped adapter is a MergeAdapter, which joins the local
        // and directory rows.
        TestSupport.idleUntil(() -> search.findViewById(R.id.stations_listview) != null
                && adapter((ListView) search.findViewById(R.id.stations_listview)) instanceof MergeAdapter);
        return search;
    }

    private static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter while a header or footer is
        // present. Unwrapping it lets adapter changes be compared and rows be counted without the
        // footer.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Row names, saved rows marked with a star. */
    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter(list).getCount(); i++) {
            View row = adapter(list).getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.text1)).getText())
                    .append("1".equals(((TextView) row.findViewById(R.id.isSaved)).getText().toString()) ? "*" : "")
                    .append('|');
        }
        return s.toString();
    }

    private static void tap(SearchActivity search, int position) {
        ListView list = (ListView) search.findViewById(R.id.stations_listview);
        list.performItemClick(adapter(list).getView(position, null, list), position, position);
        // A successful selection finishes the search activity.
        TestSupport.idleUntil(search::isFinishing);
    }
}

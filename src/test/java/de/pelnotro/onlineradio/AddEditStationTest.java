package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import de.pelnotro.onlineradio.utils.Utils;
import de.pelnotro.onlineradio.utils.parser.M3uParser;
import de.pelnotro.onlineradio.utils.parser.PlsParser;
import stubservers.StationDirectoryServer;

/** Add a station from the main menu, edit it, and the playlist parsers. */
@RunWith(RobolectricTestRunner.class)
public class AddEditStationTest {

    private static final String DIR = "http://radio-api.example/";

    @BeforeClass
    public static void startServers() {
        StationDirectoryServer.start();
    }

    @Before
    public void freshDatabase() {
        TestSupport.resetAppStatics();
    }

    @Test
    public void addFromMenuSavesTypedUrlWithCodecAndSavedListRefreshes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView stations = (ListView) main.findViewById(R.id.stations_listview);
        TestSupport.idleUntil(() -> stations.getAdapter() != null);
        stations.performItemClick(null, 0, 0); // Saved: empty
        TestSupport.idleUntil(() -> stations.getAdapter() == null);

        shadowOf(main).clickMenuItem(R.id.menu_add);
        FragmentHost host = open(shadowOf(main).getNextStartedActivity());
        fill(host, "My Stream", DIR + "streams/102.aac", 1);
        done(host);

        assertEquals("My Stream|" + DIR + "streams/102.aac|aac|0", row());
        TestSupport.idleUntil(() -> stations.getAdapter() != null);
        assertEquals(1, stations.getAdapter().getCount());
        TextView name = (TextView) stations.getAdapter().getView(0, null, stations).findViewById(R.id.text1);
        assertEquals("My Stream", name.getText().toString());
    }

    @Test
    public void playlistsKeepTheirFirstStreamAndEditLoadsAndUpdatesTheRow() {
        FragmentHost add = open(form(true, 0));
        fill(add, "Klassik", DIR + "playlists/104.m3u", 1);
        done(add);
        assertEquals("Klassik|" + DIR + "streams/104.aac|aac|0", row());

        // as the Saved list's edit action sends it
        int id = Integer.parseInt(query("_id"));
        FragmentHost edit = open(form(false, id));
        EditText name = (EditText) edit.findViewById(R.id.stationName);
        TestSupport.idleUntil(() -> name.getText().length() > 0);
        assertEquals("Klassik", name.getText().toString());
        assertEquals(DIR + "streams/104.aac",
                ((EditText) edit.findViewById(R.id.stationStreamUrl)).getText().toString());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.stationCodec)).getSelectedItemPosition());

        fill(edit, "Nordwelle", DIR + "playlists/101.pls", 0);
        done(edit);
        assertEquals("Nordwelle|" + DIR + "streams/101.mp3|mp3|0", row());
    }

    @Test
    public void emptyNameAndStreamUrlShowFieldErrorsAndSaveNothing() {
        FragmentHost host = open(form(true, 0));
        host.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        long end = System.currentTimeMillis() + 500; // time for a save that must not come
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);

        assertEquals(host.getString(R.string.name_missing),
                String.valueOf(((EditText) host.findViewById(R.id.stationName)).getError()));
        assertEquals(host.getString(R.string.streamurl_missing),
                String.valueOf(((EditText) host.findViewById(R.id.stationStreamUrl)).getError()));
        assertFalse(host.isFinishing());
        assertEquals("0", query("count(*)"));
    }

    @Test
    public void parsersKeepFileEntriesInOrderAndM3uNonCommentLines() throws Exception {
        File pls = File.createTempFile("list", ".pls");
        Files.write(pls.toPath(), "[playlist]\nFile2=http://b\nTitle1=One\nfile1=http://a\nNumberOfEntries=2\n".getBytes());
        assertEquals(Arrays.asList("http://a", "http://b"), new PlsParser(pls).getUrls());

        File m3u = File.createTempFile("list", ".m3u");
        Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:-1,One\nhttp://a\n\nhttp://b\n".getBytes());
        assertEquals(Arrays.asList("http://a", "http://b"), new M3uParser(m3u).getUrls());

        // AddEditStation falls back to the playlist URL on this exception
        assertThrows(FileNotFoundException.class, () -> new PlsParser(new File(pls.getParent(), "missing.pls")));
        assertThrows(FileNotFoundException.class, () -> new M3uParser(new File(m3u.getParent(), "missing.m3u")));
    }

    @Test
    public void playlistWithoutStreamsSavesNothingAndKeepsTheFormOpen() {
        FragmentHost host = open(form(true, 0));
        fill(host, "Nothing", DIR + "playlists/999.pls", 0); // not in the directory: no File entries
        host.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        long end = System.currentTimeMillis() + 1000; // time for the download and a save that must not come
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);

        assertFalse(host.isFinishing());
        assertEquals("0", query("count(*)"));
    }

    private static Intent form(boolean insert, int rowId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHost.class);
        intent.putExtra("intent_start_id", 0);
        intent.putExtra("is_insert", insert);
        intent.putExtra("row_id", rowId);
        return intent;
    }

    private static FragmentHost open(Intent intent) {
        FragmentHost host = Robolectric.buildActivity(FragmentHost.class, intent).setup().get();
        TestSupport.idleUntil(() -> host.findViewById(R.id.stationName) != null);
        return host;
    }

    private static void fill(FragmentHost host, String name, String streamUrl, int codec) {
        ((EditText) host.findViewById(R.id.stationName)).setText(name);
        ((EditText) host.findViewById(R.id.stationStreamUrl)).setText(streamUrl);
        ((Spinner) host.findViewById(R.id.stationCodec)).setSelection(codec);
    }

    private static void done(FragmentHost host) {
        host.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        TestSupport.idleUntil(host::isFinishing);
    }

    private static String row() {
        return query("name || '|' || streamurl || '|' || codec || '|' || fav");
    }

    private static String query(String column) {
        Cursor c = Utils.getReadableDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT " + column + " FROM stations", null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}

/*
 * Starts MainActivity as a phone and as a tablet and checks which tabs, lists and player-bar views
 * each layout carries. The phone test also walks the visible view tree to print its texts. With
 * native graphics it draws the window into a PNG under target/, so a run leaves both a readable
 * and a visual record of the screen.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubservers.StationDirectoryServer;

/**
 * The README's start command: the main screen from the launcher, its texts printed and a
 * picture of it written to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @BeforeClass
    public static void startServers() {
        // Started once, so that any directory request the main screen makes finds the stub.
        StationDirectoryServer.start();
    }

    @Test
    public void phoneShowsTabsListsAndPlayerBar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView stations = (ListView) activity.findViewById(R.id.stations_listview);
        TestSupport.idleUntil(() -> stations.getAdapter() != null);

        assertEquals(2, activity.getActionBar().getTabCount());
        assertEquals(activity.getString(R.string.stations), activity.getActionBar().getTabAt(0).getText());
        // Before any navigation, the stations list shows one row per main navigation entry.
        assertEquals(activity.getResources().getStringArray(R.array.mainNavigationListItems).length,
                stations.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.favorites_listview));
        assertNotNull(activity.findViewById(R.id.bottomPlayButton));
        assertNotNull(activity.findViewById(R.id.bottomStreamName));

        StringBuilder texts = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        System.out.println("Main screen shows:" + texts);
        assertTrue(texts.toString().contains(activity.getString(R.string.stations)));
        // The picture takes the decor view's width and height, so the window must already be laid
        // out by setup. The target directory must also already exist for the file to open.
        writePicture(root, new File("target/main-screen.png"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsBothListsSideBySide() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sw600dp qualifier picks the tablet layout, where both lists sit in leftFragment and
        // rightFragment and no pager exists.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.favorites_listview) != null);
        assertNull(activity.findViewById(R.id.pager));
        assertNotNull(activity.findViewById(R.id.leftFragment).findViewById(R.id.stations_listview));
        assertNotNull(activity.findViewById(R.id.rightFragment).findViewById(R.id.favorites_listview));
        assertTrue(activity.getResources().getBoolean(R.bool.isTablet));
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so none of its children's texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text goes on its own indented line, in tree order.
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void writePicture(View root, File file) throws Exception {
        // A zero width or height makes createBitmap throw, so root must have been measured and
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}

package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** About + changelog (AboutHost) and the open-source libraries (FragmentHost id 1). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void menuAboutShowsVersionIconsLinksAndDone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("a fresh install shows no changelog", shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutHost.class.getName(), aboutIntent.getComponent().getClassName());

        AboutHost about = Robolectric.buildActivity(AboutHost.class, aboutIntent).setup().get();
        assertEquals(0, ((ViewPager) about.findViewById(R.id.aboutPager)).getCurrentItem());
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutDone).getVisibility());
        assertEquals("Version 1.1", ((TextView) about.findViewById(R.id.versionView)).getText().toString());

        int[] icons = {R.id.imageViewGPlus, R.id.imageViewFacebook, R.id.imageViewTwitter, R.id.imageViewRss};
        String[] links = {"https://plus.google.com/000000000000000000000/posts", "https://facebook.com/exampledev",
                "https://twitter.com/exampledev", "http://exampledev.example"};
        for (int id : icons) {
            final ImageView icon = (ImageView) about.findViewById(id);
            TestSupport.idleUntil(() -> icon.getDrawable() != null);
        }
        for (int i = 0; i < icons.length; i++) {
            assertEquals(links[i], clickForIntent(about, icons[i]).getDataString());
        }
        assertEquals("market://details?id=de.pelnotro.onlineradio",
                clickForIntent(about, R.id.rateAppView).getDataString());
        assertEquals(about.getString(R.string.PayPalLink), clickForIntent(about, R.id.donateView).getDataString());

        about.findViewById(R.id.aboutDone).performClick();
        Intent back = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(about.isFinishing());
    }

    @Test
    public void changelogTabRendersEveryReleaseAndEntry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutHost.class)
                .putExtra("show_changelog_intent", true);
        AboutHost about = Robolectric.buildActivity(AboutHost.class, intent).setup().get();
        assertEquals(1, about.getActionBar().getSelectedNavigationIndex());
        assertEquals(1, ((ViewPager) about.findViewById(R.id.aboutPager)).getCurrentItem());
        assertEquals(View.GONE, about.findViewById(R.id.aboutDone).getVisibility());

        String html = changelogHtml(about);
        Resources res = about.getResources();
        String n = "<b>" + res.getString(R.string.changelog_new) + "</b> ";
        String c = "<b>" + res.getString(R.string.changelog_change) + "</b> ";
        String f = "<b>" + res.getString(R.string.changelog_fix) + "</b> ";
        String[] inOrder = {"<h1>Release: 1.1</h1>", n + "Sleep timer and alarm", n + "Search with recent suggestions",
                c + "Favorites have their own tab", f + "Playback no longer stops when the screen turns off",
                "<h1>Release: 1.0</h1>", n + "First release: browse stations by genre, language and location",
                n + "Add your own stations"};
        int at = 0;
        for (String part : inOrder) {
            at = html.indexOf(part, at);
            assertTrue(part + " in " + html, at >= 0);
        }
    }

    @Test
    public void updateOpensChangelogOnce() {
        RuntimeEnvironment.getApplication().getSharedPreferences("miscellaneous", 0)
                .edit().putInt("version", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutHost.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("show_changelog_intent", false));
        assertTrue(intent.getBooleanExtra("done_button_in_about", false));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsBothPages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutHost.class)
                .putExtra("show_changelog_intent", true);
        AboutHost about = Robolectric.buildActivity(AboutHost.class, intent).setup().get();
        assertNull(about.findViewById(R.id.aboutPager));
        assertNotNull(about.findViewById(R.id.tabletAboutFragment).findViewById(R.id.versionView));
        assertNotNull(about.findViewById(R.id.tabletChangelogFragment).findViewById(R.id.changelogWebview));
        assertTrue(changelogHtml(about).contains("<h1>Release: 1.0</h1>"));
    }

    @Test
    public void librariesListOneTitleAndLicencePerLibrary() {
        AboutHost about = Robolectric.buildActivity(AboutHost.class).setup().get();
        Intent intent = clickForIntent(about, R.id.openSourceLibActivityOpener);
        assertEquals(FragmentHost.class.getName(), intent.getComponent().getClassName());

        FragmentHost host = Robolectric.buildActivity(FragmentHost.class, intent).setup().get();
        TestSupport.idleUntil(() -> host.findViewById(R.id.lib_tableLayout) != null);
        ViewGroup table = (ViewGroup) host.findViewById(R.id.lib_tableLayout);
        Resources res = host.getResources();
        String[] libraries = res.getStringArray(R.array.libraries);
        String[] headers = res.getStringArray(R.array.license_headers);
        assertEquals(host.getString(R.string.libraries), host.getActionBar().getTitle());
        assertEquals(2 * libraries.length, table.getChildCount());
        for (int i = 0; i < libraries.length; i++) {
            assertEquals(libraries[i], ((TextView) table.getChildAt(2 * i)).getText().toString());
            assertEquals(headers[i] + res.getString(R.string.apache_license),
                    ((TextView) table.getChildAt(2 * i + 1)).getText().toString());
        }

        shadowOf(host).clickMenuItem(android.R.id.home);
        assertEquals(AboutHost.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void librariesAreInPlaceWhenCreateReturns() {
        AboutHost about = Robolectric.buildActivity(AboutHost.class).setup().get();
        Intent intent = clickForIntent(about, R.id.openSourceLibActivityOpener);
        ActivityController<FragmentHost> controller = Robolectric.buildActivity(FragmentHost.class, intent);
        // While this thread holds the fragment manager's lock, no other thread can commit to it.
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        synchronized (fragments) {
            controller.setup();
            assertNotNull(fragments.findFragmentById(R.id.fragment_container));
        }
    }

    private static Intent clickForIntent(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String changelogHtml(Activity activity) {
        final WebView web = (WebView) activity.findViewById(R.id.changelogWebview);
        TestSupport.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}

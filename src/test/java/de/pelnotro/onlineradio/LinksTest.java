/*
 * Checks the intents that the menu and the about screen start, reading them back from the shadow
 * activity's record of started activities instead of launching anything. Until installBrowser
 * runs, Robolectric does not check whether any app handles an intent, so the first start always
 * succeeds. After it, only http and https views resolve, which is how the tests reach the fallback
 * and no-browser branches.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pelnotro.onlineradio.utils.Utils;

/** Rate (market, else the web page), contact mail with debug text, web links. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * The web page that the rate action falls back to when no app accepts the market URI.
     */
    private static final String WEB_LISTING = "http://play.google.com/store/apps/details?id=de.pelnotro.onlineradio";

    @Test
    public void rateOpensMarketElseWebListing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_rate_app);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Without activity checking, the market URI counts as started, so the first choice is what
        // gets recorded.
        assertEquals("market://details?id=de.pelnotro.onlineradio", market.getDataString());

        // Only a browser is installed: the market intent finds no app.
        installBrowser();
        shadowOf(main).clickMenuItem(R.id.menu_rate_app);
        // Now the market intent is refused, and the app starts the same listing over http, which
        // the browser filter accepts.
        assertEquals(WEB_LISTING, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactSendsMailChooserWithDebugText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_contact);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside a chooser under EXTRA_INTENT, titled with the popup text.
        assertEquals(main.getString(R.string.sendmail_popup_text), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries debug lines with the device's Android release and the app version, each
        // ending in a newline.
        assertTrue(text, text.contains("Debug information"));
        assertTrue(text, text.contains("Android version: " + Build.VERSION.RELEASE + "\n"));
        assertTrue(text, text.contains("Online Radio version: 1.1\n"));
    }

    @Test
    public void webLinksGetASchemeOrShowNoBrowser() {
        AboutHost about = Robolectric.buildActivity(AboutHost.class).setup().get();
        // Checking is turned on with no browser installed, so the donate link finds no handler and
        // the screen must show the no-browser text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.donateView).performClick();
        TestSupport.idleUntil(() -> TestSupport.showsText(about.getWindow().getDecorView(), about.getString(R.string.no_browser)));

        installBrowser();
        Utils.openWebURL(about, "exampledev.example/news");
        assertEquals("http://exampledev.example/news", shadowOf(about).getNextStartedActivity().getDataString());
        Utils.openWebURL(about, "https://exampledev.example");
        // A text that already has a scheme is passed through unchanged.
        assertEquals("https://exampledev.example", shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** A browser for http(s) links, and from now on intents no app handles fail as on a device. */
    private static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity must exist in the package manager before a filter can be attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Turned on here as well, so in tests that call this, unresolved intents fail from then
        // on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }
}

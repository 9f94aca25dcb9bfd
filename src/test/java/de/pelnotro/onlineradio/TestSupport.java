/*
 * Static helpers for the Robolectric tests. idleUntil drives the paused main looper while
 * background work runs, resetAppStatics clears static fields through reflection, and showsText
 * searches a view tree for visible text.
 */
package de.pelnotro.onlineradio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.pelnotro.onlineradio.fragments.Stations;
import de.pelnotro.onlineradio.utils.StationDetails;
import de.pelnotro.onlineradio.utils.Utils;

import java.util.function.BooleanSupplier;

/** Shared by the job tests: the main looper, the app's static state, and what the screen shows. */
final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        // The deadline is 10000 ms away; with a 20 ms sleep between rounds that allows about 500
        // rounds at most.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each round, so a condition that already holds costs only
        // the final idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping lets background threads, such as database or network work, make
                // progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the finished work posted to the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears the app's static state, which would otherwise carry the previous test's database,
     * navigation, selection and clients into the next one.
     */
    static void resetAppStatics() {
        // mStart holds a number, so it gets 30 rather than null.
        ReflectionHelpers.setStaticField(Stations.class, "mStart", 30);
        ReflectionHelpers.setStaticField(Stations.class, "mActionMode", null);
        for (String field : new String[]{"sStationSelected", "sStationName", "sStationDescription",
                "sStationWebUrl", "sStationStreamUrl", "sStationCodec"}) {
            ReflectionHelpers.setStaticField(StationDetails.class, field, null);
        }
        // Set directly, so the next database call builds a new helper over this test's files.
        DBHelper.sInstance = null;
        for (String field : new String[]{"mHelper", "mRefreshSavedEventBus", "mRefreshFavoritesEventBus"}) {
            ReflectionHelpers.setStaticField(Utils.class, field, null);
        }
        for (String field : new String[]{"mService", "mCredential", "mDBApi"}) {
            ReflectionHelpers.setStaticField(Preferences.class, field, null);
        }
        Crouton.cancelAllCroutons();
    }

    /** True if a shown TextView in the tree has this text. */
    static boolean showsText(View view, String text) {
        // contentEquals compares the CharSequence, so styled text still matches; a match counts
        // only if the view and all its parents are shown.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

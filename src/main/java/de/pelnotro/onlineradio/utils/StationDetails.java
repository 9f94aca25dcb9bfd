/*
 * Keeps the selected station's fields in static fields backed by the "station_details" preferences
 * file. Each getter returns its cached value if it is non-null; otherwise it loads the value once
 * from preferences, with a default of false or the empty string. Each setter updates the cache
 * first and then persists with apply. The cache is shared by the whole process, and the Context is
 * used only on a cache miss or a write.
 */
package de.pelnotro.onlineradio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class StationDetails {

    private static final String STATION_DETAILS = "station_details";

    /**
     * Boxed so that null can mean "not loaded yet".
     */
    private static Boolean sStationSelected;
    /**
     * Each string cache uses null as the same not-loaded marker.
     */
    private static String sStationName;
    private static String sStationDescription;
    private static String sStationWebUrl;
    private static String sStationStreamUrl;
    private static String sStationCodec;

    public static Boolean getStationSelected(Context context) {
        if (sStationSelected != null) {
            return sStationSelected;
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
            // A missing key yields false, which is then cached, so later calls skip the
            // preferences.
            sStationSelected = prefs.getBoolean("selected", false);
            return sStationSelected;
        }
    }

    public static String getStationName(Context context) {
        if (sStationName != null) {
            return sStationName;
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
            // An unset name loads as the empty string, which is non-null and stays cached.
            sStationName = prefs.getString("name", "");
            return sStationName;
        }
    }

    public static String getStationDescription(Context context) {
        if (sStationDescription != null) {
            return sStationDescription;
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
            sStationDescription = prefs.getString("description", "");
            return sStationDescription;
        }
    }

    public static String getStationWebUrl(Context context) {
        if (sStationWebUrl != null) {
            return sStationWebUrl;
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
            sStationWebUrl = prefs.getString("webUrl", "");
            return sStationWebUrl;
        }
    }

    public static String getStationStreamUrl(Context context) {
        // Once a value is cached, a change made to the preferences without these setters is not
        // seen.
        if (sStationStreamUrl != null) {
            return sStationStreamUrl;
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
            sStationStreamUrl = prefs.getString("streamUrl", "");
            return sStationStreamUrl;
        }
    }

    public static String getStationCodec(Context context) {
        if (sStationCodec != null) {
            return sStationCodec;
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
            sStationCodec = prefs.getString("codec", "");
            return sStationCodec;
        }
    }

    public static void setStationSelected(Context context, boolean selected) {
        // The cache is updated before the asynchronous write, so getters in this process see the
        // new value at once.
        sStationSelected = selected;

        final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
        prefs.edit().putBoolean("selected", selected).apply();
    }

    public static void setStationName(Context context, String name) {
        // Passing null clears the cache and removes the key, so the next getter reloads and caches
        // the empty string.
        sStationName = name;

        final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
        prefs.edit().putString("name", name).apply();
    }

    public static void setStationDescription(Context context, String des) {
        sStationDescription = des;

        final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
        prefs.edit().putString("description", des).apply();
    }

    public static void setStationWebUrl(Context context, String webUrl) {
        sStationWebUrl = webUrl;

        final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
        prefs.edit().putString("webUrl", webUrl).apply();
    }

    public static void setStationStreamUrl(Context context, String streamUrl) {
        sStationStreamUrl = streamUrl;

        final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
        prefs.edit().putString("streamUrl", streamUrl).apply();
    }

    public static void setStationCodec(Context context, String codec) {
        sStationCodec = codec;

        final SharedPreferences prefs = context.getSharedPreferences(STATION_DETAILS, 0);
        prefs.edit().putString("codec", codec).apply();
    }
}

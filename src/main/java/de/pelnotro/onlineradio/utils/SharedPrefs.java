/*
 * Static getters and setters for the "settings" preferences file, one key per option. String
 * options default to the literal text "null" rather than a Java null, so callers test for that
 * text. Booleans default to true for hwaccel and to false otherwise. Every setter except
 * setAllMigrated writes with apply.
 */
package de.pelnotro.onlineradio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private static final String SETTINGS = "settings";
    private static final String MISC = "miscellaneous";

    private SharedPrefs() {
    }

    public static void setHwAccel(Context context, boolean hwAccel) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putBoolean("hwaccel", hwAccel).apply();
    }

    public static boolean getHwAccel(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        return prefs.getBoolean("hwaccel", true);
    }

    /**
     * Passing null removes the key, so the getter then returns the text "null" again.
     */
    public static void setBackupLocation(Context context, String location) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putString("backuplocation", location).apply();
    }

    public static String getBackupLocation(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        // The text "null" means no location was stored.
        return prefs.getString("backuplocation", "null");
    }

    /**
     * A new account replaces the previous one. apply updates memory at once and writes to disk
     * later.
     */
    public static void setGoogleAccount(Context context, String account) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putString("googleaccount", account).apply();
    }

    public static String getGoogleAccount(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        return prefs.getString("googleaccount", "null");
    }

    public static void setDropboxKey(Context context, String key) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putString("dropboxkey", key).apply();
    }

    public static String getDropboxKey(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        return prefs.getString("dropboxkey", "null");
    }

    /**
     * Key and secret are stored separately; each getter returns "null" until its own setter has
     * run.
     */
    public static void setDropboxSecret(Context context, String secret) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putString("dropboxsecret", secret).apply();
    }

    public static String getDropboxSecret(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        return prefs.getString("dropboxsecret", "null");
    }

    public static void setOneClickPlayEnabled(Context context, boolean enabled) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putBoolean("oneclick", enabled).apply();
    }

    public static boolean getOneClickPlayEnabled(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        // One-click play is off until it is set.
        return prefs.getBoolean("oneclick", false);
    }

    public static void setDatabaseUpdated(Context context, boolean updated) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        prefs.edit().putBoolean("dbupdated", updated).apply();
    }

    public static boolean getDatabaseUpdated(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        // Reads false until setDatabaseUpdated(true) has run.
        return prefs.getBoolean("dbupdated", false);
    }

    public static void setAllMigrated(Context context, boolean migrated) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        // commit writes synchronously on the calling thread, so the flag is on disk when this
        // method returns; its boolean result is ignored.
        prefs.edit().putBoolean("migrated", migrated).commit();
    }

    public static boolean getAllMigrated(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SETTINGS, 0);
        // Defaults to false, so a fresh install reports that nothing was migrated.
        return prefs.getBoolean("migrated", false);
    }
}

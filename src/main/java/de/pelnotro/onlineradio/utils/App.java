/*
 * Stores two one-shot launch markers in the "miscellaneous" preferences file and checks a legacy
 * database. isUpdated compares the installed versionCode with the last stored one and then stores
 * the new value, so it reports an upgrade only once. isFirstStart works the same way: it clears
 * its flag on the first call. hasOldDb looks in the legacy helper's sqlite_master for a stations
 * table.
 */
package de.pelnotro.onlineradio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.pelnotro.onlineradio.DBHelper;
import de.pelnotro.onlineradio.OnlineRadio;

public final class App {

	private static final String MISC = "miscellaneous";

    private App() {
    }

    /**
     * Returns false when the package info can't be read. Otherwise the stored-version comparison
     * decides the result, and that comparison also rewrites the stored version.
     */
    public static boolean isUpdated(Context context) {
    	PackageInfo mPkgInfo;
        try {
            mPkgInfo = context.getPackageManager()
                    .getPackageInfo(OnlineRadio.PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
        return checkCurrentVersion(context, mPkgInfo);
    }

    /**
     * A stored 0 means no version was saved yet. In that case the current code is recorded and
     * false is returned, so a fresh install is not an update. Example: stored 12 and installed 13
     * stores 13 and returns true; the next call compares 13 with 13 and returns false.
     */
    private static boolean checkCurrentVersion(Context context, PackageInfo info) {
        if (getCurrentVersion(context) == 0) {
            setCurrentVersion(context, info.versionCode);
        } else if (info.versionCode > getCurrentVersion(context)) {
            setCurrentVersion(context, info.versionCode);
            return true;
        }
        return false;
    }

    /**
     * True only on the very first call. The flag is cleared at once, and apply updates the
     * in-memory preferences immediately, so the next call already reads false.
     */
    public static boolean isFirstStart(Context context) {
        if (getFirstStart(context)) {
            setFirstStart(context, false);
            return true;
        } else {
            return getFirstStart(context);
        }
    }

    private static void setFirstStart(Context context, boolean firstStart) {
        final SharedPreferences prefs = context.getSharedPreferences(MISC, 0);
        prefs.edit().putBoolean("firststartNew", firstStart).apply();
    }

    private static boolean getFirstStart(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(MISC, 0);
        return prefs.getBoolean("firststartNew", true);
    }

    private static void setCurrentVersion(Context context, int currentVersion) {
        final SharedPreferences prefs = context.getSharedPreferences(MISC, 0);
        prefs.edit().putInt("version", currentVersion).apply();
    }

    private static int getCurrentVersion(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(MISC, 0);
        return prefs.getInt("version", 0);
    }

    /**
     * True if the legacy database has a table named stations. The cursor and the database are
     * closed on both paths.
     */
    public static boolean hasOldDb(Context context) {
        SQLiteDatabase db = new DBHelper.LegacyHelper(context).getReadableDatabase();
        // DISTINCT collapses the extra rows that an index or trigger on stations would add, since
        // those share the same tbl_name. Any row at all means the table exists.
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name"
                + " FROM sqlite_master"
                + " WHERE tbl_name = 'stations'", null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                db.close();
                return true;
            }
            cursor.close();
        }
        db.close();
        return false;
    }

}

/*
 * Manages the app's SQLite database, which holds a single stations table, through a singleton that
 * is created on first use. Both first creation and reset drop the table and rebuild it, and an
 * upgrade changes nothing. Favorites can be copied from an older database file, opened through a
 * helper that never alters it. The copy runs on a background thread, then posts a refresh event
 * and records in preferences that the database was updated.
 */
package de.pelnotro.onlineradio;

import alt.android.os.AsyncTask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.pelnotro.onlineradio.utils.SharedPrefs;
import de.pelnotro.onlineradio.utils.Utils;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Both helpers pass this version, and onUpgrade in each does nothing, so raising it leaves the
	 * schema unchanged.
	 */
	private static final int databaseVersion = 20;
	private static final String DATABASE_NAME = "onlineradio";
	private static final String COL_ID = "_id";

	public static DBHelper sInstance;

	/**
	 * Synchronized so concurrent first calls create only one instance; later calls return it and
	 * ignore their context argument.
	 */
	public static synchronized DBHelper getHelper(Context context) {
		if (sInstance == null) {
			sInstance = new DBHelper(context);
		}
		return sInstance;
	}

	/**
	 * Opens the older database file only for reading; its empty callbacks mean opening it never
	 * creates or changes tables.
	 */
	public static final class LegacyHelper extends SQLiteOpenHelper {

		public LegacyHelper(Context context) {
			super(context, "Online Radio", null, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			// do nothing
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			// do nothing
		}
	}

    /** New database creation **/
	public static final String TABLE = "stations";

	public static final String COL_KEY_NAME = "name";
	public static final String COL_KEY_WEBURL = "weburl";
	public static final String COL_KEY_STREAMURL = "streamurl";
	public static final String COL_KEY_CODEC = "codec";
	public static final String COL_KEY_FAV = "fav";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The drop does no harm on a fresh file and keeps creation identical to reset.
		dropIfExists(db);
		create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

    /**
     * Wipes every station, favorites included, and leaves an empty table.
     */
    public void reset(SQLiteDatabase db) {
        dropIfExists(db);
        create(db);
    }

	public void dropIfExists(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}

	public void create(SQLiteDatabase db) {
        db.execSQL("PRAGMA encoding = 'UTF-8'");
		// The integer primary key aliases the rowid, so inserts that omit _id get one assigned.
		// The nocase collation makes text comparisons and sorting case-insensitive.
		db.execSQL(
				"CREATE TABLE " + TABLE + " (" +
						COL_ID + " integer primary key," +
						COL_KEY_NAME + " text not null collate nocase," +
						COL_KEY_WEBURL + " text collate nocase," +
						COL_KEY_STREAMURL + " text collate nocase," +
						COL_KEY_CODEC + " text collate nocase," +
						COL_KEY_FAV + " integer" +
						");"
		);
	}

	/**
	 * Returns at once; the copy runs on the task's background thread.
	 */
	public static void migrateFavorites(Context context) {
		new MigrateFavoritesTask(context).execute();

	}

    private static final class MigrateFavoritesTask extends AsyncTask<Boolean, Void, Boolean> {

        private final Context mContext;
        public MigrateFavoritesTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Boolean... param) {
            SQLiteDatabase newDb = Utils.getWritableDatabase(mContext);

            LegacyHelper legacyHelper = new LegacyHelper(mContext);
            SQLiteDatabase oldDb = legacyHelper.getReadableDatabase();
            // Selects rows whose fav value is 1 or 2. Each row is stored with fav set to 1, so a
            // legacy row with fav 2 arrives as 1.
            Cursor favorites = oldDb.query(TABLE, null, COL_KEY_FAV + " = 1 OR " + COL_KEY_FAV + " = 2", null, null, null, null, null);

            // moveToFirst is false on an empty result, so the loop is skipped but cleanup below
            // still runs.
            if (favorites != null && favorites.moveToFirst()) {
                ContentValues cv = new ContentValues();

                // Column indices are looked up once, outside the loop.
                final int nameIndex =        favorites.getColumnIndex(COL_KEY_NAME);
                final int webUrlIndex =      favorites.getColumnIndex(COL_KEY_WEBURL);
                final int streamUrlIndex =   favorites.getColumnIndex(COL_KEY_STREAMURL);
                final int codecIndex =       favorites.getColumnIndex(COL_KEY_CODEC);

                do {
                    cv.put(COL_KEY_NAME,        favorites.getString(nameIndex));
                    cv.put(COL_KEY_WEBURL,      favorites.getString(webUrlIndex));
                    cv.put(COL_KEY_STREAMURL,   favorites.getString(streamUrlIndex));
                    cv.put(COL_KEY_CODEC,       favorites.getString(codecIndex));
                    cv.put(COL_KEY_FAV,         1);

                    // No _id is put, so each copied row gets a new id in the new table.
                    newDb.insert(TABLE, null, cv);
                    // The same ContentValues is reused, so it is cleared before the next row.
                    cv.clear();
                } while (favorites.moveToNext());
            }
            if (favorites != null) {
                favorites.close();
            }
            // Closing the legacy helper closes oldDb as well; the new database is not closed here.
            legacyHelper.close();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Notify the fragment that loaded favorites, that it should load favorites again
            Utils.getRefreshFavoritesEventBus().post(0);
            SharedPrefs.setDatabaseUpdated(mContext, true);
        }
    }
}

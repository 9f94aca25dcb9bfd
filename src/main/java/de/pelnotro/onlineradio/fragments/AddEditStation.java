/*
 * Form for creating or editing a saved radio station: name, web URL, stream URL and codec. In edit
 * mode QueryTask fills the fields from the stations table before the user changes them; the custom
 * Done action validates the form, and insertStation resolves .pls or .m3u playlist links to their
 * first stream URL before InsertTask writes the row. Whether the form inserts or updates, and
 * which row it edits, come from static fields set by newInstance. A finished save closes the
 * activity and posts on the refresh event bus.
 */
package de.pelnotro.onlineradio.fragments;

import alt.android.os.AsyncTask;
import alt.android.os.CustomCrouton;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.utils.Utils;
import de.pelnotro.onlineradio.utils.parser.M3uParser;
import de.pelnotro.onlineradio.utils.parser.PlsParser;

import java.io.File;
import java.io.FileNotFoundException;

public class AddEditStation extends Fragment {
	private Activity mActivity;
	/**
	 * Static, so every instance shares the row id and mode from the latest newInstance call;
	 * InsertTask's update also reads this field.
	 */
	private static int mRowId;
	/**
	 * Insert mode is the default until newInstance sets it otherwise.
	 */
	private static boolean mIsInsert = true;
	private EditText mNameEditText, mWebUrlEditText, mStreamUrlEditText;
	private Spinner mCodecSpinner;

	public AddEditStation() {

	}

	/**
	 * Stores the arguments in the static fields rather than in a Bundle, then returns a fresh
	 * fragment that reads them in onCreateView.
	 */
	public static AddEditStation newInstance(int rowId, boolean isInsert) {
		mRowId = rowId;
		mIsInsert = isInsert;
		return new AddEditStation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_alias, container, false);

		mActivity = getActivity();
		ActionBar mActionBar = mActivity.getActionBar();

		findAndPrepareViews(v);
		// Only edit mode loads the existing row; insert mode starts with empty fields.
		if (!mIsInsert) {
			new QueryTask(Utils.getReadableDatabase(mActivity), mRowId).execute();
		}
		// Inflates with the action bar's themed context so the Done/Discard bar follows the action
		// bar's theme.
		LayoutInflater mInflater = (LayoutInflater) mActionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = mInflater.inflate(R.layout.actionbar_custom_view_done_discard, null);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stream URL is read here on the UI thread; insertStation may swap it for a
				// URL taken from a playlist.
				if (inputIsNotEmpty()) {
					hideKeyboard();
					insertStation(mStreamUrlEditText.getText().toString());
				}
			}
		});
		customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Discard closes the activity without writing anything.
				mActivity.finish();
			}
		});

		// The mask covers custom view, home and title while only the custom flag is set, so home
		// and title are hidden and the Done/Discard view fills the bar.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		return v;
	}

	private void findAndPrepareViews(View v) {
		mNameEditText = (EditText) v.findViewById(R.id.stationName);
		mWebUrlEditText = (EditText) v.findViewById(R.id.stationWebUrl);
		mStreamUrlEditText = (EditText) v.findViewById(R.id.stationStreamUrl);
		mCodecSpinner = (Spinner) v.findViewById(R.id.stationCodec);
		// The spinner lists codec_array in order; QueryTask and InsertTask both map spinner
		// positions onto this same array, so its order must stay in step with them.
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(mActivity, R.array.codec_array, android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCodecSpinner.setAdapter(arrayAdapter);
	}

	protected void hideKeyboard() {
		mNameEditText.setInputType(InputType.TYPE_NULL);
		InputMethodManager mImm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mImm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
	}

	/**
	 * Checks both required fields before returning so both errors show at once; each field's old
	 * error is cleared first and an alert is shown for each missing value. Returns true only when
	 * the name and stream URL are both non-empty.
	 */
	private boolean inputIsNotEmpty() {
		boolean nameEmpty = TextUtils.isEmpty(mNameEditText.getText());
		mNameEditText.setError(null);
		if (nameEmpty) {
			CustomCrouton.show(mActivity, R.string.name_missing, CustomCrouton.ALERT);
			mNameEditText.setError(getResources().getString(R.string.name_missing));
		}
		boolean streamUrlEmpty = TextUtils.isEmpty(mStreamUrlEditText.getText());
		mStreamUrlEditText.setError(null);
		if (streamUrlEmpty) {
			CustomCrouton.show(mActivity, R.string.streamurl_missing, CustomCrouton.ALERT);
			mStreamUrlEditText.setError(getResources().getString(R.string.streamurl_missing));
		}
		return (!nameEmpty && !streamUrlEmpty);
	}

	private void insertStation(final String url) {

		final ProgressDialog progressDialog = new ProgressDialog(mActivity);
		// Matching is case-sensitive and looks only at the ending, so a URL ending in .PLS, or
		// with a query string after .m3u, is stored as typed without being downloaded.
		if (url.endsWith(".pls") || url.endsWith(".m3u")) {
			// The playlist is downloaded with a progress dialog into a file named cache in the app
			// cache directory.
			Ion.with(mActivity, url)
					.progressDialog(progressDialog)
					.write(new File(mActivity.getCacheDir(), "cache")) // Save to cache file
					.setCallback(new FutureCallback<File>() {
						@Override
						public void onCompleted(Exception e, File file) {
							// On a download error, or a playlist without stream URLs, nothing is saved
							// and the screen stays open.
							if (e != null) {
								e.printStackTrace();
							} else {
								try {
									// Only the first URL of the parsed playlist is saved; a .pls
									// listing two streams stores the first one.
									if (url.endsWith(".pls")) {
										PlsParser parser = new PlsParser(file);
										new InsertTask(mActivity, Utils.getWritableDatabase(mActivity),
												parser.getUrls().get(0), mIsInsert).execute();
									} else if (url.endsWith(".m3u")) {
										M3uParser parser = new M3uParser(file);
										new InsertTask(mActivity, Utils.getWritableDatabase(mActivity),
												parser.getUrls().get(0), mIsInsert).execute();
									}
								} catch (FileNotFoundException fnfe) {
									// If the parser cannot open the downloaded file, the playlist
									// URL itself is saved as the stream URL.
									new InsertTask(mActivity, Utils.getWritableDatabase(mActivity),
											url, mIsInsert).execute();
								} catch (IndexOutOfBoundsException ioobe) {
									ioobe.printStackTrace();
								}
							}
						}
					});
		} else {
			// Direct stream URLs are saved without any network request.
			new InsertTask(mActivity, Utils.getWritableDatabase(mActivity),
					url, mIsInsert).execute();
		}
	}

	/**
	 * Loads one station row by _id on a background thread and copies it into the form on the UI
	 * thread.
	 */
	private final class QueryTask extends AsyncTask<Boolean, Void, Boolean> {
		private final SQLiteDatabase mDatabase;
		private final int mRowId;
		private String mName, mWebUrl, mStreamUrl, mCodec;

		public QueryTask(SQLiteDatabase db, int rowId) {
			mDatabase = db;
			mRowId = rowId;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Cursor c = mDatabase.query("stations", new String[]{
					"name",
					"weburl",
					"streamurl",
					"codec",
			}, "_id = ?", new String[]{String.valueOf(mRowId)}, null, null, null);
			Boolean found;
			// A missing row or null cursor leaves the fields null and returns false; the cursor is
			// closed in either case.
			if (c != null && c.moveToFirst()) {
				mName = c.getString(c.getColumnIndex("name"));
				mWebUrl = c.getString(c.getColumnIndex("weburl"));
				mStreamUrl = c.getString(c.getColumnIndex("streamurl"));
				mCodec = c.getString(c.getColumnIndex("codec"));
				found = true;
			} else found = false;
			if (c != null) {
				c.close();
			}

			return found;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Fills the form whether or not a row was found.
			mNameEditText.setText(mName);
			mWebUrlEditText.setText(mWebUrl);
			mStreamUrlEditText.setText(mStreamUrl);
			// Only a stored codec of "aac" selects position 1; any other or missing value selects
			// position 0.
			mCodecSpinner.setSelection(TextUtils.equals("aac", mCodec) ? 1 : 0);
		}
	}

	/**
	 * Writes the form as a stations row: an insert in insert mode, otherwise an update of the row
	 * whose _id is the static mRowId.
	 */
	private final class InsertTask extends AsyncTask<Boolean, Void, Boolean> {
		private final Activity mActivity;
		private final SQLiteDatabase mDatabase;
		private String mName, mWebUrl, mCodec, mStreamUrl;
		private final boolean mIsInsert;

		public InsertTask(Activity activity, SQLiteDatabase db, String streamUrl, boolean isInsert) {
			mActivity = activity;
			mDatabase = db;
			mStreamUrl = streamUrl;
			mIsInsert = isInsert;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Form values are read in onPreExecute because it runs on the UI thread;
			// doInBackground only uses these copies.
			mName = mNameEditText.getText().toString();
			mWebUrl = mWebUrlEditText.getText().toString();
			String[] codecs = mActivity.getResources().getStringArray(R.array.codec_array);
			// The codec is the selected codec_array entry in lower case, matching the "aac" check
			// in QueryTask.
			mCodec = codecs[mCodecSpinner.getSelectedItemPosition()].toLowerCase();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			ContentValues mValues = new ContentValues();
			mValues.put("name", mName);
			mValues.put("weburl", mWebUrl);
			mValues.put("streamurl", mStreamUrl);
			mValues.put("codec", mCodec);
			// fav is written as 0 on both insert and update, so editing a station also resets this
			// column.
			mValues.put("fav", 0);

			if (mIsInsert) {
				mDatabase.insert("stations", null, mValues);
			} else {
				mDatabase.update("stations", mValues, "`_id` = " + mRowId, null);
			}
			return true;
		}


		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// Runs on the UI thread after the write has finished, so the activity closes and the
			// bus post happens only once the row is stored.
			mActivity.finish();
			Utils.getRefreshSavedEventBus().post(0);
		}
	}
}

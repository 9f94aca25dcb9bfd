/*
 * Settings screen for the online radio app, plus backup and restore of the app's SQLite database
 * file. The file can go to a folder on external storage, to the Dropbox app folder, or to a Google
 * Drive folder. Preference clicks and changes reach two shared static listeners, which start list
 * or export tasks or open dialogs. A list task shows a picker dialog, and picking an entry starts
 * the matching import task. Authorization results return through onActivityResult or onResume,
 * which store the chosen location or rerun the interrupted step. Activity, context, preference
 * references, dialogs and service clients are static fields shared by the activity, its fragments
 * and every task, so onCreate must set sActivity and sContext before anything else uses them.
 */
package de.pelnotro.onlineradio;

import alt.android.os.AsyncTask;
import alt.android.os.CustomAlertDialogBuilder;
import alt.android.os.CustomCrouton;

import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import de.pelnotro.onlineradio.misc.RecentSuggestionsProvider;
import de.pelnotro.onlineradio.utils.App;
import de.pelnotro.onlineradio.utils.Helper;
import de.pelnotro.onlineradio.utils.SharedPrefs;
import de.pelnotro.onlineradio.utils.Utils;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.renrodex.android.unifiedpreference.UnifiedPreferenceActivity;
import net.renrodex.android.unifiedpreference.UnifiedPreferenceFragment;

/**
 * In single-pane mode the activity binds the preferences itself in onPostCreate. In multi-pane
 * mode each nested fragment binds its own group into the same static fields, so both layouts reach
 * the same listeners.
 */
public class Preferences extends UnifiedPreferenceActivity {

  /**
   * Codes stored under DIALOG_RESTORE in the saved state, so onRestoreInstanceState can reopen
   * whichever dialog was visible. NO_DIALOG_SHOWN is -1 and does not match any case there.
   */
  private static final int NO_DIALOG_SHOWN = -1;
  private static final int EXPORT_DIALOG_SHOWN = 1;
  private static final int IMPORT_DIALOG_SHOWN = 2;
  private static final int RESET_DIALOG_SHOWN = 3;
  private static final String DIALOG_RESTORE = "restore_dialog_state";

  /*GDRIVE
   * Google account chooser
   */
  private static final int PICK_ACCOUNT_REQUEST = 1616;
  /**
   * Request codes for startActivityForResult. They are distinct from PICK_ACCOUNT_REQUEST so
   * onActivityResult can tell which Drive step asked for user consent: folder creation, file
   * upload or file listing.
   */
  private static final int REQUEST_AUTHORIZATION_FOLDER = 1617;
  private static final int REQUEST_AUTHORIZATION_FILE = 1618;
  private static final int REQUEST_AUTHORIZATION_GETFILE = 1619;

  /**
   * Passed to AppKeyPair in initDropboxService. With APP_FOLDER access every Dropbox path,
   * including the "/" listed by ListFilesDropbox, is relative to the app's own folder.
   */
  public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
  public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
  public static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

  //GDRIVE
  private static final String MIME_OCTET = "application/octet-stream";
  /**
   * MIME_OCTET marks uploaded backups and filters the Drive listing. MIME_FOLDER identifies the
   * backup folder in queries and when the folder is created.
   */
  private static final String MIME_FOLDER = "application/vnd.google-apps.folder";
  /**
   * Title of the single Drive folder that export creates or reuses and that the Drive listing
   * searches for.
   */
  private static final String FOLDER_NAME = "onlineradio_backup";

  //GDRIVE
  private static GoogleAccountCredential mCredential;
  /**
   * Built lazily by initDriveService and reused afterwards, because initDriveService returns early
   * once mService is non-null. The stored Google account name is read only at that first build.
   */
  private static Drive mService;

  /**
   * Replaced by a fresh session on every initDropboxService call. onResume checks it to finish a
   * pending authentication.
   */
  private static DropboxAPI<AndroidAuthSession> mDBApi;

  /**
   * Set in onCreate. The static listeners, dialogs and AsyncTasks use sActivity for UI (dialogs,
   * croutons, startActivityForResult) and sContext, the application context, for resources and
   * SharedPrefs.
   */
  private static Activity sActivity;
  private static Context sContext;

  /**
   * Assigned either by onPostCreate or by the fragments. They stay null until one of those runs,
   * which is why setMigratePrefEnabled checks for null.
   */
  private static ListPreference sBackupLocation;
  private static CheckBoxPreference sOnClickPlay;
  private static Preference sMigrateAll;
  private static Preference sBackupData;
  private static Preference sRestoreData;
  private static Preference sResetData;
  private static Preference sClearSearchHistory;

  /**
   * Handles of the visible dialogs. onSaveInstanceState inspects them, onActivityResult cancels
   * them, and the list click handlers close mImportDialog through them.
   */
  private static AlertDialog mImportDialog;
  private static AlertDialog mExportDialog;
  private static AlertDialog mResetDialog;

  /**
   * Dispatches by reference identity against the stored preferences. It returns true when the
   * click was handled and false for any preference it does not know.
   */
  private static final Preference.OnPreferenceClickListener OnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
	@Override
	public boolean onPreferenceClick(Preference preference) {
	  boolean result = true;
	  if (preference == sMigrateAll) {
		new MigrateAllStationsTask(sActivity).execute();
	  } else if (preference == sBackupData) {
		mExportDialog = exportDialog(sActivity).show();
	  } else if (preference == sRestoreData) {
		// The list task is chosen by the stored location string. Any other value starts nothing,
		// so tapping restore then has no visible effect.
		final String backupLocation = SharedPrefs.getBackupLocation(sContext);
		if ("drive".equals(backupLocation)) {
		  new ListFilesDrive().execute();
		} else if ("dropbox".equals(backupLocation)) {
		  new ListFilesDropbox().execute();
		} else if ("internal".equals(backupLocation)) {
		  new ListFilesInternal().execute();
		}
	  } else if (preference == sResetData) {
		mResetDialog = resetDialog(sActivity).show();
	  } else if (preference == sClearSearchHistory) {
		// Clears the search suggestions kept by the app's recent-suggestions provider, identified
		// by its authority and mode, and confirms this with a crouton.
		final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(sContext,
			RecentSuggestionsProvider.AUTHORITY, RecentSuggestionsProvider.MODE);
		suggestions.clearHistory();
		CustomCrouton.show(sActivity, R.string.searchHistoryCleared_crouton, CustomCrouton.CONFIRM);
	  } else {
		result = false;
	  }
	  return result;
	}
  };

  /**
   * The boolean returned decides whether the ListPreference or CheckBoxPreference keeps the new
   * value. Returning false, as for an unknown preference or a missing account picker, leaves the
   * old value in place.
   */
  private static final Preference.OnPreferenceChangeListener OnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	  boolean result = true;
	  if (preference == sOnClickPlay) {
		// The checkbox delivers a Boolean, which is stored separately in SharedPrefs. The rest of
		// the app reads that flag, not the preference's own value.
		SharedPrefs.setOneClickPlayEnabled(sContext, (Boolean) newValue);
	  } else if (preference == sBackupLocation) {
		if ("drive".equals(newValue)) {
		  // Offers only accounts of type "com.google" and always prompts. The choice comes back in
		  // onActivityResult under PICK_ACCOUNT_REQUEST, which stores "drive" only on RESULT_OK.
		  final Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
			  new String[]{"com.google"}, true, null, null, null, null);
		  try {
			sActivity.startActivityForResult(googlePicker, PICK_ACCOUNT_REQUEST);
		  } catch (ActivityNotFoundException e) {
			CustomCrouton.show(sActivity, R.string.error, CustomCrouton.ALERT);
			result = false;
		  }
		} else if ("dropbox".equals(newValue)) {
		  // Starts the Dropbox login flow outside this activity. The location "dropbox" is stored
		  // only later, in onResume, once the session reports a successful authentication.
		  initDropboxService(true);
		} else if ("internal".equals(newValue)) {
		  SharedPrefs.setBackupLocation(sContext, "internal");
		  // Index 2 of pref_backupLocationEntries is the internal entry throughout this class;
		  // index 0 is Drive and index 1 is Dropbox.
		  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[2]);
		}
	  } else {
		result = false;
	  }
	  return result;
	}
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	// Android applies a theme when views are inflated, so it is set before super.onCreate builds
	// the screens. The header resource and the shared-preferences name and mode are set first for
	// the same reason.
	if (Helper.hasKitKat()) {
	  setTheme(R.style.PreferenceTheme);
	}
	setHeaderRes(R.xml.pref_headers);
	setSharedPreferencesName("onlineradio_preferences");
	setSharedPreferencesMode(Context.MODE_PRIVATE);
	super.onCreate(savedInstanceState);
	final ActionBar mActionBar = getActionBar();
	mActionBar.setDisplayHomeAsUpEnabled(true);
	mActionBar.setTitle(R.string.settings);
	mActionBar.setIcon(R.drawable.actionbar_icon);
	// Every new instance, for example after a rotation, overwrites these statics, so tasks that
	// were already running show their results through the newest activity.
	sActivity = this;
	sContext = getApplicationContext();
	Utils.enableHardwareAcceleration(this);
  }

  @Override
  public void onDestroy() {
	// Drops pending croutons queued for this activity so none is shown against a destroyed window.
	Crouton.clearCroutonsForActivity(this);
	super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
	// The checks run export, then import, then reset, so only the first dialog found showing is
	// recorded.
	super.onSaveInstanceState(outState);
	//remember which dialog is open
	if (mExportDialog != null && mExportDialog.isShowing()) {
	  outState.putInt(DIALOG_RESTORE, EXPORT_DIALOG_SHOWN);
	} else if (mImportDialog != null && mImportDialog.isShowing()) {
	  outState.putInt(DIALOG_RESTORE, IMPORT_DIALOG_SHOWN);
	} else if (mResetDialog != null && mResetDialog.isShowing()) {
	  outState.putInt(DIALOG_RESTORE, RESET_DIALOG_SHOWN);
	} else {
	  outState.putInt(DIALOG_RESTORE, NO_DIALOG_SHOWN);
	}
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	// getInt returns 0 when the key is absent, and 0 matches no case, so nothing reopens. Export
	// and reset are rebuilt from scratch (export gets a fresh timestamp name). Import reruns the
	// list task instead of restoring the old list.
	switch (savedInstanceState.getInt(DIALOG_RESTORE)) {
	  case EXPORT_DIALOG_SHOWN:
		mExportDialog = exportDialog(sActivity).show();
		break;
	  case IMPORT_DIALOG_SHOWN:
		final String backupLocation = SharedPrefs.getBackupLocation(sContext);
		if ("drive".equals(backupLocation)) {
		  new ListFilesDrive().execute();
		} else if ("dropbox".equals(backupLocation)) {
		  new ListFilesDropbox().execute();
		} else if ("internal".equals(backupLocation)) {
		  new ListFilesInternal().execute();
		}
		break;
	  case RESET_DIALOG_SHOWN:
		mResetDialog = resetDialog(sActivity).show();
		break;
	}
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	//googleDrive
	switch (requestCode) {
	  case PICK_ACCOUNT_REQUEST:
		if (resultCode == Activity.RESULT_OK) {
		  // The picker returns the chosen account name as an extra. It is stored so that
		  // initDriveService can select it when the credential is first built.
		  final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		  SharedPrefs.setBackupLocation(sContext, "drive");
		  SharedPrefs.setGoogleAccount(sContext, accountName);
		  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[0]);
		} else if (resultCode == Activity.RESULT_CANCELED) {
		  // On cancel the list and the stored location are reset to internal (index 2). Other
		  // result codes change nothing.
		  SharedPrefs.setBackupLocation(sContext, "internal");
		  sBackupLocation.setValueIndex(2);
		  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[2]);
		}
		break;
	  // The user was asked to grant Drive access while the folder was created. On consent, the
	  // export dialog is cancelled and shown again so the user can retry the export. On refusal,
	  // the credential's account chooser is opened under PICK_ACCOUNT_REQUEST, so its result runs
	  // through the first case. mExportDialog must be non-null here, which holds because export
	  // starts from that dialog.
	  case REQUEST_AUTHORIZATION_FOLDER:
		if (resultCode == Activity.RESULT_OK) {
		  mExportDialog.cancel();
		  mExportDialog = exportDialog(sActivity).show();
		} else {
		  startActivityForResult(mCredential.newChooseAccountIntent(), PICK_ACCOUNT_REQUEST);
		}
		break;
	  // Same handling as the folder case, for consent requested during the file upload in
	  // copyFileToDrive.
	  case REQUEST_AUTHORIZATION_FILE:
		if (resultCode == Activity.RESULT_OK) {
		  mExportDialog.cancel();
		  mExportDialog = exportDialog(sActivity).show();
		} else {
		  startActivityForResult(mCredential.newChooseAccountIntent(), PICK_ACCOUNT_REQUEST);
		}
		break;
	  // Consent requested while listing Drive backups. mImportDialog is cancelled whatever the
	  // result, so it must already have been shown once. On RESULT_OK the listing for the stored
	  // location runs again.
	  case REQUEST_AUTHORIZATION_GETFILE:
		mImportDialog.cancel();
		if (resultCode == Activity.RESULT_OK) {
		  final String backupLocation = SharedPrefs.getBackupLocation(sContext);
		  if ("drive".equals(backupLocation)) {
			new ListFilesDrive().execute();
		  } else if ("dropbox".equals(backupLocation)) {
			new ListFilesDropbox().execute();
		  } else if ("internal".equals(backupLocation)) {
			new ListFilesInternal().execute();
		  }
		} else {
		  startActivityForResult(mCredential.newChooseAccountIntent(), PICK_ACCOUNT_REQUEST);
		}
		break;
	}
  }

  @Override
  protected void onResume() {
	super.onResume();
	//dropbox
	if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()) {
	  try {
		mDBApi.getSession().finishAuthentication();
		// The key and secret are persisted so initDropboxService(false) can rebuild an
		// authenticated session for later listing, import and export without logging in again.
		final AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
		SharedPrefs.setDropboxKey(sContext, tokens.key);
		SharedPrefs.setDropboxSecret(sContext, tokens.secret);
		SharedPrefs.setBackupLocation(sContext, "dropbox");
		sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[1]);
	  } catch (IllegalStateException e) {
	  }
	}
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	boolean result;
	switch (item.getItemId()) {
	  case android.R.id.home:
		// Up navigation restarts MainActivity with CLEAR_TOP, which brings an existing instance
		// forward and removes the activities above it. This screen then finishes.
		final Intent parentActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
		parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(parentActivityIntent);
		finish();
		result = true;
		break;
	  default:
		result = super.onOptionsItemSelected(item);
		break;
	}
	return result;
  }

  /**
   * Static so MigrateAllStationsTask can disable the entry. It is a no-op while the preference has
   * not been bound yet.
   */
  public static void setMigratePrefEnabled(boolean enabled) {
	if (sMigrateAll != null) {
	  sMigrateAll.setEnabled(enabled);
	}
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	//in multi-pane mode the fragments set up their preferences
	if (isSinglePane()) {
	  //preferences general
	  sMigrateAll = findPreference("migrateAll_pref");
	  sOnClickPlay = (CheckBoxPreference) findPreference("onClickPlay_pref");
	  //preferences content
	  sBackupLocation = (ListPreference) findPreference("backupLocation_pref");
	  sBackupData = findPreference("backupData_pref");
	  sRestoreData = findPreference("restoreData_pref");
	  sResetData = findPreference("resetData_pref");
	  prepareBackupLocation();
	  //preferences privacy
	  sClearSearchHistory = findPreference("clearSearchHistory_pref");
	  sOnClickPlay.setChecked(SharedPrefs.getOneClickPlayEnabled(sContext));
	  // The migrate entry stays disabled once migration has completed or when no legacy database
	  // exists on the device.
	  if (SharedPrefs.getAllMigrated(sContext) || !App.hasOldDb(sContext)) {
		sMigrateAll.setEnabled(false);
	  }
	  //set preference listeners
	  sMigrateAll.setOnPreferenceClickListener(OnPreferenceClickListener);
	  sOnClickPlay.setOnPreferenceChangeListener(OnPreferenceChangeListener);
	  sBackupLocation.setOnPreferenceChangeListener(OnPreferenceChangeListener);
	  sBackupData.setOnPreferenceClickListener(OnPreferenceClickListener);
	  sRestoreData.setOnPreferenceClickListener(OnPreferenceClickListener);
	  sResetData.setOnPreferenceClickListener(OnPreferenceClickListener);
	  sClearSearchHistory.setOnPreferenceClickListener(OnPreferenceClickListener);
	}
  }

  /**
   * Fills the list from resources and maps the stored location string to a summary. The literal
   * string "null" counts as never chosen and is turned into "internal" both in the list and in
   * SharedPrefs. Any other unknown value shows the internal summary but stays stored unchanged.
   */
  private static void prepareBackupLocation() {
	sBackupLocation.setEntries(R.array.pref_backupLocationEntries);
	sBackupLocation.setEntryValues(R.array.pref_backupLocationEntryValues);
	if ("null".equals(SharedPrefs.getBackupLocation(sContext))) {
	  sBackupLocation.setValueIndex(2);
	  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[2]);
	  SharedPrefs.setBackupLocation(sContext, "internal");
	} else if ("drive".equals(SharedPrefs.getBackupLocation(sContext))) {
	  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[0]);
	} else if ("dropbox".equals(SharedPrefs.getBackupLocation(sContext))) {
	  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[1]);
	} else {
	  sBackupLocation.setSummary(sContext.getResources().getStringArray(R.array.pref_backupLocationEntries)[2]);
	}
  }

  /*****************************************************************************/
  /*DROPBOX*/

  /**
   * Use to initialize the Dropbox Service singleton.
   *
   * @param auth true for authentication, false otherwise
   */
  private static void initDropboxService(boolean auth) {
	// A new session is built on each call. With auth true it starts the interactive login. With
	// auth false it loads the key and secret saved in onResume; that path must only be used after
	// a successful login has stored them.
	final AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
	final AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
	mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	if (auth) {
	  mDBApi.getSession().startAuthentication(sContext);
	} else {
	  final AccessTokenPair access = new AccessTokenPair(SharedPrefs.getDropboxKey(sContext), SharedPrefs.getDropboxSecret(sContext));
	  mDBApi.getSession().setAccessTokenPair(access);
	}
  }

  /*****************************************************************************/
  /*GDRIVE*/

  /**
   * Use to initialize the Google Drive service singleton.
   */
  private static void initDriveService() {
	if (mService == null) {
	  // Requests the full DRIVE scope for the stored account. That account name stays fixed for
	  // the life of mService.
	  mCredential = GoogleAccountCredential.usingOAuth2(sContext, Collections.singleton(DriveScopes.DRIVE));
	  final String mAccountName = SharedPrefs.getGoogleAccount(sContext);
	  mCredential.setSelectedAccountName(mAccountName);
	  mService = getDriveService(mCredential);
	}
  }

  private static Drive getDriveService(GoogleAccountCredential credential) {
	// Combines the Android-compatible HTTP transport, Gson JSON parsing and the OAuth2 credential,
	// which signs every request.
	return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
  }

  /*****************************************************************************/
  /*DIALOGS*/

  private static CustomAlertDialogBuilder exportDialog(Activity activity) {
	// Returns an unshown builder. Callers call show() and keep the resulting dialog in
	// mExportDialog, which onSaveInstanceState and onActivityResult rely on.
	final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
	final View view = sActivity.getLayoutInflater().inflate(R.layout.dialog_backup, null);
	builder.setView(view);
	builder.setTitle(R.string.backup);
	builder.setCanceledOnTouchOutside(false);
	// The default name is "mt_backup_" followed by the date as yyyyMMdd, an underscore and the
	// time as HHmmss. Every export task appends ".mtb" to whatever name the user leaves in the
	// field.
	final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	final EditText backupName = (EditText) view.findViewById(R.id.backupName);
	backupName.setText("mt_backup_" + timeStamp);
	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int id) {
		// The location is read when OK is pressed. "drive" and "dropbox" select their tasks, and
		// every other value, including an unset one, exports to external storage.
		if ("drive".equals(SharedPrefs.getBackupLocation(sContext))) {
		  new ExportDatabaseFileTaskDrive(backupName.getText().toString()).execute();
		} else if ("dropbox".equals(SharedPrefs.getBackupLocation(sContext))) {
		  new ExportDatabaseFileTaskDropbox(backupName.getText().toString()).execute();
		} else {
		  new ExportDatabaseFileTaskInternal(backupName.getText().toString()).execute();
		}
		dialog.cancel();
	  }
	});
	builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	  }
	});
	return builder;
  }

  private static CustomAlertDialogBuilder resetDialog(Activity activity) {
	final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
	builder.setTitle(R.string.areyousure);
	builder.setMessage(R.string.reset_DialogText);
	builder.setCanceledOnTouchOutside(false);
	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int id) {
		// After the reset, a 0 is posted on the favorites event bus so lists elsewhere in the app
		// reload from the emptied database.
		final SQLiteDatabase db = Utils.getWritableDatabase(sContext);
		DBHelper.getHelper(sContext).reset(db);
		CustomCrouton.show(sActivity, R.string.resetSuccessful, CustomCrouton.CONFIRM);
		Utils.getRefreshFavoritesEventBus().post(0);
		dialog.cancel();
	  }
	});
	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	  public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	  }
	});
	return builder;
  }

  /*****************************************************************************/
  /*OTHER*/

  private static void copyFile(File src, File dst) throws IOException {
	// The destination is opened inside the try block, so the source is closed when that fails.
	// transferTo copies from position 0 for the full source size in a single call.
	final FileChannel inChannel = new FileInputStream(src).getChannel();
	FileChannel outChannel = null;
	try {
	  outChannel = new FileOutputStream(dst).getChannel();
	  inChannel.transferTo(0, inChannel.size(), outChannel);
	} finally {
	  if (inChannel != null) {
		inChannel.close();
	  }
	  if (outChannel != null) {
		outChannel.close();
	  }
	}
  }

  /*****************************************************************************/
  /*ASYNCTASKS*/

  private static final class MigrateAllStationsTask extends AsyncTask<Boolean, Void, Boolean> {

	/**
	 * The task receives the activity as mContext because the ProgressDialog must be attached to an
	 * activity window.
	 */
	private final Context mContext;

	private ProgressDialog mProgressDialog;

	public MigrateAllStationsTask(Context context) {
	  mContext = context;
	}

	@Override
	protected void onPreExecute() {
	  super.onPreExecute();
	  mProgressDialog = new ProgressDialog(mContext);
	  mProgressDialog.setMessage(mContext.getString(R.string.migrating));
	  mProgressDialog.setCancelable(false);
	  mProgressDialog.show();
	  // Disabling the entry before the background work starts keeps a second tap from launching a
	  // parallel migration.
	  setMigratePrefEnabled(false);
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
	  final SQLiteDatabase newDb = Utils.getWritableDatabase(mContext);
	  final DBHelper.LegacyHelper dbHelper = new DBHelper.LegacyHelper(mContext);
	  final SQLiteDatabase db = dbHelper.getReadableDatabase();
	  // Reads every column of the legacy stations table, but only rows whose fav value is 1 or 2.
	  final Cursor cursorOld = db.query(
		  "stations",
		  null,
		  "fav = 1 OR fav = 2",
		  null,
		  null,
		  null,
		  null,
		  null);
	  if (cursorOld != null && cursorOld.moveToFirst()) {
		// One ContentValues instance is reused and cleared after each row, so no value from one
		// station carries over to the next.
		final ContentValues values = new ContentValues();
		final int nameIndex = cursorOld.getColumnIndex("name");
		final int weburlIndex = cursorOld.getColumnIndex("weburl");
		final int streamUrlIndex = cursorOld.getColumnIndex("streamurl");
		final int codecIndex = cursorOld.getColumnIndex("codec");
		do {
		  values.put("name", cursorOld.getString(nameIndex));
		  values.put("weburl", cursorOld.getString(weburlIndex));
		  values.put("streamurl", cursorOld.getString(streamUrlIndex));
		  values.put("codec", cursorOld.getString(codecIndex));
		  // Every migrated row gets fav 0 in the new table, whether it had 1 or 2 before.
		  values.put("fav", 0);
		  newDb.insert("stations", null, values);
		  values.clear();
		} while (cursorOld.moveToNext());
	  }
	  if (cursorOld != null) {
		cursorOld.close();
	  }
	  dbHelper.close();
	  // Always reports true, so onPostExecute marks migration as done whenever the loop finishes.
	  return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	  super.onPostExecute(success);
	  // Persisting the flag keeps the migrate entry disabled the next time the screen binds it.
	  SharedPrefs.setAllMigrated(mContext, true);
	  Utils.getRefreshFavoritesEventBus().post(0);	//refresh list
	  Utils.getRefreshSavedEventBus().post(0);
	  mProgressDialog.dismiss();
	}
  }

  /**
   * Import internal DB task
   */
  private static class ImportDatabaseFileTaskInternal extends android.os.AsyncTask<String, Void, Boolean> {

	/**
	 * These fields are initialized when the task is constructed on the UI thread, using the static
	 * activity and context current at that moment.
	 */
	private final ProgressDialog dialog = new ProgressDialog(sActivity);
	private final DBHelper helper = DBHelper.getHelper(sContext);
	private final SQLiteDatabase db = Utils.getWritableDatabase(sContext);
	private final File dbFile;

	public ImportDatabaseFileTaskInternal(File dbFile) {
	  this.dbFile = dbFile;
	}

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.importDatabase));
	  this.dialog.setCancelable(false);
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  // helper.dropIfExists runs on the open database before the file at databases/onlineradio is
	  // overwritten with the chosen backup.
	  helper.dropIfExists(db);
	  // Environment.getDataDirectory() plus "/data/<package>/databases" is the app's private
	  // database folder. The folder is created if missing so the copy has a target.
	  final File importDir = new File(Environment.getDataDirectory() + "/data/" + OnlineRadio.PACKAGE_NAME + "/databases", "");
	  if (!importDir.exists()) {
		importDir.mkdirs();
	  }
	  final File file = new File(importDir, "onlineradio");
	  try {
		// createNewFile returns false when the file already exists, which is ignored. copyFile
		// opens a FileOutputStream, which truncates the file before writing.
		file.createNewFile();
		copyFile(dbFile, file);
		return true;
	  } catch (IOException e) {
		// Any IOException while creating or copying turns into false, and onPostExecute then shows
		// the import-failed crouton.
		return false;
	  }
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (success) {
		CustomCrouton.show(sActivity, R.string.importSuccessful, CustomCrouton.CONFIRM);
		Utils.getRefreshFavoritesEventBus().post(0);	//refresh list
	  } else {
		CustomCrouton.show(sActivity, R.string.importFailed, CustomCrouton.ALERT);
	  }
	}
  }

  /**
   * Export internal DB task
   */
  private static class ExportDatabaseFileTaskInternal extends android.os.AsyncTask<String, Void, Boolean> {

	/**
	 * The dialog is cancellable, and cancelling it cancels the task. doInBackground checks for
	 * cancellation only once, before the copy starts.
	 */
	private final ProgressDialog dialog = new ProgressDialog(sActivity);
	private final String mName;

	public ExportDatabaseFileTaskInternal(String name) {
	  mName = name;
	}

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.exportDatabase));
	  this.dialog.setCancelable(true);
	  this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		  cancel(true);
		}
	  });
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  // The source is the live database file. The target is external storage under
	  // /data/<package>/backup, named after the dialog's text plus ".mtb", which ListFilesInternal
	  // later looks for.
	  final File dbFile = new File(Environment.getDataDirectory() + "/data/" + OnlineRadio.PACKAGE_NAME + "/databases/onlineradio");
	  final File exportDir = new File(Environment.getExternalStorageDirectory(), "/data/" + OnlineRadio.PACKAGE_NAME + "/backup");
	  if (!exportDir.exists()) {
		exportDir.mkdirs();
	  }
	  final File file = new File(exportDir, mName + ".mtb");
	  // Once this check passes, the copy runs to completion even if the dialog is cancelled
	  // meanwhile.
	  if (isCancelled()) return null;
	  try {
		file.createNewFile();
		copyFile(dbFile, file);
		return true;
	  } catch (IOException e) {
		return false;
	  }
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (!isCancelled()) {
		if (success) {
		  CustomCrouton.show(sActivity, R.string.exportSuccessful, CustomCrouton.CONFIRM);
		} else {
		  CustomCrouton.show(sActivity, R.string.exportFailed, CustomCrouton.ALERT);
		}
	  }
	}
  }

  /**
   * Import DropboxDB task
   */
  private static class ImportDatabaseFileTaskDropbox extends android.os.AsyncTask<String, Void, Boolean> {

	private final ProgressDialog dialog = new ProgressDialog(sActivity);
	private final DBHelper helper = DBHelper.getHelper(sContext);
	private final SQLiteDatabase db = Utils.getWritableDatabase(sContext);
	private final String dropboxFileName;

	public ImportDatabaseFileTaskDropbox(String fileName) {
	  this.dropboxFileName = fileName;
	}

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.importDatabase));
	  this.dialog.setCancelable(false);
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  helper.dropIfExists(db);
	  // Rebuilds the session from the stored tokens before the download.
	  initDropboxService(false);
	  return getFile(dropboxFileName);
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  // getFile returns true or null and never false, so null is the only failure value handled
	  // here.
	  if (success != null && success) {
		CustomCrouton.show(sActivity, R.string.importSuccessful, CustomCrouton.CONFIRM);
		Utils.getRefreshFavoritesEventBus().post(0);	//refresh list
	  } else {
		CustomCrouton.show(sActivity, R.string.importFailed, CustomCrouton.ALERT);
	  }
	}

	/**
	 * Returns true after a download, and null when the local file cannot be opened or the Dropbox
	 * call fails.
	 */
	private Boolean getFile(String fileName) {
	  Boolean result;
	  FileOutputStream outputStream = null;
	  // Writes to the same private database path as the internal import. Opening the
	  // FileOutputStream truncates the file before Dropbox content arrives.
	  final File importDir = new File(Environment.getDataDirectory() + "/data/" + OnlineRadio.PACKAGE_NAME + "/databases", "");
	  if (!importDir.exists()) {
		importDir.mkdirs();
	  }
	  final File file = new File(importDir, "onlineradio");
	  try {
		outputStream = new FileOutputStream(file);
	  } catch (FileNotFoundException e) {
		return null;
	  }
	  try {
		// The name comes from the app-folder listing in ListFilesDropbox. A null revision requests
		// the latest version of the file.
		mDBApi.getFile(fileName, null, outputStream, null);
		result = true;
	  } catch (DropboxException | NullPointerException e) {
		result = null;
	  }
	  return result;
	}
  }

  /**
   * Import GoogleDrive task
   */
  private static class ImportDatabaseFileTaskDrive extends android.os.AsyncTask<String, Void, Boolean> {

	private final ProgressDialog dialog = new ProgressDialog(sActivity);
	private final DBHelper helper = DBHelper.getHelper(sContext);
	private final SQLiteDatabase db = Utils.getWritableDatabase(sContext);
	private final com.google.api.services.drive.model.File driveFile;

	public ImportDatabaseFileTaskDrive(com.google.api.services.drive.model.File dbFile) {
	  this.driveFile = dbFile;
	}

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.importDatabase));
	  this.dialog.setCancelable(false);
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  // No initDriveService call is made here. The task is only started from the ListFilesDrive
	  // dialog, whose retrieveFiles has already built mService.
	  helper.dropIfExists(db);
	  return getFile(driveFile);
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (success != null && success) {
		CustomCrouton.show(sActivity, R.string.importSuccessful, CustomCrouton.CONFIRM);
		Utils.getRefreshFavoritesEventBus().post(0);	//refresh list
	  } else {
		CustomCrouton.show(sActivity, R.string.importFailed, CustomCrouton.ALERT);
	  }
	}

	private Boolean getFile(com.google.api.services.drive.model.File driveFile) {
	  Boolean result;
	  // A file without a non-empty download URL cannot be fetched, so it yields null and the
	  // import-failed crouton.
	  if (driveFile != null && driveFile.getDownloadUrl() != null && driveFile.getDownloadUrl().length() > 0) {
		try {
		  final GenericUrl downloadUrl = new GenericUrl(driveFile.getDownloadUrl());
		  // Using the service's request factory makes the download carry the same OAuth2
		  // credential as the API calls.
		  final HttpResponse resp = mService.getRequestFactory().buildGetRequest(downloadUrl).execute();
		  InputStream is = null;
		  FileOutputStream fos = null;
		  final File importDir = new File(Environment.getDataDirectory() + "/data/" + OnlineRadio.PACKAGE_NAME + "/databases", "");
		  if (!importDir.exists()) {
			importDir.mkdirs();
		  }
		  final File file = new File(importDir, "onlineradio");
		  try {
			is = resp.getContent();
			fos = new FileOutputStream(file);
			final byte[] buffer = new byte[1024];
			int bufferLength;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((bufferLength = is.read(buffer)) > 0) {
			  fos.write(buffer, 0, bufferLength);
			}
		  } finally {
			if (is != null) {
			  is.close();
			}
			if (fos != null) {
			  fos.close();
			}
		  }
		  result = true;
		} catch (IOException e) {
		  result = null;
		}
	  } else {
		result = null;
	  }
	  return result;
	}
  }

  /**
   * Export a DBFile to Dropbox
   */
  private static class ExportDatabaseFileTaskDropbox extends android.os.AsyncTask<String, Void, Boolean> {

	private final ProgressDialog dialog = new ProgressDialog(sActivity);
	private final String mName;

	public ExportDatabaseFileTaskDropbox(String name) {
	  this.mName = name;
	}

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.exportDatabase));
	  this.dialog.setCancelable(true);
	  this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		  cancel(true);
		}
	  });
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  final File dbFile = new File(Environment.getDataDirectory() + "/data/" + OnlineRadio.PACKAGE_NAME + "/databases/onlineradio");
	  initDropboxService(false);
	  // copyFileToDropbox checks for cancellation again after opening the file, so a cancel before
	  // the upload call skips it.
	  return isCancelled() ? null : copyFileToDropbox(dbFile, mName + ".mtb");
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (!isCancelled()) {
		// copyFileToDropbox only returns true or null, so false, which would show nothing, does
		// not occur on this path.
		if (success == null) {
		  CustomCrouton.show(sActivity, R.string.exportFailed, CustomCrouton.ALERT);
		} else if (success) {
		  CustomCrouton.show(sActivity, R.string.exportSuccessful, CustomCrouton.CONFIRM);
		}
	  }
	}

	/**
	 * Dropbox errors (with unlinking caught separately) and a missing local file all become null.
	 * The finally block always closes the input stream, and a close failure is ignored.
	 */
	private Boolean copyFileToDropbox(File file, String name) {
	  FileInputStream inputStream = null;
	  Boolean result;
	  try {
		inputStream = new FileInputStream(file);
		if (isCancelled()) return null;
		// The name has no folder part, so with APP_FOLDER access the file lands in the app folder
		// root, which is the folder ListFilesDropbox lists.
		mDBApi.putFile(name, inputStream, file.length(), null, null);
		result = true;
	  } catch (DropboxUnlinkedException e) {
		result = null;
		//user has unlinked, ignore
	  } catch (DropboxException e) {
		result = null;
	  } catch (FileNotFoundException e) {
		result = null;
	  } finally {
		if (inputStream != null) {
		  try {
			inputStream.close();
		  } catch (IOException e) {
		  }
		}
	  }
	  return result;
	}
  }

  /**
   * Export on GoogleDrive task
   */
  private static class ExportDatabaseFileTaskDrive extends android.os.AsyncTask<String, Void, Boolean> {

	private final ProgressDialog dialog = new ProgressDialog(sActivity);
	private final String mName;

	public ExportDatabaseFileTaskDrive(String name) {
	  this.mName = name;
	}

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.exportDatabase));
	  this.dialog.setCancelable(true);
	  this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		  cancel(true);
		}
	  });
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  final File dbFile = new File(Environment.getDataDirectory() + "/data/" + OnlineRadio.PACKAGE_NAME + "/databases/onlineradio");
	  // Creating the folder first means a recoverable auth error is raised here and reported under
	  // REQUEST_AUTHORIZATION_FOLDER. The return value is ignored, and copyFileToDrive looks the
	  // folder up again.
	  createFolder(FOLDER_NAME);
	  return isCancelled() ? null : copyFileToDrive(dbFile, mName + ".mtb");
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (!isCancelled()) {
		if (success == null) {
		  CustomCrouton.show(sActivity, R.string.exportFailed, CustomCrouton.ALERT);
		} else if (success) {
		  CustomCrouton.show(sActivity, R.string.exportSuccessful, CustomCrouton.CONFIRM);
		}
	  }
	}

	/**
	 * Returns true on upload and null on I/O failure or cancellation. It returns false when user
	 * consent is needed: the consent screen is launched, onPostExecute shows no crouton for false,
	 * and onActivityResult reopens the export dialog afterwards.
	 */
	private Boolean copyFileToDrive(java.io.File filePath, String name) {
	  Boolean result;
	  initDriveService();
	  try {
		final com.google.api.services.drive.model.File folder = createOrGetFolder(FOLDER_NAME);
		final com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setTitle(name);
		body.setMimeType(MIME_OCTET);
		body.setDescription("Online Radio Backup");
		// Making the backup folder the parent is what lets ListFilesDrive find the file by its "in
		// parents" query.
		body.setParents(Arrays.asList(new ParentReference().setId(folder.getId())));
		final FileContent mediaContent = new FileContent(MIME_OCTET, filePath);
		if (isCancelled()) return null;
		// A single insert uploads both the metadata and the file content. If the task was
		// cancelled meanwhile, the result is null even though the upload may have finished.
		final com.google.api.services.drive.model.File file = mService.files().insert(body, mediaContent).execute();
		if (file != null && !isCancelled()) {
		  result = true;
		} else {
		  result = null;
		}
	  } catch (UserRecoverableAuthIOException e) {
		result = false;
		final Intent intent = e.getIntent();
		sActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION_FILE);
	  } catch (IOException e) {
		result = null;
	  }
	  return result;
	}

	private Boolean createFolder(String name) {
	  Boolean result;
	  initDriveService();
	  try {
		final com.google.api.services.drive.model.File folder = createOrGetFolder(name);
		// Boolean.TRUE when a folder was found or created, otherwise null. A consent request
		// yields false after launching the authorization screen.
		result = folder != null ? Boolean.TRUE : null;
	  } catch (UserRecoverableAuthIOException e) {
		result = false;
		final Intent intent = e.getIntent();
		sActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION_FOLDER);
	  } catch (IOException e) {
		result = null;
	  }
	  return result;
	}

	/**
	 * Reuses the first folder with the given title. If there is none, a new folder is inserted
	 * with no parent set, so it is created at the Drive root.
	 */
	private com.google.api.services.drive.model.File createOrGetFolder(String name) throws IOException {
	  com.google.api.services.drive.model.File folder = doesFolderExists(name);
	  final com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
	  if (folder == null) {
		body.setTitle(name);
		body.setMimeType(MIME_FOLDER);
		folder = mService.files().insert(body).execute();
	  }
	  return folder;
	}

	private com.google.api.services.drive.model.File doesFolderExists(String name) throws IOException {
	  final Drive.Files.List request =
		  mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + name + "' ");
	  FileList files = request.execute();
	  if (files != null) {
		for (com.google.api.services.drive.model.File file : files.getItems()) {
		  return file;
		}
	  }
	  return null;
	}
  }

  /**
   * Retrieve all *.mtb files available on external storage
   */
  private static class ListFilesInternal extends android.os.AsyncTask<String, Void, Boolean> {

	private final ProgressDialog dialog = new ProgressDialog(sActivity);

	/**
	 * Filled on the background thread and then handed to the adapter on the UI thread. It is
	 * cleared at the start of each run.
	 */
	List<String> fileList = new ArrayList<>();

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.getFiles));
	  this.dialog.setCancelable(true);
	  this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		  cancel(true);
		}
	  });
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  Boolean result;
	  final File importDir = new File(Environment.getExternalStorageDirectory(), "/data/" + OnlineRadio.PACKAGE_NAME + "/backup");
	  // listFiles returns null when the backup folder does not exist or cannot be read. That null
	  // produces the "no backups" crouton.
	  File[] files = importDir.listFiles();
	  fileList.clear();
	  if (files != null) {
		for (File file : files) {
		  if (isCancelled()) return null;
		  // The suffix test is case-insensitive, so "Backup.MTB" is listed as well as
		  // "backup.mtb".
		  if (file.getName().toLowerCase().endsWith(".mtb")) {
			fileList.add(file.getName());
		  }
		}
	  } else {
		return null;
	  }
	  // An empty list returns null rather than false, which makes onPostExecute show the "no
	  // backups" crouton instead of an empty picker.
	  result = fileList.size() != 0 ? Boolean.TRUE : null;
	  return result;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (!isCancelled()) {
		if (success != null) {
		  final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(sActivity);
		  final View view = sActivity.getLayoutInflater().inflate(R.layout.fragment_listview, null);
		  builder.setView(view);
		  builder.setTitle(R.string.selectBackup);
		  builder.setCanceledOnTouchOutside(false);
		  builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			  dialog.cancel();
			}
		  });
		  final ArrayAdapter<String> directoryList = new ArrayAdapter<>(sContext, R.layout.row_import_dialog, R.id.rowName, fileList);
		  final ListView listView = (ListView) view.findViewById(R.id.defaultListView);
		  listView.setAdapter(directoryList);
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			  // The tapped row's text is joined back onto the same backup folder path that was
			  // listed, giving the full path of the file to import.
			  File file = new File(Environment.getExternalStorageDirectory(), "/data/" + OnlineRadio.PACKAGE_NAME
				  + "/backup/" + ((TextView) view.findViewById(R.id.rowName)).getText());
			  new ImportDatabaseFileTaskInternal(file).execute();
			  // mImportDialog is assigned by builder.show() below, before any row can be tapped.
			  mImportDialog.cancel();
			}
		  });
		  mImportDialog = builder.show();
		} else {
		  CustomCrouton.show(sActivity, R.string.no_backups, CustomCrouton.INFO);
		}
	  }
	}
  }

  /**
   * Retrieve all files available on dropbox (only app folder)
   */
  private static class ListFilesDropbox extends android.os.AsyncTask<String, Void, Boolean> {

	/**
	 * Kept after listing so a tapped name can be mapped back to its Dropbox entry.
	 */
	private DropboxAPI.Entry files;

	private final ProgressDialog dialog = new ProgressDialog(sActivity);

	private List<String> fileList = new ArrayList<>();

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.getFiles));
	  this.dialog.setCancelable(true);
	  this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		  cancel(true);
		}
	  });
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  Boolean result;
	  initDropboxService(false);
	  try {
		// Lists the app folder root with up to 1000 entries, no hash and the latest revision.
		// Deleted entries and directories are skipped, but unlike the other listings no ".mtb"
		// filter is applied.
		files = mDBApi.metadata("/", 1000, null, true, null);
		if (isCancelled()) return null;
		for (DropboxAPI.Entry e : files.contents) {
		  if (isCancelled()) return null;
		  if (!e.isDeleted && !e.isDir) {
			fileList.add(e.fileName());
		  }
		}
		result = fileList.size() != 0 ? Boolean.TRUE : null;
	  } catch (DropboxException e) {
		result = null;
		// Any Dropbox error returns null, so the user sees the "no backups" crouton rather than an
		// error.
		e.printStackTrace();
	  }
	  return result;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (!isCancelled()) {
		if (success != null) {
		  final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(sActivity);
		  final View view = sActivity.getLayoutInflater().inflate(R.layout.fragment_listview, null);
		  builder.setView(view);
		  builder.setTitle(R.string.selectBackup);
		  builder.setCanceledOnTouchOutside(false);
		  builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			  dialog.cancel();
			}
		  });
		  final ArrayAdapter<String> directoryList = new ArrayAdapter<>(sContext, R.layout.row_import_dialog, R.id.rowName, fileList);
		  final ListView listView = (ListView) view.findViewById(R.id.defaultListView);
		  listView.setAdapter(directoryList);
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			  final String fileName = ((TextView) view.findViewById(R.id.rowName)).getText().toString();
			  // Every non-deleted file entry whose name equals the tapped text starts its own
			  // import.
			  for (DropboxAPI.Entry e : files.contents) {
				if (!e.isDeleted && !e.isDir) {
				  if (fileName.equals(e.fileName())) {
					new ImportDatabaseFileTaskDropbox(e.fileName()).execute();
				  }
				}
			  }
			  mImportDialog.cancel();
			}
		  });
		  mImportDialog = builder.show();
		} else {
		  CustomCrouton.show(sActivity, R.string.no_backups, CustomCrouton.INFO);
		}
	  }
	}
  }

  /**
   * Retrieve all .mtb files available on drive
   */
  private static class ListFilesDrive extends android.os.AsyncTask<String, Void, Boolean> {

	/**
	 * Kept after listing because a tapped title must be mapped back to the Drive file, whose
	 * download URL the import needs.
	 */
	private FileList files;

	private final ProgressDialog dialog = new ProgressDialog(sActivity);

	private List<String> fileList = new ArrayList<>();

	@Override
	protected void onPreExecute() {
	  this.dialog.setMessage(sContext.getResources().getString(R.string.getFiles));
	  this.dialog.setCancelable(true);
	  this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
		  cancel(true);
		}
	  });
	  this.dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
	  Boolean result;
	  files = retrieveFiles();
	  if (isCancelled()) return null;
	  fileList.clear();
	  try {
		for (com.google.api.services.drive.model.File file : files.getItems()) {
		  if (isCancelled()) return null;
		  if (file.getTitle().toLowerCase().endsWith(".mtb")) {
			fileList.add(file.getTitle());
		  }
		}
		result = fileList.size() != 0 ? Boolean.TRUE : null;
	  } catch (RuntimeException e) {   //getItems() will crash if no backups available
		result = true;
	  }
	  return result;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
	  if (this.dialog.isShowing()) {
		this.dialog.cancel();
	  }
	  if (!isCancelled()) {
		if (success != null) {
		  final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(sActivity);
		  final View view = sActivity.getLayoutInflater().inflate(R.layout.fragment_listview, null);
		  builder.setView(view);
		  builder.setTitle(R.string.selectBackup);
		  builder.setCanceledOnTouchOutside(false);
		  builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			  dialog.cancel();
			}
		  });
		  final ArrayAdapter<String> directoryList = new ArrayAdapter<>(sContext, R.layout.row_import_dialog, R.id.rowName, fileList);
		  final ListView listView = (ListView) view.findViewById(R.id.defaultListView);
		  listView.setAdapter(directoryList);
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			  final String fileName = ((TextView) view.findViewById(R.id.rowName)).getText().toString();
			  // Drive titles need not be unique, so every listed file with the tapped title starts
			  // its own import task.
			  for (com.google.api.services.drive.model.File file : files.getItems()) {
				if (fileName.equals(file.getTitle())) {
				  new ImportDatabaseFileTaskDrive(file).execute();
				}
			  }
			  mImportDialog.cancel();
			}
		  });
		  mImportDialog = builder.show();
		} else {
		  CustomCrouton.show(sActivity, R.string.no_backups, CustomCrouton.INFO);
		}
	  }
	}

	/**
	 * Returns null when the backup folder is missing or when any exception occurs. When Drive
	 * needs consent, it also launches the authorization screen under
	 * REQUEST_AUTHORIZATION_GETFILE, and onActivityResult reruns the listing after approval.
	 */
	private FileList retrieveFiles() {
	  initDriveService();
	  FileList result;
	  try {
		final com.google.api.services.drive.model.File folder = doesFolderExists(FOLDER_NAME);
		if (folder != null) {
		  final Drive.Files.List request = mService
			  .files().list()
			  .setQ("mimeType = '" + MIME_OCTET + "' and '" + folder.getId() + "' in parents ");
		  result = request.execute();
		} else {
		  result = null;
		}
	  } catch (UserRecoverableAuthIOException e) {
		final Intent intent = e.getIntent();
		sActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION_GETFILE);
		result = null;
	  } catch (Exception e) {
		result = null;
	  }
	  return result;
	}

	/**
	 * Same lookup as in the export task: the first folder whose title matches wins, and null means
	 * no such folder exists.
	 */
	private com.google.api.services.drive.model.File doesFolderExists(String name) throws IOException {
	  final Drive.Files.List request =
		  mService.files().list()
			  .setQ("mimeType = '" + MIME_FOLDER + "' and title = '" + name + "' ");
	  FileList files = request.execute();
	  if (files != null) {
		for (com.google.api.services.drive.model.File file : files.getItems()) {
		  return file;
		}
	  }
	  return null;
	}
  }

  /*****************************************************************************/
  /*FRAGMENTS*/
  public static class GeneralFragment extends UnifiedPreferenceFragment {
	/**
	 * Multi-pane fragment for the general group. It binds only the one-click-play checkbox and
	 * reads sContext, which Preferences.onCreate assigns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  sOnClickPlay = (CheckBoxPreference) findPreference("onClickPlay_pref");
	  sOnClickPlay.setChecked(SharedPrefs.getOneClickPlayEnabled(sContext));
	  sOnClickPlay.setOnPreferenceChangeListener(OnPreferenceChangeListener);
	}
  }

  public static class MigrateFragment extends UnifiedPreferenceFragment {
	/**
	 * Binds the migrate entry with the same enable rule as onPostCreate: disabled once migrated or
	 * when no legacy database exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  sMigrateAll = findPreference("migrateAll_pref");
	  if (SharedPrefs.getAllMigrated(sContext) || !App.hasOldDb(sContext)) {
		sMigrateAll.setEnabled(false);
	  }
	  sMigrateAll.setOnPreferenceClickListener(OnPreferenceClickListener);
	}
  }

  public static class ContentFragment extends UnifiedPreferenceFragment {
	/**
	 * Binds the backup group. prepareBackupLocation runs before the listener is attached, so
	 * normalizing "null" to "internal" does not reach the change listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  sBackupLocation = (ListPreference) findPreference("backupLocation_pref");
	  sBackupData = findPreference("backupData_pref");
	  sRestoreData = findPreference("restoreData_pref");
	  sResetData = findPreference("resetData_pref");
	  prepareBackupLocation();
	  sBackupLocation.setOnPreferenceChangeListener(OnPreferenceChangeListener);
	  sBackupData.setOnPreferenceClickListener(OnPreferenceClickListener);
	  sRestoreData.setOnPreferenceClickListener(OnPreferenceClickListener);
	  sResetData.setOnPreferenceClickListener(OnPreferenceClickListener);
	}
  }

  public static class PrivacyFragment extends UnifiedPreferenceFragment {
	/**
	 * Binds only the clear-search-history entry to the shared click listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  sClearSearchHistory = findPreference("clearSearchHistory_pref");
	  sClearSearchHistory.setOnPreferenceClickListener(OnPreferenceClickListener);
	}
  }
}

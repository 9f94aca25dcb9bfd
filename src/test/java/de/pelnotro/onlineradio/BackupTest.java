/*
 * Backs up the station database and restores it through the three backup locations: internal
 * storage, Dropbox and Google Drive. A Drive server is started once for the class and reset before
 * each test. Each test links the data-directory path of the backup code to Robolectric's database
 * folder. roundTrip saves a station, backs it up under a name, wipes the table and restores from
 * the import list, using the SettingsTest helpers to drive the Preferences screen. The Dropbox and
 * Drive tests first switch the location through sign-in or the account picker.
 */
package de.pelnotro.onlineradio;

import static de.pelnotro.onlineradio.SettingsTest.awaitCrouton;
import static de.pelnotro.onlineradio.SettingsTest.choose;
import static de.pelnotro.onlineradio.SettingsTest.click;
import static de.pelnotro.onlineradio.SettingsTest.open;
import static de.pelnotro.onlineradio.SettingsTest.saveStation;
import static de.pelnotro.onlineradio.SettingsTest.stationNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.common.AccountPicker;

import de.pelnotro.onlineradio.utils.SharedPrefs;
import de.pelnotro.onlineradio.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubservers.DriveServer;

/** Back up and restore: internal storage, Dropbox replacement, Drive server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server outlives every test in the class; each test only resets it.
        DriveServer.start();
    }

    @Before
    public void linkDatabaseFolder() throws Exception {
        TestSupport.resetAppStatics();
        DriveServer.reset();
        // the host's part: the tasks' Environment.getDataDirectory() path leads to Robolectric's database folder
        File databases = app.getDatabasePath("onlineradio").getParentFile();
        databases.mkdirs();
        // The backup code builds the database path from the data directory, a folder Robolectric
        // does not fill, so a symbolic link there points at Robolectric's database folder.
        Path link = Environment.getDataDirectory().toPath().resolve("data/" + OnlineRadio.PACKAGE_NAME + "/databases");
        Files.createDirectories(link.getParent());
        // createSymbolicLink fails if the link already exists, and an earlier test has made it.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, databases.toPath());
    }

    @Test
    public void internalBackUpAndRestore() {
        Preferences prefs = open().get();
        assertEquals("Internal storage", summary(prefs));
        click(prefs, "restoreData_pref");
        // Restoring before any backup exists reports that there are no backups.
        awaitCrouton(prefs, R.string.no_backups);

        roundTrip(prefs, "mine");
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "data/" + OnlineRadio.PACKAGE_NAME + "/backup/mine.mtb").isFile());
    }

    @Test
    public void dropboxSignInBackUpAndRestore() throws Exception {
        File folder = tmp.newFolder();
        // The Dropbox code reads this property, so the backup file is expected to land in the
        // temporary folder, as the last assertion checks.
        System.setProperty("dropbox.dir", folder.getPath());
        SharedPrefs.setBackupLocation(app, "dropbox");
        ActivityController<Preferences> controller = open();
        Preferences prefs = controller.get();
        // Backing up before Dropbox is linked fails with the export-failed message.
        backUp(prefs, "unlinked");
        awaitCrouton(prefs, R.string.exportFailed);

        choose(prefs, "dropbox");
        // The pause and resume let the screen complete the sign-in; only after the resume are the
        // location, key and secret checked.
        controller.pause().resume();
        assertEquals("dropbox", SharedPrefs.getBackupLocation(app));
        // Until sign-in the key and secret are stored as the string "null".
        assertTrue(!"null".equals(SharedPrefs.getDropboxKey(app)) && !"null".equals(SharedPrefs.getDropboxSecret(app)));
        assertEquals("Dropbox", summary(prefs));
        click(prefs, "restoreData_pref");
        awaitCrouton(prefs, R.string.no_backups);

        roundTrip(prefs, "box");
        assertEquals(Collections.singletonList("box.mtb"), Arrays.asList(folder.list()));
    }

    @Test
    public void driveAccountPickerBackUpAndRestore() {
        // the device's account that the picker offers
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        Preferences prefs = open().get();
        choose(prefs, "drive");
        ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, picker.intent.getAction());
        // Answers the picker as the user would, by choosing the account.
        shadowOf(prefs).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        assertEquals("drive", SharedPrefs.getBackupLocation(app));
        assertEquals("me@example.com", SharedPrefs.getGoogleAccount(app));
        assertEquals("Google Drive", summary(prefs));

        roundTrip(prefs, "cloud");
        assertEquals("Bearer stand-in-token:me@example.com", DriveServer.lastAuthorization());

        // cancelling the picker puts the list back to internal storage
        choose(prefs, "drive");
        // Cancelling puts the list value, the summary and the stored setting back to internal
        // storage, as the three checks below show.
        shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("internal", ((android.preference.ListPreference) prefs.findPreference("backupLocation_pref")).getValue());
        assertEquals("Internal storage", summary(prefs));
        assertEquals("internal", SharedPrefs.getBackupLocation(app));
    }

    /** Saves a station, backs up, deletes it, restores the backup: the station is back. */
    private void roundTrip(Preferences prefs, String name) {
        saveStation("Backup FM", 0);
        backUp(prefs, name);
        awaitCrouton(prefs, R.string.exportSuccessful);
        // A null where clause deletes every row, so the restore has to bring the station back from
        // the backup.
        Utils.getWritableDatabase(app).delete("stations", null, null);
        assertEquals(Collections.emptyList(), stationNames());

        click(prefs, "restoreData_pref");
        // The import list is shown asynchronously, after the backups are listed, so it is polled
        // for.
        TestSupport.idleUntil(() -> importList() != null);
        ListView list = importList();
        // The only backup is the one just written, so it is item 0, named after the backup with
        // ".mtb" added.
        assertEquals(name + ".mtb", list.getAdapter().getItem(0));
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        awaitCrouton(prefs, R.string.importSuccessful);
        assertEquals(Collections.singletonList("Backup FM"), stationNames());
    }

    private static void backUp(Preferences prefs, String name) {
        click(prefs, "backupData_pref");
        // The newest dialog is the naming dialog that the backup preference has just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.backupName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static ListView importList() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until the latest dialog is showing, so idleUntil keeps waiting rather than reading
        // a dismissed or earlier dialog.
        return dialog != null && dialog.isShowing() ? (ListView) dialog.findViewById(R.id.defaultListView) : null;
    }

    private static String summary(Preferences prefs) {
        Preference location = prefs.findPreference("backupLocation_pref");
        return String.valueOf(location.getSummary());
    }
}

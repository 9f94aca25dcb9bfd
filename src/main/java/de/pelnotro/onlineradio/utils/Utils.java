package de.pelnotro.onlineradio.utils;

import alt.android.os.CustomErrorHandler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.pelnotro.onlineradio.DBHelper;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * Static helpers and shared singletons; the private constructor keeps it from being instantiated.
 */
public class Utils {

    private Utils() {
    }

    // Intent keys
    public static final String INTENT_ROW_ID = "row_id";
    public static final String INTENT_IS_INSERT = "is_insert";
    public static final String INTENT_SHOW_CHANGELOG = "show_changelog_intent";
    public static final String INTENT_START_ID = "intent_start_id";
    public static final String INTENT_STARTED_FROM_ABOUT = "started_from_about";
    public static final String INTENT_ABOUT_DONE_BUTTON = "done_button_in_about";
    public static final String INTENT_CREATE_FRAGMENT_ID = "create_fragment_x"; // x is HOME_FRAGMENT_ID or FAVORITES_FRAGMENT_ID

    // Indicates from which Activity the Add/Edit Activity was started
    public static final int START_ID_ADDEDITSTATION = 0;
    public static final int START_ID_LIBRARIES = 1;

    // Indicates for which DrawerFragment the CreateDialogFragment should be created (Home / Favorites Fragment)
    public static final int HOME_FRAGMENT_ID = 0;
    public static final int FAVORITES_FRAGMENT_ID = 1;


    public static final String ISSUE_TRACKER_URL = "http://issues.example/moneytracker/tickets/new";

    // DBHelperInstance
    private static DBHelper mHelper;

    // EventBus to Refresh the Saved Streams
    private static EventBus mRefreshSavedEventBus;

    // EventBus to Refresh the Favorites
    private static EventBus mRefreshFavoritesEventBus;

    // EventBus to Refresh the Search
    private static EventBus mRefreshSearchEventBus;

    /**
     * Created on first call and kept for the process. Each bus is separate, so a post reaches only
     * subscribers registered on that same bus.
     */
    public static EventBus getRefreshSavedEventBus() {
        if (mRefreshSavedEventBus == null) {
            mRefreshSavedEventBus = new EventBus();
        }
        return mRefreshSavedEventBus;
    }

    public static EventBus getRefreshFavoritesEventBus() {
        if (mRefreshFavoritesEventBus == null) {
            mRefreshFavoritesEventBus = new EventBus();
        }
        return mRefreshFavoritesEventBus;
    }

    public static EventBus getRefreshSearchEventBus() {
        if (mRefreshSearchEventBus == null) {
            mRefreshSearchEventBus = new EventBus();
        }
        return mRefreshSearchEventBus;
    }

    /**
     * Returns the readable database. Initializes the
     * application database on the first call.
     *
     * @param context
     * @return the readable application database
     */
    public static SQLiteDatabase getReadableDatabase(Context context) {
        // The helper is cached after the first call, so later context arguments are ignored.
        if (mHelper == null) {
            mHelper = DBHelper.getHelper(context);
        }
        return mHelper.getReadableDatabase();
    }

    /**
     * Returns the writable database. Initializes the
     * application database on the first call.
     *
     * @param context
     * @return the writable application database
     */
    public static SQLiteDatabase getWritableDatabase(Context context) {
        if (mHelper == null) {
            mHelper = DBHelper.getHelper(context);
        }
        return mHelper.getWritableDatabase();
    }

    /**
     * Check whether the current API level supports the Honeycomb APIs.
     *
     * @return {@code true} if the API level of the device is Honeycomb or
     * higher
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Disable the Home Button so that the activity is not returnable with this
     * button
     */
    public static void disableHome(ActionBar actionBar) {
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Activate Hardware acceleration if its a Honeycomb+ device
     */
    public static void enableHardwareAcceleration(Activity activity) {
        // Needs both the API level and the user's preference. Setting the flag with itself as the
        // mask leaves all other window flags unchanged.
        if (Utils.hasHoneycomb() && SharedPrefs.getHwAccel(activity)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Try to get a Google account name. The first account found gets returned
     *
     * @param context
     * @return an account address; empty string ("") if no accounts were found
     */
    public static String getAccountName(Context context) {
        final AccountManager accountManager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        // Only accounts of type "com.google" are considered, and the first one in the returned
        // array wins.
        final Account[] accounts = accountManager.getAccountsByType("com.google");

        return accounts.length > 0 ? accounts[0].name : "";
    }

    /**
     * Open an intent to send a mail to the support mail adress This method
     * contains debug information added to the mail
     *
     * @param context
     */
    public static void sendMail(Context context) {

        String appVer;
        String lastupdate;
        try {
            PackageInfo mPI = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            appVer = mPI.versionName;
            // Converted with Date.toString, so the text uses the default locale and time zone
            // format.
            lastupdate = "" + new Date(mPI.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, both fields show the error text so the mail can still
            // be sent.
            appVer = context.getString(R.string.error);
            lastupdate = context.getString(R.string.error);
        }

        // The leading blank lines leave room for the user's own text above the debug block.
        String message = "\n\n\n" + "Debug information (please " + "do not" + " delete): \n"
                + "Smartphone: " + getDeviceName() + "\n" + "Android version: "
                + Build.VERSION.RELEASE + "\n" + "Online Radio version: " + appVer + "\n"
                + "Last Update: " + lastupdate;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] recipients = {"support@mail.example"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Online Radio Support");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        emailIntent.setType("text/html");
        // A chooser lets the user pick the mail app instead of using a default.
        context.startActivity(Intent.createChooser(emailIntent,
                context.getResources().getString(R.string.sendmail_popup_text)));
    }

    /**
     * Returns the name of the current device
     *
     * @return the name of the device
     */
    @SuppressLint("DefaultLocale")
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it. For example,
        // "Acme" with "Acme X1" gives "Acme X1", and "acme" with "X1" gives "Acme X1". The match
        // is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the version name of the app
     *
     * @param context
     * @return The version string
     */
    public static String getVersionName(Context context) {
        PackageInfo pInfo;
        // Stays "" if the package lookup fails.
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private static String capitalize(String s) {
        // Null or empty input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character is touched; the rest keeps its case.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Open a webpage an any external browser
     *
     * @param activity
     * @param url      the URL to open
     */
    public static void openWebURL(Activity activity, final String url) {
        try {
            String urlWithHttp;
            if (url.startsWith("https://") || url.startsWith("http://")) {
                urlWithHttp = url;
            } else {
                urlWithHttp = "http://" + url;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithHttp));
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // If no app can open the URL, a message is shown instead of letting the exception
            // escape.
            CustomErrorHandler.customCrouton(activity, R.string.no_browser, e);
        }
    }

    /**
     * Open the Google Play link of the given packageName
     *
     * @param activity
     * @param packageName
     */
    public static void openPlayStore(Activity activity, String packageName) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + packageName));
            activity.startActivity(i);
        } catch (ActivityNotFoundException e1) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + packageName));
            activity.startActivity(i);
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need
     *                to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on
     * device density
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The scale is densityDpi / 160. For example, 16dp at 320dpi gives 32px. The cast
        // truncates, so 3dp at 213dpi (3.99) gives 3.
        int px = (int) (dp * (metrics.densityDpi / 160F));
        return px;
    }

    /**
     * Check whether the current API level supports the JellyBean APIs.
     *
     * @return {@code true} if the API level of the device is JellyBean or
     * higher
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns true if the {@code Mp3Service} is running
     *
     * @param context
     * @return true if the {@code Mp3Service} is running
     */
    public static boolean isMp3ServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (Mp3Service.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the {@code AacService} is running
     *
     * @param context
     * @return true if the {@code AacService} is running
     */
    public static boolean isAacServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // Same lookup as isMp3ServiceRunning, matched against AacService instead.
            if (AacService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}

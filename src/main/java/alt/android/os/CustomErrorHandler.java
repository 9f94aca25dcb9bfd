/*
 * Reports an exception either visibly, as an alert crouton showing a string resource or given text
 * plus a printed stack trace, or silently, as an error line in the Android log plus the stack
 * trace.
 */
package alt.android.os;

import android.app.Activity;
import android.util.Log;

import de.pelnotro.onlineradio.R;

/**
 * Class for Errorhandling.
 * 
 * 
 */
public class CustomErrorHandler {
    private static final String ERROR = "Error: ";

    /**
     * Errorlog.
     */
    public static void crouton(Activity context, Exception ex) {
    	CustomCrouton.show(context, R.string.error, CustomCrouton.ALERT);
        ex.printStackTrace();
    }
    
    /**
     * Exception arguments bind to the more specific overload above, so this one handles other
     * Throwables such as Errors.
     */
    public static void crouton(Activity context, Throwable ex) {
    	CustomCrouton.show(context, R.string.error, CustomCrouton.ALERT);
        ex.printStackTrace();
    }

    /**
     * Use custom text as crouton parameter.
     */
    public static void customCrouton(Activity context, int text,
            Exception ex) {
    	CustomCrouton.show(context, text, CustomCrouton.ALERT);
        ex.printStackTrace();
    }

    /**
     * Use custom text as crouton parameter.
     */
    public static void customCrouton(Activity context, String text,
            Exception ex) {
    	CustomCrouton.show(context, text, CustomCrouton.ALERT);
        ex.printStackTrace();
    }

    /**
     * Log on LogCat only.
     */
    public static void silent(String tag, Exception ex, String msg) {
        // A null message becomes empty, so the log line ends in "()" rather than "(null)".
        msg = msg == null ? "" : msg;
        Log.e(tag, ERROR + ex + " (" + msg + ")");
        ex.printStackTrace();
    }
}

package alt.android.os;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Shows a Crouton message in one of the three styles the app uses.
 */
public final class CustomCrouton {

    public static final Style ALERT = Style.ALERT;
    public static final Style CONFIRM = Style.CONFIRM;
    public static final Style INFO = Style.INFO;

    private CustomCrouton() {
    }

    /**
     * Shows the string resource. A null activity (a callback that arrives after its screen is
     * gone) shows nothing.
     */
    public static void show(Activity activity, int textResourceId, Style style) {
        if (activity != null) {
            Crouton.showText(activity, textResourceId, style);
        }
    }

    public static void show(Activity activity, String text, Style style) {
        if (activity != null) {
            Crouton.showText(activity, text, style);
        }
    }
}

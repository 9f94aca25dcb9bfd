/*
 * Reports whether the device runs API level 19 (KitKat) or newer.
 */
package de.pelnotro.onlineradio.utils;

import android.os.Build;

public class Helper {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

}

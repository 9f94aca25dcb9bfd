/*
 * Stores one global URL through init; every later preference request is built against it.
 */
package de.pelnotro.tinycontrol;

import android.content.Context;

public class TinyControl {
    private static String mUrl;

    public static void init(final String url) {
        mUrl = url;
    }

    public static TinyRequestBuilder getPreference(Context context, String name) {
        return new TinyRequestBuilder(context, mUrl, name);
    }
}

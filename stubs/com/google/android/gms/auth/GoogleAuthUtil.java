package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, as google-api-client-android's
 * GoogleAccountCredential calls it. There is no account service: the token is made from the
 * account name, "stand-in-token:" + accountName, so a server stand-in can tell who calls.
 */
public class GoogleAuthUtil {

    private static final String TAG = "GoogleAuthUtil";

    /**
     * @throws GoogleAuthException when no account is given
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        // The scope is ignored here, unlike Play services, which issues a token only for the scope
        // asked.
        return "stand-in-token:" + accountName;
    }

    /**
     * Tokens here never expire, so there is nothing to drop.
     */
    public static void invalidateToken(Context context, String token) {
        Log.i(TAG, "invalidateToken " + token);
    }
}

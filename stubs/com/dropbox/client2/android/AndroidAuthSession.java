package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Small working replacement for the Dropbox SDK's AndroidAuthSession; its sign-in is a plain
 * stand-in: startAuthentication shows no login screen and counts as a successful sign-in at once,
 * so authenticationSuccessful is true until finishAuthentication, which links the session with a
 * token pair made from the app key.
 */
public class AndroidAuthSession extends Session {

    private boolean mAuthenticated = false;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        super(appKeyPair, accessType);
    }

    public void startAuthentication(Context context) {
        mAuthenticated = true;
    }

    public boolean authenticationSuccessful() {
        return mAuthenticated;
    }

    /**
     * @throws IllegalStateException when no sign-in has succeeded
     */
    public void finishAuthentication() {
        if (!mAuthenticated) {
            throw new IllegalStateException("No successful authentication to finish");
        }
        mAuthenticated = false;
        setAccessTokenPair(new AccessTokenPair("token-" + getAppKeyPair().key, "secret-" + getAppKeyPair().key));
    }
}

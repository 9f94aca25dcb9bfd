package com.dropbox.client2.session;

/**
 * Small working replacement for the Dropbox SDK's Session: the app keys and the token
 * pair that links it. A missing pair, or the pair the app stores before any sign-in (key or secret
 * the literal "null"), leaves it unlinked.
 */
public class Session {

    public enum AccessType {
        APP_FOLDER
    }

    private final AppKeyPair mAppKeyPair;
    private AccessTokenPair mAccessTokenPair;

    public Session(AppKeyPair appKeyPair, AccessType accessType) {
        // Only app-folder access exists here, so the type needs no keeping.
        mAppKeyPair = appKeyPair;
    }

    protected AppKeyPair getAppKeyPair() {
        return mAppKeyPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    /**
     * The SDK's Session counts any token pair as linked; treating a key or secret of null or of
     * the literal "null" as unlinked is this stub's own rule.
     */
    public boolean isLinked() {
        return mAccessTokenPair != null && mAccessTokenPair.key != null && mAccessTokenPair.secret != null
                && !"null".equals(mAccessTokenPair.key) && !"null".equals(mAccessTokenPair.secret);
    }
}

package com.dropbox.client2.session;

/**
 * Small working replacement for the Dropbox SDK's AccessTokenPair: the key and secret that link a
 * session to an account.
 */
public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}

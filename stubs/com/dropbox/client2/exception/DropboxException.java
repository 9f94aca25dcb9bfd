package com.dropbox.client2.exception;

/**
 * Small working replacement for the Dropbox SDK's DropboxException: a failed Dropbox call.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}

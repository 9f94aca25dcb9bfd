package com.dropbox.client2.exception;

/**
 * Small working replacement for the Dropbox SDK's DropboxUnlinkedException: the session holds no
 * linked token pair.
 */
public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}

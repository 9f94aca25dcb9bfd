package com.google.ads;

/**
 * Stand-in for the ads SDK's AdRequest: an empty request, and the error code AdView reports.
 */
public class AdRequest {

    public enum ErrorCode {
        /** No ad was available. The stand-in AdView always reports this. */
        NO_FILL
    }

    public AdRequest() {
    }
}

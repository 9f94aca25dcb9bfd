package com.google.ads;

/**
 * Stand-in for the ads SDK's Ad: the thing an AdListener's callbacks name (here only AdView).
 */
public interface Ad {
}

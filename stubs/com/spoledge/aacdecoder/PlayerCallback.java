package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Stand-in for the AAC decoder library's PlayerCallback: what a MultiPlayer reports. Calls come
 * from the player's worker thread, not the main thread.
 */
public interface PlayerCallback {

    /** The stream is open and its first bytes have arrived. */
    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    /** Playback has ended. */
    void playerStopped(int perf);

    /** The stream could not be opened or read. */
    void playerException(Throwable t);

    /** A stream header (icy-name, icy-genre, ...) or in-stream title. */
    void playerMetadata(String key, String value);

    void playerAudioTrackCreated(AudioTrack audioTrack);
}

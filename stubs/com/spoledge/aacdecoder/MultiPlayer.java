package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the AAC decoder library's MultiPlayer. Decoding and sound need a device, so this
 * player only receives the stream: playAsync opens the URL on a worker thread, reports the ICY
 * response headers (icy-*, keys in lower case) as metadata, reports playerStarted once the first
 * bytes arrive and keeps reading (and dropping) the bytes until stop() or the end of the stream,
 * then reports playerStopped. A stream that can't be opened or read is reported with
 * playerException. All callbacks come from the worker thread.
 */
public class MultiPlayer {

    private static final int CONNECT_TIMEOUT_MS = 15000;

    private final PlayerCallback mCallback;

    private volatile boolean mStopped;
    private volatile HttpURLConnection mConnection;

    public MultiPlayer(PlayerCallback playerCallback) {
        mCallback = playerCallback;
    }

    public void playAsync(final String url) {
        mStopped = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Ends the reading; the worker then reports playerStopped.
     */
    public void stop() {
        mStopped = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            // Closes the socket, so a blocked read returns.
            connection.disconnect();
        }
    }

    private void play(String url) {
        try {
            if (!mStopped) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                mConnection = connection;
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                InputStream in = connection.getInputStream();
                try {
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        String key = header.getKey();
                        if (key != null && key.toLowerCase(Locale.ROOT).startsWith("icy-") && !header.getValue().isEmpty()) {
                            mCallback.playerMetadata(key.toLowerCase(Locale.ROOT), header.getValue().get(0));
                        }
                    }
                    byte[] buffer = new byte[4096];
                    boolean started = false;
                    int n;
                    // No audio is decoded, so playerPCMFeedBuffer and playerAudioTrackCreated are
                    // never called and no in-stream titles are read, whereas the library reports
                    // its AudioTrack, buffer fill and ICY titles while playing.
                    while (!mStopped && (n = in.read(buffer)) != -1) {
                        if (!started && n > 0) {
                            started = true;
                            mCallback.playerStarted();
                        }
                    }
                } finally {
                    in.close();
                    connection.disconnect();
                }
            }
        } catch (IOException | RuntimeException e) {
            // A read broken by stop() is the normal end, not a failure.
            if (!mStopped) {
                mCallback.playerException(e);
                return;
            }
        }
        // Nothing is decoded here, so there is no decoding performance to tell.
        mCallback.playerStopped(0);
    }
}

/*
 * Plays an MP3 stream with the platform MediaPlayer as a foreground service, started with
 * stationName and streamUrl extras. onStartCommand resets the timeout handler and prepares the
 * player asynchronously. It then takes a wifi lock, registers the headphone and Stop receivers,
 * requests audio focus and shows an ongoing notification. onPrepared starts playback and cancels
 * the 20-second timeout. Errors, the timeout, focus loss, unplugged headphones and the Stop action
 * call stopSelf. onDestroy treats a non-null mWifiLock as the sign that setup ran, then releases
 * the receivers, focus, player and lock.
 */
package de.pelnotro.onlineradio.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;

import java.io.IOException;

public class Mp3Service extends Service {
    /**
     * AacService uses the same notification id.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * This differs from AacService's action, so each notification's Stop button reaches only its
     * own service.
     */
    private static final String STOP_ACTION = "ACTION_STOP_MP3";

    /**
     * This is null before the first start and after onDestroy; initMediaPlayer replaces it on each
     * start.
     */
    private MediaPlayer mPlayer;
    private WifiManager.WifiLock mWifiLock;
    private AudioManager mAudioManager;
    private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;
    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private StopStreamReceiver mStopStreamReceiver;
    private IntentFilter mStopIntentFilter = new IntentFilter(STOP_ACTION);
    private Handler mTimeoutHandler;

    private String mStreamUrl;

    /**
     * This is posted 20 seconds after prepareAsync. If preparation has not finished by then, it
     * hides the progress indicator and stops the service.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.setPlayProgressVisibility(View.GONE);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = this.getApplicationContext();
        // A system restart of this sticky service can deliver a null intent.
        if (intent == null || intent.getStringExtra("stationName") == null) {
            // Nothing is set up on this path, so onDestroy later sees a null mWifiLock and returns
            // early.
            return super.onStartCommand(intent, flags, startId);
        }
        // Must exist before initMediaPlayer, which posts the timeout to it. A timeout still pending
        // from an earlier start is cancelled, so it cannot stop this one.
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        mTimeoutHandler = new Handler();

        String stationName = intent.getStringExtra("stationName");
        mStreamUrl = intent.getStringExtra("streamUrl");

        // Preparation starts before focus is requested, so it is already under way if focus is
        // then refused.
        initMediaPlayer();

        // A lock and receivers from an earlier start are released before they are replaced.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiLock != null) {
            mWifiLock.release();
        }
        // This lock keeps the wifi radio up. The CPU is kept awake by the player's wake mode set
        // in initMediaPlayer.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mWifiLock.acquire();

        // Register BroadcastReceiver to stop playback when headphones are unplugged.
        if (mNoisyAudioStreamReceiver != null) {
            unregisterReceiver(mNoisyAudioStreamReceiver);
        }
        mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(mNoisyAudioStreamReceiver, mNoisyIntentFilter);

        // Register BroadcastReceiver to stop playback when requested by user in notification.
        if (mStopStreamReceiver != null) {
            unregisterReceiver(mStopStreamReceiver);
        }
        mStopStreamReceiver = new StopStreamReceiver();
        registerReceiver(mStopStreamReceiver, mStopIntentFilter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // On refusal, stopSelf leads to onDestroy, which releases the lock and receivers set above
        // because mWifiLock is already non-null.
        if (result != AudioManager.AUDIOFOCUS_GAIN) {
            stopSelf();
            return 0;
        }

        startForeground(NOTIFICATION_ID, createNotification(context, stationName));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing was set up when onStartCommand returned early.
        if (mWifiLock == null) {
            return;
        }
        // The receivers and audio manager are set in the same run of onStartCommand that set
        // mWifiLock, with no return in between.
        unregisterReceiver(mNoisyAudioStreamReceiver);
        mNoisyAudioStreamReceiver = null;
        unregisterReceiver(mStopStreamReceiver);
        mStopStreamReceiver = null;
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);

        // A timeout still pending from an unfinished preparation must not reach a later playback.
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }

        if (mPlayer != null) {
            // stop is called only while playing; release alone frees a player in any state.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

        // onPrepared or the timeout runnable hides the progress indicator; this method does not.
        MainActivity.setPlayButtonImage(R.drawable.av_play);
        mWifiLock.release();
        // true also removes the notification.
        stopForeground(true);
    }

    private final MediaPlayer.OnPreparedListener mOnPreparedListener
            = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // This runs once prepareAsync finishes, and starting here begins the audio.
            mp.start();
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutHandler = null;
            MainActivity.setPlayButtonImage(R.drawable.av_stop);
            MainActivity.setPlayProgressVisibility(View.GONE);
        }
    };

    private final MediaPlayer.OnErrorListener mOnErrorListener =
            new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            stopSelf();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call an
            // OnCompletionListener.
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // Ducking lowers both channels to 0.1 volume; the GAIN case sets them back
                        // to 1.0.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            if (mPlayer.isPlaying()) {
                                mPlayer.setVolume(0.1f, 0.1f);
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mPlayer.isPlaying()) {
                                // A transient loss pauses without releasing, so GAIN can resume
                                // the same player.
                                mPlayer.pause();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            stopSelf();
                            break;

                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (mPlayer == null) {
                                initMediaPlayer();
                            } else if (!mPlayer.isPlaying()) {
                                mPlayer.start();
                            }
                            // The volume is reset on every gain, which undoes an earlier duck.
                            mPlayer.setVolume(1.0f, 1.0f);
                            break;

                        default:
                            break;
                    }
                }
            };

    private final class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stopSelf();
            }
        }
    }

    private final class StopStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (STOP_ACTION.equals(intent.getAction())) {
                stopSelf();
            }
        }
    }

    private void initMediaPlayer() {
        // A player from an earlier start is released, which also ends its playback.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mOnPreparedListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        // The stream type must be set before preparing for it to take effect.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // While playing, the player holds its own partial wake lock, keeping the CPU on with the
        // screen off.
        mPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);

        try {
            mPlayer.setDataSource(mStreamUrl);
        } catch (IOException | RuntimeException e) {
            stopSelf();
            return;
        }

        // prepareAsync returns at once; onPrepared or onError follows later.
        mPlayer.prepareAsync();
        // 20000 ms gives preparation 20 seconds before mTimeoutRunnable stops the service.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, 20000);
        MainActivity.setPlayProgressVisibility(View.VISIBLE);
    }

    private Notification createNotification(Context context, String streamName) {
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
        PendingIntent piOpenMainActivity = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // This broadcast carries STOP_ACTION, and mStopStreamReceiver receives it while
        // registered.
        PendingIntent piStopStream = PendingIntent.getBroadcast(context, 1,
                new Intent(STOP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.av_play_notification)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText("Playing: " + streamName)
                        .setOngoing(true)
                        .setContentIntent(piOpenMainActivity)
                        .addAction(R.drawable.av_stop_notification, "Stop", piStopStream);


        return mBuilder.build();
    }
}

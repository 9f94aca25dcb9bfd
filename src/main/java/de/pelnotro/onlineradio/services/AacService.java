/*
 * Plays an internet radio stream through the MultiPlayer decoder as a foreground service, started
 * with stationName and streamUrl extras. onStartCommand first starts the player. It then takes a
 * wifi lock, a partial wake lock, two receivers and audio focus, and shows an ongoing notification
 * whose Stop action broadcasts back to this service. Player callbacks post UI changes to
 * MainActivity through mHandler, and a 20-second timeout stops the service if playback has not
 * started. Exceptions, focus loss, unplugged headphones, the Stop action and the timeout all call
 * stopSelf, after which onDestroy releases what was set up.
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
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;

public class AacService extends Service {

    /**
     * Mp3Service uses the same notification id.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * This differs from Mp3Service's action, so each notification's Stop button reaches only its
     * own service's receiver.
     */
    private static final String STOP_ACTION = "ACTION_STOP_AAC";

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private AudioManager mAudioManager;
    /**
     * This is null when no stream is playing. stopMediaPlayer clears it, and the focus GAIN case
     * rebuilds it only when it is null.
     */
    private MultiPlayer mPlayer;

    private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;
    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private StopStreamReceiver mStopStreamReceiver;
    private IntentFilter mStopIntentFilter = new IntentFilter(STOP_ACTION);

    private String mStreamUrl;
    private Handler mHandler;
    /**
     * startTimeOut creates this lazily, and stopTimeOut sets it back to null once playback starts.
     */
    private Handler mTimeoutHandler;

    /**
     * This is posted 20 seconds after playAsync. If playerStarted has not cancelled it by then,
     * the service stops.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    private final PlayerCallback mPlayerCallback = new PlayerCallback() {

        // To update the play button state on the main thread
        private Runnable mStopRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity.setPlayButtonImage(R.drawable.av_play);
            }
        };

        private Runnable mStartRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity.setPlayButtonImage(R.drawable.av_stop);
                MainActivity.setPlayProgressVisibility(View.GONE);
            }
        };

        @Override
        public void playerStarted() {
            // Update Button state
            mHandler.post(mStartRunnable);
            // Playback began within the 20 seconds, so the pending stop is cancelled.
            stopTimeOut();
        }

        @Override
        public void playerPCMFeedBuffer(boolean playing, int bufSizeMs, int bufCapacityMs) {
            // unused
        }

        @Override
        public void playerStopped(int perf) {
            // Only the button image is reset here. Hiding the progress indicator is left to
            // playerStarted and onDestroy.
            mHandler.post(mStopRunnable);
        }

        @Override
        public void playerException(Throwable t) {
            // The key StreamURL attaches the failing stream's address to the logged exception.
            Crashlytics.setString("StreamURL", mStreamUrl);
            Crashlytics.logException(t);
            stopSelf();
        }

        @Override
        public void playerMetadata(String key, String value) {

            // Metadata is only logged; none of it reaches the UI.
            if ("StreamTitle".equals(key) || "icy-name".equals(key)
                    || "icy-description".equals(key))
                Log.d("TAG", "Title: " + value);
            else if ("StreamUrl".equals(key) || "icy-url".equals(key))
                Log.d("TAG", "URL: " + value);
            else if ("icy-genre".equals(key))
                Log.d("TAG", "Genre: " + value);
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {
            // unused
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // Both extras are required; if either is missing, the service stops.
            if (intent.getStringExtra("stationName") == null ||
                    intent.getStringExtra("streamUrl") == null) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        } catch (NullPointerException e) {
            // A null intent throws at the getStringExtra call and lands here.
            return super.onStartCommand(intent, flags, startId);
        }

        Context context = this.getApplicationContext();

        String stationName = intent.getStringExtra("stationName");
        mStreamUrl = intent.getStringExtra("streamUrl");
        // onStartCommand runs on the main thread, so this handler runs the runnables posted from
        // player callbacks there.
        mHandler = new Handler();

        // UnsatisfiedLinkError means the player's native code could not be linked. The service
        // stops, and the method returns before any lock, receiver or notification is set up.
        try {
            initMediaPlayer();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Locks and receivers from an earlier start are released before they are replaced.
        if (mWifiLock != null)
            mWifiLock.release();
        if (mWakeLock != null)
            mWakeLock.release();
        if (mNoisyAudioStreamReceiver != null)
            unregisterReceiver(mNoisyAudioStreamReceiver);
        if (mStopStreamReceiver != null)
            unregisterReceiver(mStopStreamReceiver);

        // A full wifi lock keeps the wifi radio active for streaming while the screen is off.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mWifiLock.acquire();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running for decoding with the screen off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnlineRadio");
        mWakeLock.acquire();

        // Register BroadcastReceiver to stop playback when headphones are unplugged.
        mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(mNoisyAudioStreamReceiver, mNoisyIntentFilter);

        // Register BroadcastReceiver to stop playback when requested by user in notification.
        mStopStreamReceiver = new StopStreamReceiver();
        registerReceiver(mStopStreamReceiver, mStopIntentFilter);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Focus is requested after the player has already started. A refusal calls stopSelf, and
        // onDestroy then tears everything down.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_GAIN) {
            stopSelf();
            // 0 is the value of START_STICKY_COMPATIBILITY; this path returns it instead of the
            // default.
            return 0;
        }

        // The ongoing notification and foreground state let playback continue while the app is in
        // the background.
        startForeground(NOTIFICATION_ID, createNotification(context, stationName));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // happens when onStartCommand returned before registering.
        try {
            unregisterReceiver(mNoisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
        mNoisyAudioStreamReceiver = null;

        try {
            unregisterReceiver(mStopStreamReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
        mStopStreamReceiver = null;
        try {
            // mAudioManager stays null if onStartCommand returned before requesting focus.
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        } catch (NullPointerException e) {
            // Ignore
        }

        stopMediaPlayer();

        // This hides the progress indicator that initMediaPlayer showed. It covers stops that
        // happen before playerStarted, such as the timeout.
        MainActivity.setPlayProgressVisibility(View.GONE);
        MainActivity.setPlayButtonImage(R.drawable.av_play);

        if (mWifiLock != null)
            mWifiLock.release();

        if (mWakeLock != null)
            mWakeLock.release();

        // true also removes the notification.
        stopForeground(true);
    }

    private void initMediaPlayer() {
        // A player from an earlier start is stopped before it is replaced.
        stopMediaPlayer();
        // playAsync returns at once; the callback reports the outcome later through playerStarted
        // or playerException.
        mPlayer = new MultiPlayer(mPlayerCallback);
        mPlayer.playAsync(mStreamUrl);
        // This arms the 20-second stop, which playerStarted cancels.
        startTimeOut();
        MainActivity.setPlayProgressVisibility(View.VISIBLE);
    }

    private void stopMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer = null;
        }
    }

    /**
     * {@link android.media.AudioManager.OnAudioFocusChangeListener} to handle audio focus state
     * Change as needed
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {

                        // A transient loss drops the player entirely; the GAIN case builds a new
                        // one and reconnects to mStreamUrl.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            stopMediaPlayer();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // A permanent loss ends the service, and onDestroy abandons focus.
                            stopSelf();
                            break;

                        case AudioManager.AUDIOFOCUS_GAIN:
                            // The player is rebuilt only when an earlier transient loss left
                            // mPlayer null. A GAIN while playing changes nothing.
                            if (mPlayer == null) {
                                initMediaPlayer();
                            }
                            break;

                        default:
                            break;
                    }
                }
            };

    /**
     * Receiver for, for example, headphone unplugged
     */
    private final class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                stopSelf();
            }
        }
    }

    /**
     * Receiver for broadcasts from notification actions
     */
    private final class StopStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (STOP_ACTION.equals(intent.getAction())) {
                stopSelf();
            }
        }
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

    private void startTimeOut() {
        if (mTimeoutHandler == null) {
            mTimeoutHandler = new Handler();
        }
        // The delay is in milliseconds: 20000 ms is 20 seconds.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, 20000);
    }

    private void stopTimeOut() {
        // The handler is dropped, so the next startTimeOut creates a new one.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        mTimeoutHandler = null;
    }
}

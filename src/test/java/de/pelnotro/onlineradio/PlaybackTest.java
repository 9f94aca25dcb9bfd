/*
 * Plays stations selected through StationDetails and follows each one, via the player bar, the
 * notification or the START and STOP broadcasts, to the service that plays it. runServices must be
 * called after every step that may start or stop a service; otherwise the services never run and
 * the button never changes. The checks cover the button image and spinner, the foreground
 * notification, the wake and Wi-Fi locks, the noisy-audio receiver and the AAC player threads, so
 * that a stopped or replaced service is shown to leave nothing behind.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.StationDetails;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubservers.StationDirectoryServer;

/**
 * Play / stop from the player bar through Mp3Service and AacService, and the START / STOP
 * broadcasts. Robolectric only records startService / stopService, so runServices plays the
 * system's part: it creates and starts the services asked for, lists them as running for
 * ActivityManager and destroys them once stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String MP3_URL = "http://radio-api.example/streams/101.mp3";
    private static final String AAC_URL = "http://radio-api.example/streams/102.aac";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the services that runServices created, keyed by class name and kept in start
     * order until destroyed. There is one per class, as Android keeps one instance per service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    @BeforeClass
    public static void startServers() {
        StationDirectoryServer.start();
    }

    @Before
    public void resetStation() {
        // Cleared before each test, so a START broadcast finds no selected station unless the test
        // selects one.
        StationDetails.setStationSelected(app, false);
    }

    @Test
    public void mp3PlaysAndNotificationStopEndsIt() throws Exception {
        select("Nordwelle Eins", MP3_URL, "mp3");
        // Robolectric's media player reports this stream as 60 s long and prepared 500 ms after it
        // is asked, so playback begins only once the looper passes that delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3_URL), new ShadowMediaPlayer.MediaInfo(60000, 500));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.bottomPlayButton).performClick();
        runServices();
        Mp3Service service = (Mp3Service) running.get(Mp3Service.class.getName()).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomPlayProgress).getVisibility());
        // Still preparing: the button keeps the play image and the progress spinner shows.
        assertEquals(R.drawable.av_play, buttonImage(activity));

        // Idling for 1 s passes the 500 ms preparation, after which the button turns to stop and
        // the spinner hides.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.av_stop, buttonImage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.bottomPlayProgress).getVisibility());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Playing: Nordwelle Eins", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification.actions[0].title);
        // Sending the Stop action's PendingIntent asks the service to stop. runServices then
        // destroys it and the button returns to play.
        notification.actions[0].actionIntent.send();
        runServices();
        assertTrue(running.isEmpty());
        assertEquals(R.drawable.av_play, buttonImage(activity));
    }

    @Test
    public void aacPlaysReportsStreamNameAndPlayButtonStopsIt() {
        select("Weserfunk", AAC_URL, "aac");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.bottomPlayButton).performClick();
        runServices();
        TestSupport.idleUntil(() -> buttonImage(activity) == R.drawable.av_stop);
        assertEquals(View.GONE, activity.findViewById(R.id.bottomPlayProgress).getVisibility());
        // The AAC player reports the stream title in the log under the tag TAG, which is read back
        // here.
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.equals("Title: Weserfunk")));

        // A click while playing stops the service instead of starting another one.
        activity.findViewById(R.id.bottomPlayButton).performClick();
        runServices();
        assertTrue(running.isEmpty());
        assertEquals(R.drawable.av_play, buttonImage(activity));
    }

    @Test
    public void unreachableAacStreamStopsTheService() {
        select("Gone", "http://radio-api.example/streams/999.aac", "aac");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.bottomPlayButton).performClick();
        runServices();
        // The failure arrives asynchronously and the service stops itself, so runServices is
        // repeated until it has destroyed the service.
        TestSupport.idleUntil(() -> {
            runServices();
            return running.isEmpty();
        });
        assertEquals(R.drawable.av_play, buttonImage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.bottomPlayProgress).getVisibility());
    }

    @Test
    public void startAndStopBroadcastsDriveAacService() {
        app.sendBroadcast(new Intent("de.pelnotro.onlineradio.START"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast was delivered by the idle; without a selection, no service start was
        // requested.
        assertNull("ignored without a selected station", shadowOf(app).peekNextStartedService());

        select("Nordwelle Eins", MP3_URL, "mp3");
        app.sendBroadcast(new Intent("de.pelnotro.onlineradio.START"));
        runServices();
        // The START broadcast starts AacService even for an mp3 station.
        assertEquals(List.of(AacService.class.getName()), new ArrayList<>(running.keySet()));

        app.sendBroadcast(new Intent("de.pelnotro.onlineradio.STOP"));
        runServices();
        assertTrue(running.isEmpty());
    }

    @Test
    public void secondStartCommandReplacesAacPlayerLocksAndReceivers() {
        // Taken first, so that MultiPlayer threads left by earlier tests are not counted against
        // this one.
        Set<Thread> earlierPlayers = playerThreads();
        select("Weserfunk", AAC_URL, "aac");
        app.sendBroadcast(new Intent("de.pelnotro.onlineradio.START"));
        runServices();
        PowerManager.WakeLock firstWakeLock = ShadowPowerManager.getLatestWakeLock();
        // The second START reaches the same AacService instance. The single active Wi-Fi lock
        // afterwards shows that the first one was released when the locks were taken anew.
        app.sendBroadcast(new Intent("de.pelnotro.onlineradio.START"));
        runServices();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        app.sendBroadcast(new Intent("de.pelnotro.onlineradio.STOP"));
        runServices();
        assertTrue(running.isEmpty());
        // After STOP, the wake lock from the first start is released too, no Wi-Fi lock remains
        // and the becoming-noisy receiver is unregistered.
        assertFalse(firstWakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        // No stream is still being read once the service is gone.
        TestSupport.idleUntil(() -> earlierPlayers.containsAll(playerThreads()));
    }

    @Test
    public void mp3ServiceRestartedWithoutIntentOrWithUnopenableStreamEndsQuietly() {
        ServiceController<Mp3Service> restarted = Robolectric.buildService(Mp3Service.class).create();
        // A null intent is what Android passes when it restarts a sticky service. The service must
        // accept it and still be destroyable afterwards.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();

        // A URL without a scheme is opened as a file; the device's MediaPlayer fails to find it.
        String url = "radio-api.example/streams/101.mp3";
        // Makes setting this data source throw, as a missing file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such file"));
        select("Nordwelle Eins", url, "mp3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bottomPlayButton).performClick();
        runServices();
        // The service stops itself, leaving nothing running and the player bar idle.
        assertTrue(running.isEmpty());
        assertEquals(R.drawable.av_play, buttonImage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.bottomPlayProgress).getVisibility());
    }

    @Test
    public void playingAStationOfTheOtherCodecStopsTheOneThatPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3_URL), new ShadowMediaPlayer.MediaInfo(60000, 500));
        select("Nordwelle Eins", MP3_URL, "mp3");
        MainActivity.play(app);
        runServices();
        select("Weserfunk", AAC_URL, "aac");
        MainActivity.play(app); // as one-click play does on a tap
        runServices();
        // Only AacService is left: the service started for the mp3 station has been stopped and
        // destroyed.
        assertEquals(Set.of(AacService.class.getName()), running.keySet());
        // Nothing else stops the remaining service in this test, so it is destroyed here.
        destroy(AacService.class.getName());
    }

    /** The stand-in AAC player reads each stream on a thread of this name. */
    private static Set<Thread> playerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("MultiPlayer")).collect(Collectors.toSet());
    }

    private void select(String name, String url, String codec) {
        // The station details are written before the station is marked as selected.
        StationDetails.setStationName(app, name);
        StationDetails.setStationStreamUrl(app, url);
        StationDetails.setStationCodec(app, codec);
        StationDetails.setStationSelected(app, true);
    }

    private static int buttonImage(MainActivity activity) {
        // Returns the resource id the drawable was created from, so images are compared by
        // R.drawable id.
        return shadowOf(((ImageView) activity.findViewById(R.id.bottomPlayButton)).getDrawable()).getCreatedFromResId();
    }

    /** The system's part: start what was asked for, destroy what was stopped, list what runs. */
    private void runServices() {
        // Idles first, so that pending clicks and broadcasts have made their startService and
        // stopService calls.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service is created only the first time; later intents go to the same instance's
            // onStartCommand, as on a device.
            if (!running.containsKey(name)) {
                // Any class name other than Mp3Service is taken as AacService.
                Class<? extends Service> cls = name.equals(Mp3Service.class.getName()) ? Mp3Service.class : AacService.class;
                running.put(name, Robolectric.buildService(cls, intent).create());
            }
            running.get(name).withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        // Iterates over a copy because destroy removes entries. Services that called stopSelf
        // count as stopped.
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        // Publishes what is left as running, so app code that asks ActivityManager for running
        // services sees the same set.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private void destroy(String name) {
        // Unknown names are ignored, so a stop for a service that was never created does nothing.
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}

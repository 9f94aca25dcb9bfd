/*
 * Drives the alarm and sleep-timer dialogs through MainActivity's menu and checks what they
 * schedule with AlarmManager. Firing an alarm then checks what each receiver starts or stops.
 * setUp stores a selected AAC station before building the activity, so a fired alarm has a station
 * to play. run fills the running-services list that the alarm receiver checks before it starts
 * playback. open and click each idle the main looper so that the dialog and its button handlers
 * have run before anything is asserted.
 */
package de.pelnotro.onlineradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import de.pelnotro.onlineradio.misc.AlarmBroadcastReceiver;
import de.pelnotro.onlineradio.misc.SleepTimerBroadcastReceiver;
import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.StationDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;

/**
 * The Alarm dialog and AlarmBroadcastReceiver, the SleepTimer dialog and
 * SleepTimerBroadcastReceiver, opened from MainActivity's menu. The alarms are fired as the
 * system would (ShadowAlarmManager.fireAlarm); the running services are listed as ActivityManager
 * would list them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmAndSleepTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm the app sets, so tests can read, fire or find it gone.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private MainActivity activity;

    @Before
    public void setUp() {
        // With the codec set to "aac", a fired alarm is expected to start AacService and not
        // Mp3Service.
        StationDetails.setStationName(app, "Weserfunk");
        StationDetails.setStationStreamUrl(app, "http://radio-api.example/streams/102.aac");
        StationDetails.setStationCodec(app, "aac");
        StationDetails.setStationSelected(app, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void alarmOnceDailyResetAndFiring() {
        Calendar inTwoHours = Calendar.getInstance();
        // Two hours ahead of now. The picker takes only hour and minute, so the alarm it sets has
        // zero seconds.
        inTwoHours.setTimeInMillis(System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_HOUR);

        AlertDialog dialog = open(R.id.menu_alarm, "alarm");
        assertEquals("Alarm: disabled", text(dialog, R.id.alarm_textview));
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.alarm_timepicker);
        picker.setCurrentHour(inTwoHours.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(inTwoHours.get(Calendar.MINUTE));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowAlarmManager.ScheduledAlarm once = alarms.peekNextScheduledAlarm();
        // Truncated to the minute to match the trigger time. For example, 14:37:42 two hours ahead
        // becomes 14:37:00, which can be up to a minute earlier than now plus two hours.
        inTwoHours.set(Calendar.SECOND, 0);
        inTwoHours.set(Calendar.MILLISECOND, 0);
        assertEquals(inTwoHours.getTimeInMillis(), once.triggerAtTime);
        // An interval of 0 means a one-shot alarm, because the daily box is not checked.
        assertEquals(0, once.interval);
        assertEquals(AlarmBroadcastReceiver.class.getName(),
                shadowOf(once.operation).getSavedIntent().getComponent().getClassName());
        // Because of the truncation, the time left is just under two hours: from 01:59:00 up to
        // exactly 02:00:00 when the current seconds are zero.
        assertTrue(text(open(R.id.menu_alarm, "alarm"), R.id.alarm_textview).matches("Alarm: (01:59:\\d\\d|02:00:00)"));

        dialog = open(R.id.menu_alarm, "alarm");
        ((CheckBox) dialog.findViewById(R.id.alarm_checkbox)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Saving again with daily checked replaces the one-shot alarm instead of adding a second
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);

        // Firing while a stream plays starts nothing; otherwise the selected station's service.
        run(Mp3Service.class);
        // With Mp3Service listed as running, the receiver starts no service at all.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(activity.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // An empty running list makes the receiver start the selected station's service, with its
        // name and stream URL as extras.
        run();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(activity.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AacService.class.getName(), started.getComponent().getClassName());
        assertEquals("Weserfunk", started.getStringExtra("stationName"));
        assertEquals("http://radio-api.example/streams/102.aac", started.getStringExtra("streamUrl"));
        // After firing, the alarm dialog reports the alarm as disabled.
        assertEquals("Alarm: disabled", text(open(R.id.menu_alarm, "alarm"), R.id.alarm_textview));

        // The neutral button cancels the alarm, so nothing is left scheduled.
        click(open(R.id.menu_alarm, "alarm"), DialogInterface.BUTTON_NEUTRAL);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void sleepTimerSchedulesAndStopsThePlayingService() {
        long now = System.currentTimeMillis();
        AlertDialog dialog = open(R.id.menu_sleeptimer, "sleeptimer");
        ((SeekBar) dialog.findViewById(R.id.sleeptimer_seekbar)).setProgress(5);
        assertEquals("Sleep timer: 30 minutes", text(dialog, R.id.sleepin_textview));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowAlarmManager.ScheduledAlarm timer = alarms.peekNextScheduledAlarm();
        // The 10-second tolerance covers the time between reading now and the click that sets the
        // timer.
        assertEquals(now + 30 * 60000, timer.triggerAtTime, 10000.0); // in doubles: a float is off by minutes here
        assertEquals(SleepTimerBroadcastReceiver.class.getName(),
                shadowOf(timer.operation).getSavedIntent().getComponent().getClassName());

        // The sleep-timer receiver stops the service that is listed as running, here AacService.
        run(AacService.class);
        alarms.fireAlarm(timer);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(AacService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // OK on "off" cancels the timer.
        click(open(R.id.menu_sleeptimer, "sleeptimer"), DialogInterface.BUTTON_POSITIVE);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private AlertDialog open(int menuItem, String tag) {
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(activity.getMainLooper()).idle();
        // The dialogs are DialogFragments added under a tag, so the AlertDialog is reached through
        // the fragment manager.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lists the service as running, as ActivityManager would while it plays (none: nothing runs). */
    private void run(Class<?>... services) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        if (services.length > 0) {
            // Only the first class is listed; the tests pass at most one.
            info.service = new ComponentName(app, services[0]);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(services.length > 0 ? Collections.singletonList(info) : Collections.emptyList());
    }
}

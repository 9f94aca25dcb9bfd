/*
 * Shows a wake-up alarm dialog in which the user picks a time of day and whether it repeats daily,
 * then schedules a broadcast to AlarmBroadcastReceiver through AlarmManager. OK schedules the
 * alarm, Reset cancels it, and Cancel only closes the dialog. Scheduling and cancelling also write
 * an on/off flag and the trigger time into the private "Alarm" preferences. onCreateDialog reads
 * those values back to show how long remains. The static preference accessors are public so the
 * receiver can clear the flag when the alarm fires.
 */
package de.pelnotro.onlineradio.fragments.dialogs;

import alt.android.os.CustomAlertDialogBuilder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.misc.AlarmBroadcastReceiver;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Alarm extends DialogFragment {

	private Activity mActivity;
	
	private TextView mTextView;
	private TimePicker mTimePicker;
	private CheckBox mCheckBox;

	/**
	 * Shared by both setAlarm variants and resetAlarm, so with the same receiver intent they all
	 * build the same PendingIntent: a new schedule replaces the old one and cancel finds it.
	 */
	private static final int REQUEST_CODE = 1001;

	public static Alarm newInstance() {
		Alarm f = new Alarm();

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = getActivity();
		CustomAlertDialogBuilder mBuilder = new CustomAlertDialogBuilder(
				mActivity);
		
		View rootView = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_alarm, null);
		
		mTextView = (TextView) rootView.findViewById(R.id.alarm_textview);
		mTimePicker = (TimePicker) rootView.findViewById(R.id.alarm_timepicker);
		mCheckBox = (CheckBox) rootView.findViewById(R.id.alarm_checkbox);
		
		boolean isTimerSet = getState(mActivity);
		
		if(isTimerSet) {
			// Milliseconds left until the stored trigger time; for 3,725,000 ms the format below
			// gives 01:02:05, and the hour modulo 24 drops any whole days.
			long time = getTime(mActivity) - System.currentTimeMillis();
			
			String hms = String.format(
					"%02d:%02d:%02d",
					TimeUnit.MILLISECONDS
							.toHours(time) % 24,
					TimeUnit.MILLISECONDS
							.toMinutes(time) % 60,
					TimeUnit.MILLISECONDS
							.toSeconds(time) % 60);
			
			mTextView.setText(mActivity.getResources().getString(R.string.alarmin)
					+ " " + hms);
		} else {
			mTextView.setText(mActivity.getResources().getString(R.string.alarmin)
					+ " " + mActivity.getResources().getString(R.string.disabled));
		}
		
		// Set dialog view
		mBuilder.setView(rootView);

		// Create buttons
		mBuilder.setPositiveButton(R.string.ok, new PositiveClickListener());
		mBuilder.setNeutralButton(R.string.reset, new NeutralClickListener());
		mBuilder.setNegativeButton(R.string.cancel, new NegativeClickListener());

		return mBuilder.show();
	}

	private final class PositiveClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			
			// If it is now 14:30, picking 14:15 moves the alarm to tomorrow, while 14:30 itself
			// counts as today because only an earlier minute in the same hour causes the shift.
			boolean isTomorrow;
			
			// The picked time has already passed today
			if(mTimePicker.getCurrentHour() < cal.get(Calendar.HOUR_OF_DAY)
					|| (mTimePicker.getCurrentHour() == cal.get(Calendar.HOUR_OF_DAY)
							&& mTimePicker.getCurrentMinute() < cal.get(Calendar.MINUTE))) {
				isTomorrow = true;
			} else {
				isTomorrow = false;
			}
			
			cal.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
			cal.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
			// Seconds and milliseconds are zeroed so the alarm fires at the start of the picked
			// minute, not at the current second.
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			if(isTomorrow) {
				// Calendar.add carries over month and year ends, so the last day of a month
				// correctly becomes the first of the next.
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			// A checked box repeats the alarm every 24 hours from the first trigger time.
			if(mCheckBox.isChecked()) {
				setAlarm(mActivity, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY);
			} else {
				setAlarm(mActivity, cal.getTimeInMillis());
			}
			
			dialog.dismiss();
		}

	}

	private final class NeutralClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetAlarm(mActivity);
			dialog.dismiss();
		}

	}

	private final class NegativeClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

	}
	
	/**
	 * Schedules a repeating wall-clock wake-up broadcast that first fires at time, then records
	 * the alarm as on together with that first time.
	 */
	private void setAlarm(Activity activity, long time, long interval) {
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(activity, AlarmBroadcastReceiver.class);

		PendingIntent intent = PendingIntent.getBroadcast(activity,
				REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval,
				intent);
		
		saveState(activity, true);
		saveTime(activity, time);
	}

	/**
	 * One-shot variant that fires once at time, using the same PendingIntent and flag bookkeeping.
	 */
	private void setAlarm(Activity activity, long time) {
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(activity, AlarmBroadcastReceiver.class);

		PendingIntent intent = PendingIntent.getBroadcast(activity,
				REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
		
		saveState(activity, true);
		saveTime(activity, time);
	}

	/**
	 * Cancels whatever is scheduled under the shared PendingIntent and clears the flag; the stored
	 * time is kept, and onCreateDialog only reads it while the flag is on.
	 */
	private void resetAlarm(Activity activity) {
		Intent i = new Intent(activity, AlarmBroadcastReceiver.class);
		PendingIntent intent = PendingIntent.getBroadcast(activity,
				REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(intent);
		
		saveState(activity, false);
	}

	/**
	 * Stores the flag under key alarm; apply updates the in-memory value at once and writes to
	 * disk in the background.
	 */
	public static void saveState(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(
				"Alarm", Context.MODE_PRIVATE);

		settings.edit().putBoolean("alarm", enabled).apply();
	}

	/**
	 * Returns false when the flag was never stored.
	 */
	public static boolean getState(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"Alarm", Context.MODE_PRIVATE);

		boolean isTimerSet = settings.getBoolean("alarm", false);
		return isTimerSet;
	}
	
	public static void saveTime(Context context, long time) {
		SharedPreferences settings = context.getSharedPreferences(
				"Alarm", Context.MODE_PRIVATE);

		settings.edit().putLong("time", time).apply();
	}

	/**
	 * Returns 0 when no time was stored.
	 */
	public static long getTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"Alarm", Context.MODE_PRIVATE);

		long time = settings.getLong("time", 0);
		return time;
	}

}

/*
 * Shows a sleep-timer dialog in which a seek bar picks a delay, from off up to two hours. OK
 * schedules a one-shot wake-up broadcast to SleepTimerBroadcastReceiver at now plus that delay.
 * The seek bar listener stores the chosen step in mProgress and keeps the label in step with it,
 * and the OK listener reads mProgress later. Reset cancels the pending broadcast, and Cancel only
 * closes the dialog.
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
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.misc.SleepTimerBroadcastReceiver;

import java.util.Calendar;

public class SleepTimer extends DialogFragment {

	private Activity mActivity;

	/**
	 * Used by both setTimer and resetTimer so that they address the same PendingIntent.
	 */
	private static final int REQUEST_CODE = 1000;
	
	public static SleepTimer newInstance() {
		SleepTimer f = new SleepTimer();

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = getActivity();
		CustomAlertDialogBuilder mBuilder = new CustomAlertDialogBuilder(
				mActivity);
		
		View rootView = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_sleeptimer, null);
		
		final SeekBar seek = (SeekBar) rootView.findViewById(R.id.sleeptimer_seekbar);
		final TextView sleepInTextView = (TextView) rootView.findViewById(R.id.sleepin_textview);
		// Label texts indexed by seek bar step; the array needs at least nine entries because the
		// bar runs from 0 to 8.
		final String[] values = mActivity.getResources().getStringArray(R.array.sleeptimer_values);
		
		// Set dialog view
		mBuilder.setView(rootView);

		// Create buttons
		mBuilder.setPositiveButton(R.string.ok, new PositiveClickListener());
		mBuilder.setNeutralButton(R.string.reset, new NeutralClickListener());
		mBuilder.setNegativeButton(R.string.cancel, new NegativeClickListener());
		
		sleepInTextView.setText(mActivity.getResources().getString(R.string.sleepin)
				+ " " + values[0]);

		// Nine steps, 0 to 8, matching the cases of the switch in PositiveClickListener.
		seek.setMax(8);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Stores the step for the OK button; it starts at 0, so pressing OK without moving
				// the bar cancels any pending timer.
				mProgress = progress;
				sleepInTextView.setText(mActivity.getResources().getString(R.string.sleepin)
						+ " " + values[progress]);
			}
		});

		return mBuilder.show();
	}

	/**
	 * Last seek bar step, written by the change listener and read when OK is pressed.
	 */
	private int mProgress;

	private final class PositiveClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Step 3 leads to addTime(15), so OK pressed at 22:50 sets the broadcast for 23:05.
			switch (mProgress) {
			case 0: // reset
				resetTimer(mActivity);
				break;
			case 1: // 5 min
				setTimer(mActivity, addTime(5));
				break;
			case 2: // 10 min
				setTimer(mActivity, addTime(10));
				break;
			case 3: // 15 min
				setTimer(mActivity, addTime(15));
				break;
			case 4: // 20 min
				setTimer(mActivity, addTime(20));
				break;
			case 5: // 30 min
				setTimer(mActivity, addTime(30));
				break;
			case 6: // 45 min
				setTimer(mActivity, addTime(45));
				break;
			case 7: // 60 min
				setTimer(mActivity, addTime(60));
				break;
			case 8: // 120 min
				setTimer(mActivity, addTime(120));
				break;
			default: // 5 min
				setTimer(mActivity, addTime(5));
				break;
			}

			dialog.dismiss();
		}

		/**
		 * Returns the wall-clock time timeInMin minutes from now in milliseconds; Calendar.add
		 * carries over into hours and days.
		 */
		private long addTime(int timeInMin) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.MINUTE, timeInMin);
			return cal.getTimeInMillis();
		}

	}

	private final class NeutralClickListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetTimer(mActivity);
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
	 * FLAG_UPDATE_CURRENT and the fixed request code make a new timer replace a pending one
	 * instead of adding a second.
	 */
	private void setTimer(Activity activity, long time) {
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(activity, SleepTimerBroadcastReceiver.class);

		PendingIntent intent = PendingIntent.getBroadcast(activity,
				REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
	}

	/**
	 * Builds the same PendingIntent as setTimer so AlarmManager can match and cancel it; if
	 * nothing is pending, the cancel has no effect.
	 */
	private void resetTimer(Activity activity) {
		Intent i = new Intent(activity,
				SleepTimerBroadcastReceiver.class);
		PendingIntent intent = PendingIntent.getBroadcast(activity,
				REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(intent);
	}

}

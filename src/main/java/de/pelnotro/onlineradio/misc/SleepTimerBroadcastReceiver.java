/*
 * Runs when the sleep timer fires, stops whichever stream service is running, and sets the
 * player's button image back to play.
 */
package de.pelnotro.onlineradio.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelnotro.onlineradio.MainActivity;
import de.pelnotro.onlineradio.R;
import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.Utils;

public class SleepTimerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The MP3 service is checked first; if neither service is running, the broadcast does
		// nothing.
		if (Utils.isMp3ServiceRunning(context)) {
			Intent mServiceIntent = new Intent(context, Mp3Service.class);
			context.stopService(mServiceIntent);
			MainActivity.setPlayButtonImage(R.drawable.av_play);
		} else if (Utils.isAacServiceRunning(context)) {
			Intent mServiceIntent = new Intent(context, AacService.class);
			context.stopService(mServiceIntent);
			MainActivity.setPlayButtonImage(R.drawable.av_play);
		}

	}
	
}

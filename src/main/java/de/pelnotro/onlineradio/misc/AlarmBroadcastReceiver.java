/*
 * Runs when the alarm set in the alarm dialog fires: if no stream is playing, it starts playback
 * of the saved station and marks the alarm as off.
 */
package de.pelnotro.onlineradio.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelnotro.onlineradio.fragments.dialogs.Alarm;
import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.services.Mp3Service;
import de.pelnotro.onlineradio.utils.StationDetails;
import de.pelnotro.onlineradio.utils.Utils;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// If either service is already running, nothing is started and the stored flag stays on.
		if(!Utils.isMp3ServiceRunning(context) && !Utils.isAacServiceRunning(context)) {
			// Only the codec mp3 selects Mp3Service; any other value, null included, goes to
			// AacService.
			if ("mp3".equals(StationDetails.getStationCodec(context))) {
				Intent mServiceIntent = new Intent(context, Mp3Service.class);
				mServiceIntent
						.putExtra("stationName", StationDetails.getStationName(context));
				mServiceIntent.putExtra("streamUrl",
						StationDetails.getStationStreamUrl(context));
				context.startService(mServiceIntent);
			} else {
				Intent mServiceIntent = new Intent(context, AacService.class);
				mServiceIntent
						.putExtra("stationName", StationDetails.getStationName(context));
				mServiceIntent.putExtra("streamUrl",
						StationDetails.getStationStreamUrl(context));
				context.startService(mServiceIntent);
			}
			
			Alarm.saveState(context, false);
		}

	}
	
}

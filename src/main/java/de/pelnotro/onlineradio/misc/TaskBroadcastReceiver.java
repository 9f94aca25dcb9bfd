/*
 * Starts or stops AacService for the saved station on START and STOP broadcasts, and does nothing
 * unless a station has been selected.
 */
package de.pelnotro.onlineradio.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.pelnotro.onlineradio.services.AacService;
import de.pelnotro.onlineradio.utils.StationDetails;

public class TaskBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			return;
		}
		
		if (StationDetails.getStationSelected(context)) {
			
			String name = StationDetails.getStationName(context);
			String url = StationDetails.getStationStreamUrl(context);

			// TextUtils.equals accepts a null action, so null and any other actions match neither
			// branch and are ignored.
			if (TextUtils.equals(intent.getAction(), "de.pelnotro.onlineradio.START")) {
				// Both actions use AacService, whatever codec the saved station has.
				Intent mServiceIntent = new Intent(context, AacService.class);
				mServiceIntent
						.putExtra("stationName", name);
				mServiceIntent.putExtra("streamUrl",
						url);
				context.startService(mServiceIntent);
			} else if(TextUtils.equals(intent.getAction(), "de.pelnotro.onlineradio.STOP")){
				Intent mServiceIntent = new Intent(context, AacService.class);
				context.stopService(mServiceIntent);
			}
			
		}

	}
	
}

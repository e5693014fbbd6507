/*
 * Handles a broadcast by reading the Location parcelable stored under the "location" extra into a
 * local variable.
 */
package beldalia.smartgestdom.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class GpsUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Location location = intent.getParcelableExtra("location");
	}
}

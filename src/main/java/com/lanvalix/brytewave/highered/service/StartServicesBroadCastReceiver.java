/*
 * Starts the server service on any broadcast this receiver is registered for; the intent's action
 * is not checked.
 */
package com.lanvalix.brytewave.highered.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServicesBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, BWServerService.class));
	}
}

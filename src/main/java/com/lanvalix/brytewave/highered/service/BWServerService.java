/*
 * Service that owns the local HTTP server for the app's lifetime. onCreate builds the server, each
 * start request (from BWApplication.onCreate or the broadcast receiver) calls startProxy, and
 * onDestroy calls stopProxy. Binders get a ServerBinder wrapping this service.
 */
package com.lanvalix.brytewave.highered.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import unnamed.LocalHttpServer;
import unnamed.ServerBinder;

public class BWServerService extends Service {

	private final IBinder binder = new ServerBinder(this);
	private LocalHttpServer server;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d(this.getClass().getSimpleName(), "**onCreate started**");
		
		try {
			// If the constructor throws, server stays null and both onStartCommand and onDestroy
			// skip it, so the service runs without a server.
			server = new LocalHttpServer(this.getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d(this.getClass().getSimpleName(), "**onCreate complete**");
	}

	@Override
	public void onDestroy() {
		Log.d(this.getClass().getSimpleName(), "**onDestroy started**");
		super.onDestroy();
		try {
			if (server != null) {
				server.stopProxy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(this.getClass().getSimpleName(), "**onStart started**");
		super.onStart(intent, startId);

		Log.d(this.getClass().getSimpleName(), "**onStart complete**");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(this.getClass().getSimpleName(), "**onStartCommand started**");

		if (server != null) {
			// Runs on every startService call, so a second start request calls startProxy again on
			// the same server.
			server.startProxy();
		}

		Log.d(this.getClass().getSimpleName(), "**onStartCommand complete**");
		// Not sticky: if the process is killed, the system does not recreate the service until
		// something calls startService again.
		return Service.START_NOT_STICKY;
	}
}

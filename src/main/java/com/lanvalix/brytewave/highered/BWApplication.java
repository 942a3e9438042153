/*
 * Starts the local server service as soon as the process is created. It then computes the web
 * root, the internal files directory plus the www folder, which the deploy task and the main
 * activity read through getWebRoot.
 */
package com.lanvalix.brytewave.highered;

import android.app.Application;
import android.content.Intent;

import com.lanvalix.brytewave.highered.service.BWServerService;

import java.io.File;

public class BWApplication extends Application {

	public static String WEB_DIR_NAME = "www";
	public static String DATA_DIR_NAME = "BryteWave_Data";

	private String webRoot;

	/**
	 * Get the directory where the local web content will be deployed.
	 */
	public final String getWebRoot() {
		return webRoot;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this.getApplicationContext(), BWServerService.class));

		// webRoot is null until this line runs, so getWebRoot returns null if it is called before
		// onCreate finishes.
		webRoot = getFilesDir().getPath() + File.separator + WEB_DIR_NAME;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}

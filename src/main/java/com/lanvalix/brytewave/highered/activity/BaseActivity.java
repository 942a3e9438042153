package com.lanvalix.brytewave.highered.activity;

import android.app.Activity;

/**
 * Base of the app's activities; AssetDeployTask reports the end of the deploy to it.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Called at the end of the deploy; success is false when the deploy failed.
     */
    public abstract void onDeployComplete(boolean success);
}

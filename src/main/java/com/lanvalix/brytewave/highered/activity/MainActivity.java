/*
 * Hosts the single WebView that shows the locally deployed web app. onCreate starts an asset
 * deploy task in the background, then sets up the layout and WebView settings. The task reports
 * back through onDeployComplete. On success that loads index.html from the web root as a file: URL
 * and hands later link navigation to ExternalLinkWebViewClient. On failure it shows a fatal dialog
 * whose OK finishes the activity. Back never finishes the activity; it only sends the task to the
 * background.
 */
package com.lanvalix.brytewave.highered.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvalix.brytewave.highered.BWApplication;
import com.lanvalix.brytewave.highered.R;

import java.io.File;
import java.net.MalformedURLException;

import unnamed.AppFlags;
import unnamed.AssetDeployTask;
import unnamed.ConsoleLogChromeClient;
import unnamed.ExternalLinkWebViewClient;
import unnamed.FinishOnClickListener;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Set only by onDeployComplete, so it stays false until the deploy task reports, and onResume
     * leaves the WebView as it is until then.
     */
    private boolean deployed = false;

    @Override
    public final void onDeployComplete(boolean success) {
        deployed = success;

        if (deployed) {
            // The cast means the manifest's Application must be BWApplication. With web root
            // <files dir>/www the page is <files dir>/www/index.html, loaded as a file: URL.
            File indexFile = new File(((BWApplication) getApplicationContext()).getWebRoot() + File.separator + "index.html");
            WebView webView = findViewById(R.id.webViewMain);

            try {
                webView.loadUrl(indexFile.toURI().toURL().toString());
            } catch (MalformedURLException e) {
                // The exception is only logged, so the WebView stays empty and no dialog is shown.
                e.printStackTrace();
            }

            // Set after loadUrl, so each link followed from the loaded page goes through this
            // client, which launches it in another app.
            webView.setWebViewClient(new ExternalLinkWebViewClient());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.fatal_alert_title));
            builder.setMessage(getString(R.string.fatal_alert_default_message));
            builder.setIcon(R.drawable.ic_dialog_alert);
            // FinishOnClickListener finishes this activity, ending the app's only screen when
            // deployment failed.
            builder.setPositiveButton("OK", new FinishOnClickListener(this));
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        // The task moves to the background without finishing, so the loaded page and WebView state
        // survive until the user comes back.
        moveTaskToBack(true);
        return;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deploy assets to local storage
        new AssetDeployTask(this).execute();

        // The deploy task posts its result on the main thread only after onCreate returns, so
        // webViewMain is already laid out when onDeployComplete looks it up.
        setContentView(R.layout.main);
        WebView webView = findViewById(R.id.webViewMain);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setAppCacheEnabled(false);
        // The page is loaded from a file: URL, so file access is enabled for it. The two calls
        // below also let scripts in that page read other file: URLs and any origin.
        settings.setAllowFileAccess(true);
        // setAllowFileAccessFromFileURLs and setAllowUniversalAccessFromFileURLs exist only from
        // API 16, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Configure WebView options for Android 4.1+
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.setWebChromeClient(new ConsoleLogChromeClient(this));

        // setWebContentsDebuggingEnabled exists from API 19. It is static and applies to every
        // WebView in the process, so it is set explicitly both ways.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Security consideration - only enable WebView debugging for debuggable builds
            if (AppFlags.isDebuggable(this)) {
            	Log.i(TAG, "Enabling WebView debugging.");
                WebView.setWebContentsDebuggingEnabled(true);
            }
            else {
            	Log.i(TAG, "Disabling WebView debugging.");
            	WebView.setWebContentsDebuggingEnabled(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is consumed (result stays true) and handled like onBackPressed; every other key
        // goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            moveTaskToBack(true);
        }
        else {
            // OK, let Android handle it
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the WebView again when returning after a successful deploy. Before deployment it
        // stays in whatever state the layout gives it.
        if (deployed) {
            WebView web = findViewById(R.id.webViewMain);
            web.setVisibility(View.VISIBLE);
        }
    }
}

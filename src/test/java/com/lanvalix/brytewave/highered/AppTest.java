/*
 * Drives the app under Robolectric and checks what it does through shadows of the application, the
 * activity, the web view and the log. Deploy tests launch MainActivity and inspect the files it
 * leaves under the app's files directory. Server tests reach the running service through
 * LocalServer's socket calls, and LocalServer keeps one service per JVM for every test class.
 * setUp runs background tasks on the calling thread, so setupActivity returns with the deploy
 * already done.
 */
package com.lanvalix.brytewave.highered;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvalix.brytewave.highered.activity.MainActivity;
import com.lanvalix.brytewave.highered.service.BWServerService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.LocalServer;
import unnamed.ProxyServer;
import unnamed.ServerBinder;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the deploy runs at once; its result still arrives through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webViewMain);
    }

    @Test
    public void startsTheServiceThatTheApplicationAsksFor() throws Exception {
        // peekNextStartedService reads the intent queued at application start without taking it
        // off the queue, so LocalServer.start can still build the service from that intent.
        assertEquals(BWServerService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        LocalServer.start();
        // A HEAD for a path with no stored file answers 404, which shows a server is answering on
        // the port LocalServer calls.
        assertEquals(404, LocalServer.call("HEAD", "/DSK/nothing", null).status);

        // a second service finds the port taken: it serves nothing and fails nothing
        Robolectric.buildService(BWServerService.class).create().startCommand(0, 2).destroy();
        // The same 404 after the second service is destroyed shows that the first server still
        // holds the port and still answers.
        assertEquals(404, LocalServer.call("HEAD", "/DSK/nothing", null).status);
    }

    @Test
    public void aStoppedServerFreesItsPort() throws Exception {
        ProxyServer server = new ProxyServer(app, 0);
        String url = server.startProxy();
        server.stopProxy();
        new ServerSocket(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1))).close();
    }

    @Test
    public void deploysTheWebAppAndLoadsItsIndex() throws Exception {
        // Because of the executor override in setUp, the deploy has run and its result has been
        // delivered by the time setupActivity returns.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        File index = new File(app.getFilesDir(), "www/index.html");
        assertTrue(index.isFile());
        // The deploy leaves a four-byte file whose exact content the test pins.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Files.readAllBytes(new File(app.getFilesDir(), "version.code.bin").toPath()));
        // The web view must have loaded the deployed index by the file: URL that File.toURI gives
        // for it.
        assertEquals(index.toURI().toURL().toString(), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void secondLaunchSkipsTheDeployAndResumeShowsTheWebView() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        File marker = new File(app.getFilesDir(), "www/marker");
        assertTrue(marker.createNewFile());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        assertTrue(marker.exists());
        // The loaded URL is checked by its suffix only.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/files/www/index.html"));

        webView.setVisibility(View.INVISIBLE);
        // Resume must make the web view visible again after it was hidden.
        controller.pause().resume();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void deployReplacesAPlainFileWhereTheWebRootGoes() throws Exception {
        // A plain file takes the name www before the first launch, so the deploy has to remove it
        // before it can create the folder and write index.html there.
        assertTrue(new File(app.getFilesDir(), "www").createNewFile());
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(new File(app.getFilesDir(), "www/index.html").isFile());
    }

    @Test
    public void failedDeployShowsTheAlertWhoseButtonFinishes() {
        // A directory where version.code.bin is written makes that write fail, and the deploy
        // reports failure to the activity.
        assertTrue(new File(app.getFilesDir(), "version.code.bin").mkdirs());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fatal_alert_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.fatal_alert_default_message), shadowOf(dialog).getMessage());
        assertEquals(R.drawable.ic_dialog_alert, shadowOf(dialog).getIconId());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksLeaveTheAppAndAFinishedPageShowsTheWebView() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A mailto link is handled by the client, which returns true, and opens a chooser that
        // wraps an ACTION_SEND with the address in EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:me@example.org"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"me@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // An https link also leaves the app, as an ACTION_VIEW intent carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/a"), view.getData());

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent. Under that setting the unknown scheme gets false, which leaves the
        // load to the web view.
        shadowOf(app).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "unknown:thing"));

        webView.setVisibility(View.INVISIBLE);
        // A finished page load makes the web view visible.
        client.onPageFinished(webView, "file:///index.html");
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backKeyMovesTheTaskToTheBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Keys other than back are not consumed and do not move the task.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // onBackPressed does not finish the activity either.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void consoleMessagesGoToTheLogAtTheirLevel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Clearing the log drops output from the launch, so the indexes below count only these
        // three messages.
        ShadowLog.clear();
        android.webkit.WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("e", "", 1, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("d", "", 1, ConsoleMessage.MessageLevel.DEBUG));
        chrome.onConsoleMessage(new ConsoleMessage("w", "", 1, ConsoleMessage.MessageLevel.WARNING));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Console");
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals(Log.DEBUG, logs.get(1).type);
        // A WARNING message is logged at INFO level, not WARN, and its text is kept as is.
        assertEquals(Log.INFO, logs.get(2).type);
        assertEquals("w", logs.get(2).msg);
    }

    @Test
    public void contentProviderGivesTypesAndNoData() {
        Uri uri = Uri.parse("content://com.lanvalix.brytewave.highered.content/books/a.pdf");
        // The provider derives the type from the file extension, so a.pdf gives application/pdf.
        assertEquals("application/pdf", app.getContentResolver().getType(uri));
        // The Brytewave_Data folder is expected in the external files directory once the provider
        // has been reached.
        assertTrue(new File(app.getExternalFilesDir(null), "Brytewave_Data").isDirectory());
        try {
            app.getContentResolver().query(uri, null, null, null, null);
            // fail runs only if query returns; the provider must throw
            // UnsupportedOperationException instead.
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void bootStartsTheServerServiceWhichBinds() {
        // Takes the service started at launch off the queue, so the next read sees only the one
        // that the boot broadcast starts.
        shadowOf(app).getNextStartedService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BWServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertTrue(Robolectric.buildService(BWServerService.class).get().onBind(new Intent()) instanceof ServerBinder);
    }
}

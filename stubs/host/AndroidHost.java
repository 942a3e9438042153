package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.lanvalix.brytewave.highered.R;
import com.lanvalix.brytewave.highered.activity.MainActivity;
import com.lanvalix.brytewave.highered.service.BWServerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for the Android host: Robolectric runs the app, and this class does what Android
 * would do at a launch. The application is created (it asks for BWServerService), the service
 * that it asked for is started, MainActivity is launched, and the main looper runs until Ctrl-C.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    public static void main(String[] args) {
        new JUnitCore().run(AndroidHost.class);
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Only the first service the application asked to start is run, with flags 0 and start id
        // 1; Android starts each.
        Robolectric.buildService(BWServerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("External storage: " + Environment.getExternalStorageDirectory());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webViewMain);
        boolean shown = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (!shown && url != null) {
                System.out.println("WebView loaded " + url);
                shown = true;
            }
            Thread.sleep(100);
        }
    }
}

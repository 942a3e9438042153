package unnamed;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.lanvalix.brytewave.highered.activity.MainActivity;

/**
 * A WebChromeClient implementation that writes JavaScript logging to the Android logger. This is
 * most useful when not debugging in Chrome to address issues in JavaScript.
 */
public final class ConsoleLogChromeClient extends WebChromeClient {
    public ConsoleLogChromeClient(MainActivity activity) {
        super();
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        switch (consoleMessage.messageLevel()) {
            case ERROR: {
                Log.e("Console", consoleMessage.message());
                break;
            }
            case DEBUG: {
                Log.d("Console", consoleMessage.message());
                break;
            }
            // Warning, log and tip messages all go to the info level.
            default: {
                Log.i("Console", consoleMessage.message());
                break;
            }
        }

        // Returning true marks the message as handled, so the WebView does not log it as well.
        return true;
    }
}

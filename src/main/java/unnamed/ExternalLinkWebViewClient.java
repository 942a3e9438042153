/*
 * WebView client that sends every in-page navigation to other apps through intents. mailto: links
 * open a send chooser; anything else goes to ACTION_VIEW. It returns false only when launching
 * fails, so the WebView then loads the URL itself. It also makes the view visible when a page
 * finishes loading.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Define the behavior for WebView when clients navigate to external links rather than in-app pages.
 */
public class ExternalLinkWebViewClient extends WebViewClient {
    private static final String TAG = ExternalLinkWebViewClient.class.getName();

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished(..., '" + url + "')");

        super.onPageFinished(view, url);
        // Together with MainActivity.onResume, this makes the WebView visible once content has
        // loaded.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Passes through unchanged. The default returns null, which lets the WebView load the
        // resource normally.
        WebResourceResponse response = super.shouldInterceptRequest(view, url);
        return (response);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading(..., '" + url + "')");
        boolean isHandled;

        try {
            if (url.startsWith("mailto:")) {
                // The recipient is everything after mailto:, including any ?subject= or other
                // query text.
                String emailAddress = url.substring("mailto:".length());

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
                view.getContext().startActivity(Intent.createChooser(intent, ""));
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            }
            // Returning true stops the WebView from loading the URL, so a followed link never
            // replaces the current page.
            isHandled = true;
        }
        catch (Exception ex) {
            // Can't parse the scheme, let WebView handle it
            Log.e(TAG, "Unable to parse URL. WebView will handle loading.", ex);

            // Any exception ends here, for example ActivityNotFoundException when no app handles
            // the URL; false makes the WebView load it itself.
            isHandled = false;
        }

        return (isHandled);
    }
}

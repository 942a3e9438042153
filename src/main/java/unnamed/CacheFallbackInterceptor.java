package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.protocol.HttpContext;

/*
* This interceptor:
* - checks against local storage; if there is a hit, uses it
* - if no hit on local storage, goes to get from server
*/
public class CacheFallbackInterceptor implements RequestHandler
{
	private static final String TAG = CacheFallbackInterceptor.class.getSimpleName();
	private ContentStore store;
	private Context context = null;
	private int statusCode = 0;
	
	public CacheFallbackInterceptor(Context c){
		this.context = c;
		store = ContentStore.getInstance(context);
		AppFlags.isDebuggable(this.context);
	}
	
	/**
	 * Returns the body of a 2xx response. On a connect failure, any other status or a read error
	 * it returns an empty array; the outcome status is kept in statusCode.
	 */
	private byte[] fetchBytes(String url){
		
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		HttpURLConnection httpConnection;

        try {
            httpConnection = (HttpURLConnection) FileUtils.openUrlConnection(url, "GET", null);
		} catch (IOException e) {

			Log.e(this.getClass().getSimpleName(), "Unable to connect to url: " + url, e);
			statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
			httpConnection = null;
		}

		if (httpConnection != null) {
			try {
				statusCode = httpConnection.getResponseCode();
				httpConnection.getContentType();

			    if (statusCode >= 200 && statusCode <= 299) {
				    FileUtils.copyStream(httpConnection.getInputStream(), response, -1);
			    }
			} catch (IOException e) {
				statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				// a body cut short is not served
				response.reset();
			} finally {
				httpConnection.disconnect();
			}
		}

		return response.toByteArray();
	}
	
	@Override
	public final boolean handle(Request request, Response response, HttpContext context) {
		
		boolean result = false;
		
		String url = request.requestLine.uri;
		if (!url.contains("/data/")) {
			// only book content paths (.../data/...) are looked up
			return false;
		}
		ApiUrlResolver.parseApiEndpoint(url);

		//check local storage first
		try {
			// The local file is tested by its resolved disk path but read through the store by its
			// sandbox path.
			String sandboxPath = "/" + ApiUrlResolver.toEpubPath(url);
			File localFile = new File(LocalStorageInterceptor.resolvePath(this.context, sandboxPath));
			if (localFile.exists()) {
				byte[] contents = store.readEntry(sandboxPath);
				response.body = contents;
			    FileUtils.getMimeType(sandboxPath);
				result = true;
			}
		} catch (IOException e) {
		// ignore local file storage exceptions
		}

		if (!result){		
			// else hit endpoint
			String remapped = ApiUrlResolver.toRestUrl(url);
			result = false;
			byte[] content = fetchBytes(remapped);
			// An empty body, which includes every failure in fetchBytes, leaves result false.
			if (content != null && content.length > 0){
				result = true;
				response.body = content;
			}
		}
		
		return result; 
	}

}

/*
 * Relays a resource request to <apiEndpoint>/rest/enlight/book/resources by POSTing the caller's
 * body unchanged, then unpacks the returned package with the inherited unpack at the storage root,
 * applying the optional remapping list. The JSON reply reports totalFiles, emptyFiles, message and
 * code, where code is the HTTP status when it is not 200 and the unpack code otherwise. Failures
 * while connecting or reading become 413 for a full disk or 503 otherwise.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDownloader extends PackageUnpacker {

	private static final String TAG = ResourceDownloader.class.getSimpleName();
	private static String resourceSuffix = "resourceDownload";

	public ResourceDownloader(Context context) {
		super(context);
	}

	// ----------------------------------------------
	//
	// process
	//
	@Override
	public final void process(Request request, Response response) {

		StringBuilder sb = new StringBuilder();

		JSONObject json = new JSONObject();

		int statusCode = HttpURLConnection.HTTP_OK;

		try {

			String postData = new String(request.body, "UTF8");
			Map<String, List<String>> params = FileUtils.parseQuery(postData);
			List<String> sParms = null;
			
			//remapping parameter
			final List<String> remapping = params.get("remapping");
			
			// API endpoint
			String apiEndpoint = "";
			sParms = params.get("apiEndpoint");
			if (null != sParms && sParms.size() > 0) {
				apiEndpoint = sParms.get(0);
			}

			sb.append(apiEndpoint).append("/rest/enlight/book/resources");

			final int BUF_LIMIT = 64*1024;
			
			URLConnection urlConnection = null;
			try {
				// The original POST body is forwarded, so the server receives the same form
				// fields, apiEndpoint and remapping included.
				urlConnection = FileUtils.openUrlConnectionWithBody(sb.toString(), "POST", null, request.body);

				// HttpURLConnection.getInputStream throws for statuses of 400 and above, so those
				// arrive in the catch below rather than at the status check.
				BufferedInputStream bufferedContentStream = new BufferedInputStream(urlConnection.getInputStream(), BUF_LIMIT);
				// read first 4 bytes
				int header = readLittleEndian(bufferedContentStream, 4);
				UnpackResult ur = null;
				// DAP header magic
				if (header == 788971742) {
					final String rootFolder = "";
					final boolean isFolderPerRequest = false;

					ur = unpack(bufferedContentStream, rootFolder, isFolderPerRequest, remapping);
				} else {

					Log.d("SYNC","RESOURCE DOWNLOAD - DAP is missing proper header !!! *****************************");
					json.put("error", "DAP is missing proper header");
					json.put("code", -1010);
					// A placeholder result keeps the counter and message fields filled; with
					// status 200 its -1010 also becomes the reply code.
					ur = new UnpackResult(-1010, "DAP is missing proper header");
				}
				
				json.put("totalFiles", ur.unpackedCount);
				json.put("emptyFiles", ur.emptyCount);
				json.put("message", ur.errorMessage);
										
				if (urlConnection instanceof HttpURLConnection) {
					// The status is read only after unpacking, so a non-200 success code such as
					// 201 replaces the unpack code in the JSON and becomes the HTTP status.
					statusCode = ((HttpURLConnection)urlConnection).getResponseCode();
				}
				if (statusCode != HttpURLConnection.HTTP_OK) {
					json.put("code", statusCode);
				} else {
					json.put("code", ur.errorCode);
				}

				RequestRouter.fillResponse(response, statusCode, json.toString(), "application/json");
				
			} 
			catch (Exception e) {

				Log.d("SYNC","************ Failed: ", e);

				String msg = e.toString();
				// Disk-full is recognised only from the exception text, matching the
				// classification in BookDownloader.
				if (msg != null && (msg.indexOf("ENOSPC") >= 0 || msg.indexOf("No space left on device") >= 0)) {
					statusCode = HttpStatus.SC_REQUEST_TOO_LONG;
					this.showToast("Library resouce update could not be completed: Not enough space available on device");
				} else {
					statusCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
				}

				msg = "Resource download status: " + String.valueOf(statusCode) + " exception: " + msg;
	
				try {
					json.put("error", msg);
					json.put("code", statusCode);
					RequestRouter.fillResponse(response, statusCode, json.toString(), "application/json");
				}
				catch (JSONException je) {
					Log.e(TAG, "Unable to download shelf", je);
				}
				
			}
			finally {
				if (urlConnection instanceof HttpURLConnection) {
					((HttpURLConnection)urlConnection).disconnect();
				}
			}

			Log.d("SYNC","\n************\n************\nResourceDownloader completed JSON:\n" +
					json +
					"\n************\n************");

		} 
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public final boolean matches(String url) {
		// Matches any URI ending in 'resourceDownload', so a query string after it prevents a
		// match.
		return url.endsWith(resourceSuffix);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

/*
 * Downloads a ZIP archive for a /native/epubDownload/<id> request and stores its entries in the
 * inherited cache under /<ug>/book/<id>/download/. process parses the form-encoded POST body,
 * fetchUrl GETs the caller-supplied remapping URL with token and device id appended, and
 * extractZip writes each entry whose name stays inside the target folder. The statusCode field is
 * shared: fetchUrl sets it from the HTTP reply, extractZip may overwrite it with 500, and process
 * then sends it with a 'Success' or 'Failure' body, so the calls depend on that order.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EpubDownloader extends PackageUnpacker {
	
	private static final String TAG = EpubDownloader.class.getSimpleName();
	private int statusCode = 0;

	// ----------------------------------------------
	//
	// Constructor
	//
	public EpubDownloader(Context context) {

		super(context);

	}

	// ----------------------------------------------
	//
	// read ZIP bytes and store each entry
	//
	private void extractZip(byte[] stream, String uri){
				
		// create ZIP stream on top of a byte stream
		ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(stream));
		
		// iterate over zipstream:
		// ---------------------
		ZipEntry entry;

        ByteArrayOutputStream outstream = null;
        String fileName = null;
      	byte[] data = null;        
		try {
			while ((entry = zipIn.getNextEntry()) != null) {
				// Names that resolve outside the target folder are skipped: for
				// '/u1/book/abc/download/' the entry 'OEBPS/a.html' is kept and '../../a' is
				// skipped.
				if (!isWithinFolder(uri, entry.getName())) {
					Log.e(TAG, "Skipping zip entry outside of target folder: " + entry.getName());
					continue;
				}
	            outstream = new ByteArrayOutputStream();
	            // ZipInputStream signals end of data at the end of the current entry, so this
	            // copies one entry; the cache key is the folder prefix plus the raw entry name.
	            FileUtils.copyStream(zipIn, outstream, -1);
	            data = outstream.toByteArray();
				fileName = uri + entry.getName();
				cache.writeEntry(fileName, data);				
			}
		} catch (IOException e) {
			// Any IOException, including one from the canonical path check, stops the loop;
			// entries already written stay in the cache and the status becomes 500.
			Log.e(TAG, "Unable to process zip file.", e);
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	// ----------------------------------------------
	//
	// true when the entry name resolves to a location below the folder
	//
	private static boolean isWithinFolder(String folder, String entryName) throws IOException {
		// Canonical paths resolve '..' segments and symbolic links before comparing; the separator
		// added to the base keeps a sibling such as '/a/bc' from passing as inside '/a/b'.
		String basePath = new File(folder).getCanonicalPath();
		String targetPath = new File(folder, entryName).getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(basePrefix);
	}

	// ----------------------------------------------
	//
	// read from URL
	//
	
	private byte[] fetchUrl(String urlStr){
		
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		HttpURLConnection httpConnection;

		try {
			httpConnection = (HttpURLConnection) FileUtils.openUrlConnection(urlStr, "GET", null);
		} catch (IOException e) {

			// keep the session token out of the log
			int tokenIndex = urlStr.indexOf("&sessionToken=");
			// Everything from '&sessionToken=' on is cut from the logged URL, which also drops
			// deviceGuid since process appends it after the token.
			String loggedUrl = tokenIndex >= 0 ? urlStr.substring(0, tokenIndex) : urlStr;
			Log.e(this.getClass().getSimpleName(), "Unable to connect to url: " + loggedUrl, e);
			statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
			httpConnection = null;
		}

		if (httpConnection != null) {
			try {
				statusCode = httpConnection.getResponseCode();
				httpConnection.getContentType();
				// Only 2xx bodies are copied; other statuses return an empty array, which process
				// treats as failure while statusCode keeps the server's code.
				if (statusCode >= 200 && statusCode <= 299) {
					FileUtils.copyStream(httpConnection.getInputStream(), response, -1);
				}
			} catch (IOException e) {
				statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				// a body cut short is not unpacked
				response.reset();
			} finally {
				httpConnection.disconnect();
			}
		}

		return response.toByteArray();
	}	
	
	// ----------------------------------------------
	//
	// process
	//
	@Override
	public final void process(Request request, Response response) throws UnsupportedEncodingException{

		// 1. request parms from POST data
		String postData = new String(request.body, "UTF8");
		Map<String, List<String>> params = FileUtils.parseQuery(postData);
		List<String> sParms = null;

		// API endpoint
		String apiEndpoint = "";
		sParms = params.get("apiEndpoint");
		if (null != sParms && sParms.size() > 0) {
			apiEndpoint = sParms.get(0);
		}

		// Token
		String sessionToken = "";
		sParms = params.get("sessionToken");
		if (null != sParms && sParms.size() > 0) {
			sessionToken = sParms.get(0);
		}

		// GUID
		String deviceGuid = "";
		sParms = params.get("deviceGuid");
		if (null != sParms && sParms.size() > 0) {
			deviceGuid = sParms.get(0);
		}

		// UG
		String ugString = "";
		sParms = params.get("ug");
		if (null != sParms && sParms.size() > 0) {
			ugString = sParms.get(0);
		}
		if (ugString != null) {
			ugString = URLDecoder.decode(ugString, "UTF8");
		}

		String remapping = "";
		sParms = params.get("remapping");
		if (null != sParms && sParms.size() > 0) {
			remapping = sParms.get(0);
		}

		// 2. peel uri fitted guid from input uri
		//format: /native/epubDownload/<Fitted Guid>?sessionToken=<>&deviceGuid=<>&ug=<>
		final String guidPrefix = "/native/epubDownload";
		// The prefix has no trailing slash, so the id keeps its leading one:
		// '/native/epubDownload/abc?x=1' gives '/abc', and with ug 'u1' the storage prefix becomes
		// '/u1/book/abc/download/'.
		String fGuid = request.requestLine.uri.substring(guidPrefix.length() + request.requestLine.uri.indexOf(guidPrefix));
		int iParms = fGuid.indexOf("?");
		if (iParms >= 0) {
			fGuid = fGuid.substring(0, iParms);
		}

		// -----------------------------------------------------------------------
		//
		// 3. get response from EPUB server (the remapping URL is used)
		//
		final String epubEndpoint = "/rest/brytewave/epub";
		final String epubSuffix = "/download/epub";
		String epubUrl = apiEndpoint + epubEndpoint + fGuid + epubSuffix;
		// The appended parameters start with '&', so remapping is expected to be a complete URL
		// that already carries its own query string.
		String combinedUrl = remapping + "&sessionToken=" + URLEncoder.encode(sessionToken, "UTF8") + "&deviceGuid=" + URLEncoder.encode(deviceGuid, "UTF8");

		byte []content = fetchUrl(combinedUrl);
		
		// An empty array covers every fetch failure, since fetchUrl returns one on connect errors,
		// non-2xx replies and broken reads.
		if (content != null && content.length > 0){
			String prefix = "/" + ugString+ "/book" + fGuid + "/download/";
			extractZip(content, prefix);
 			// 'Success' is sent even if extractZip stopped part way; that case shows only in the
 			// 500 statusCode.
 			RequestRouter.fillResponse(response, statusCode, "Success", "application/json");
		}
		else {
			RequestRouter.fillResponse(response, statusCode, "Failure", "application/json");
		}
		
	}

	@Override
	public final boolean matches(String url) {
		return url.startsWith("/native/epubDownload");
	}
}

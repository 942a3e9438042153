/*
 * Turns one book request into one batch download: the form-encoded POST body supplies endpoint,
 * token, device, ug folder and start page, the book id is cut from the request path, and a GET to
 * DAP returns a package whose header carries page counters ahead of the content that the inherited
 * unpack writes under /<ug>. The JSON reply gives a rounded percent and a nexturl for the
 * following batch, which a caller follows until it is empty, or an error object from errorJson.
 * The HTTP status is picked per failure: 417 for a bad header, 500 for a DAP 404, 413 for a full
 * disk and 503 for other exceptions.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

// ==============================================================================
// BOOK DOWNLOADER:
// - subclass of PackageUnpacker
// - steps:
//    1. read and decode parms
//	  2. call DAP URL
//	  3. check the package header
//    4. unpack contents and use the header page info to report % complete
//	  5. return JSON with status and the URL of the next batch
//       (empty URL when no pages remain)
//
// ---------------------------------------------------------

final public class BookDownloader extends PackageUnpacker {

	public BookDownloader(Context context) {
		super(context);
	}

    // ---- process ----
	//
	// INPUTS:
	// - only URL and parms
	// - 'remapping' can be null
	//
	@Override
	public final void process(Request request, Response response) {

		// Every branch of the inner try and its catch assigns json before it is logged and
		// serialized at the end, so this null never reaches json.toString().
		JSONObject json = null;

		// 1. request parms from POST data
		int page = 0;
		// Empty-string defaults keep these non-null when a parameter is absent; sessionToken and
		// deviceGuid are then sent to DAP as empty values.
		String sessionToken = "";
        String deviceGuid = "";
		String ugString = "";
		String apiEndpoint = "";


		try {

			// The body is read as UTF-8 form data; for each parameter below only the first value
			// is used, and a missing or empty list leaves the default.
			String postData = new String(request.body, "UTF8");
			Map<String, List<String>> params = FileUtils.parseQuery(postData);
			List<String> sParms = null;

			// API endpoint
			apiEndpoint = "";
			sParms = params.get("apiEndpoint");
			if (null != sParms && sParms.size() > 0) {
				apiEndpoint = sParms.get(0);
			}

			// Token
			sessionToken = "";
			sParms = params.get("sessionToken");
			if (null != sParms && sParms.size() > 0) {
				sessionToken = sParms.get(0);
			}

			// GUID
            deviceGuid = "";
            sParms = params.get("deviceGuid");
            if (null != sParms && sParms.size() > 0) {
                deviceGuid = sParms.get(0);
            }

			// UG
			ugString = "";
			sParms = params.get("ug");
			if (null != sParms && sParms.size() > 0) {
				ugString = sParms.get(0);
			}
            // ug is URL-decoded once more here and encoded again when nexturl is built, so the
            // next request decodes it back to the same folder name.
            if (ugString != null) {
                ugString = URLDecoder.decode(ugString, "UTF8");
            }

			// PAGE: requested batch
			String pageString = "";
			sParms = params.get("page");
			if (null != sParms && sParms.size() > 0) {
				pageString = sParms.get(0);
			}

			// PAGES: read but not used
			sParms = params.get("pages");
			if (null != sParms && sParms.size() > 0) {
				sParms.get(0);
			}

			// REMAPPING - can be null
			List<String> remapping = params.get("remapping");

			// A missing or blank page means the first batch, 0; a non-numeric value throws
			// NumberFormatException, which skips the DAP call and reaches the outer catch, where
			// it is rethrown unchecked with no response filled.
			page = (pageString == null) || pageString.trim().length() == 0? 0 : Integer.parseInt(pageString);

			// -----------------------------------------------------------------------
			//
			// 2. peel bookGuid from input uri
			//
			// format: /native/download/<bookGuid>?sessionToken=<>&deviceGuid=<>&ug=<>&page=<>&pages=<>
			final String guidPrefix = "/native/download/";
			// Everything after the first '/native/download/' is the book id, with the query
			// removed: '/native/download/abc?page=5' gives 'abc'. matches() guarantees the prefix
			// sits at index 0.
			String bookGuid = request.requestLine.uri.substring(guidPrefix.length() + request.requestLine.uri.indexOf(guidPrefix));
			int iParms = bookGuid.indexOf("?");
			if (iParms >= 0) {
				bookGuid = bookGuid.substring(0, iParms);
			}

			// -----------------------------------------------------------------------
			//
			// 3. get response from DAP
			//
			 final String dapEndPoint = "/rest/enlight/book/";
			final String datSuffix = "download?uvdl=true";
			// Builds <apiEndpoint>/rest/enlight/book/<bookGuid>/download?uvdl=true, then appends
			// the encoded token and device id, the start page and a fixed batch size of pages=5,
			// whatever pages value the caller sent.
			String datUrl = apiEndpoint + dapEndPoint + bookGuid + "/" + datSuffix;
			datUrl += "&sessionToken=" + URLEncoder.encode(sessionToken, "UTF8") + "&deviceGuid=" + URLEncoder.encode(deviceGuid, "UTF8") +
					  "&page=" + page + "&pages=5";

			// Stays 200 when the connection is not HTTP, since no response code can be read then.
			int statusCode = HttpURLConnection.HTTP_OK;
			int errorCode = 0;
			String errorMessage = "";

			// Opened outside the inner try, so a failure to open skips the disk-space
			// classification and the disconnect and goes straight to the outer catch.
			URLConnection urlConnection = FileUtils.openUrlConnectionWithBody(datUrl, "GET", null, null);

			try {

				// -----------------------------------------------------------------------
				//
				// 4. process response
				//
				if (urlConnection instanceof HttpURLConnection) {
					statusCode = ((HttpURLConnection)urlConnection).getResponseCode();
				}

				if (statusCode == HttpURLConnection.HTTP_OK) {

					// A 256*1024-byte buffer over the package stream; header fields and unpacked
					// content are read from this same stream in sequence.
					int bufSize = 256*1024;
					BufferedInputStream bufferedPackageStream = new BufferedInputStream(urlConnection.getInputStream(), bufSize);

					// [1] get type ...
					int headerType = readLittleEndian(bufferedPackageStream, 4);

					// DAP header magic
					if (headerType == 788971742) {

						// [2] skip the next 10 header bytes
						readLittleEndian(bufferedPackageStream, 2);
						// The header is read strictly in order: the 4-byte magic, then 2, 4 and 4
						// bytes that are discarded, then three 2-byte page counters; unpack must
						// start right after them, so no read can be dropped or reordered.
						readLittleEndian(bufferedPackageStream, 4);
						readLittleEndian(bufferedPackageStream, 4);

						// [3] get chunk page info
						int totalPages = readLittleEndian(bufferedPackageStream, 2);
						// chunkStartPage and chunkPageCount describe the batch just received;
						// their sum is the first page of the next batch.
						int chunkStartPage = readLittleEndian(bufferedPackageStream, 2);
						int chunkPageCount = readLittleEndian(bufferedPackageStream, 2);

						String rootFolder = "";
						// With ug 'u1' content goes under '/u1'; an empty ug gives just the
						// separator, the storage root.
						if (ugString != null) {
							rootFolder = File.separator + ugString;
						}

						boolean folderPerRequest = false;
						UnpackResult uResult = unpack(bufferedPackageStream, rootFolder, folderPerRequest, remapping);

						// A non-zero errorCode from unpack leads to an error JSON but leaves the
						// HTTP status at 200, so the failure shows only in the JSON code and
						// message.
						errorCode = uResult.errorCode;
						errorMessage = uResult.errorMessage;

						// -----------------------------------------------------------------------
						//
						// 5. build JSON result
						//
						if (errorCode == 0) {

							json = new JSONObject();

							int newPages = chunkStartPage + chunkPageCount;
							// Rounded percentage in integer arithmetic, with 10000/totalPages
							// truncated before scaling. With totalPages 30 and newPages 5:
							// 10000/30 = 333, 333*5+50 = 1715, /100 = 17. The first test already
							// yields 100 whenever newPages reaches totalPages; the totalPages <= 0
							// test guards the division.
							int percent = (newPages >= totalPages? 100 :  totalPages <= 0? 0 : (10000 / totalPages * newPages + 50)/100);

							// an empty nexturl means the download is complete
							String nexturl = "";
							if (newPages < totalPages) {

								// Points back into this handler, starting at newPages and carrying
								// totalPages as pages. Example: start 0, count 5, total 30 gives
								// page=5&pages=30.
								nexturl = "/native/download/" + bookGuid +
											     "?sessionToken=" + URLEncoder.encode(sessionToken, "UTF8") +
											     "&deviceGuid=" + URLEncoder.encode(deviceGuid, "UTF8") + "&ug=" +
											     URLEncoder.encode(ugString, "UTF8") +
											     "&page=" + newPages + "&pages=" + totalPages;
							}

							// The success JSON stores code as the integer 0, while errorJson
							// stores code as a string.
							json.put("percent", percent);
							json.put("nexturl", nexturl);
							json.put("code", 0);
						} else {

							// download error
							json = errorJson("NONE", errorMessage, String.valueOf(errorCode));
							this.showToast("Book download could not be completed: " + errorMessage);
						}
					}

					// else = bad header
					else {
						Log.d("DNLD","BOOK DOWNLOAD - DAP is missing proper header !!! *****************************");
						json = errorJson("NONE", "BOOK DOWNLOAD - DAP is missing proper header", String.valueOf(-1010));
						// 417 marks a package whose first four bytes are not the expected header
						// value; nothing is unpacked in that case.
						statusCode = HttpStatus.SC_EXPECTATION_FAILED;
						this.showToast("Book download could not be completed: error parsing book content");
					}
				}

				// else = bad status
				else {

					String errorResult = null;
					InputStream errorStream = null;

					// Only a 400 has its error body read; each byte becomes one char, so
					// multi-byte UTF-8 text is not decoded, and the text replaces the default
					// message below.
					if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {

						try {
							errorStream = ((HttpURLConnection)urlConnection).getErrorStream();
							int ch = 0;
							StringBuilder sb = new StringBuilder();

							while( (ch = errorStream.read()) != -1) {
								sb.append((char)ch);
							}

							errorResult = sb.toString();

							this.showToast("Book download could not be completed: " + errorResult);

						} finally {

							if (null != errorStream) {
								errorStream.close();
							}
						}
					}

					// not found is reported as an internal error

					else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
						// DAP's 404 is passed on as 500; any other bad status keeps its own code.
						statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
						this.showToast("Book download could not be completed: error while downloading book content");
					}

					Log.d("DNLD","BOOK DOWNLOAD - Bad GET status: " + statusCode +
							     " !!! *****************************");

					// Here the reply's HTTP status and JSON code are the same number.
					json = errorJson("NONE",
							         errorResult == null? "BOOK DOWNLOAD - Url GET bad status: " + statusCode : errorResult,
							         String.valueOf(statusCode));
				}

			}  catch (Exception e) {

				Log.d("DNLD","************ BOOK DOWNLOAD EXCEPTION: ", e);

				// classify the failure (asking the connection for its status would throw it again)
				String msg = e.toString();
				// A full disk is recognised only by 'ENOSPC' or 'No space left on device' in the
				// exception text and gives 413; any other exception, network errors included,
				// gives 503.
				if (msg != null) {
					if (msg.indexOf("ENOSPC") >= 0 || msg.indexOf("No space left on device") >= 0) {
						// no space to store book files locally
						statusCode = HttpStatus.SC_REQUEST_TOO_LONG;
						this.showToast("Book download could not be completed: Not enough space available on device");
					} else {
						statusCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
					}
				}

				msg = "Book download status: " + statusCode + " exception: " + msg;

				json = errorJson("NONE", msg, String.valueOf(statusCode));
			}
			finally {
				if (urlConnection instanceof HttpURLConnection) {
					((HttpURLConnection)urlConnection).disconnect();
				}
			}

			String loggedJson = String.valueOf(json);
			// The token is masked in its URL-encoded form because that is how it appears inside
			// nexturl.
			if (sessionToken != null && sessionToken.length() > 0) {
				// keep the session token out of the log
				loggedJson = loggedJson.replace(URLEncoder.encode(sessionToken, "UTF8"), "***");
			}

			Log.d("DNLD","\n************\n************\nBookDownloader completed JSON:\n" +
					      loggedJson +
					      "\n************\n************");

			// statusCode, as adjusted by whichever branch ran, becomes the HTTP status of the JSON
			// reply.
			RequestRouter.fillResponse(response, statusCode, json.toString(), "application/json");
		}
		catch(Throwable t) {
			// Lets checked exceptions such as UnsupportedEncodingException leave process, which
			// declares none, so NativeInterceptor's IOException catch can still receive them.
			throw sneakyThrow(t);
		}
	}

	// -----------------------------------------------------------------------
	//
	// build an error JSON
	//
	final private static JSONObject errorJson(String exc, String msg, String code) {

		// A JSONException only prints a stack trace; the object, possibly missing later fields, is
		// still returned.
		JSONObject json = new JSONObject();

		try {
			json.put("exception", exc);

			json.put("message", msg);
			json.put("code", code);

		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return json;
	}

	@Override
	public final boolean matches(String url) {

	    // NativeInterceptor passes the whole request URI, so only URIs beginning with
	    // '/native/download/' are claimed.
	    boolean isDownload = url.startsWith("/native/download/");

        return isDownload;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable propagates unchanged; the
		// RuntimeException return type only lets callers write 'throw sneakyThrow(t)'.
		throw (T) thrown;
	}

}

/*
 * Maps /DSK/ request paths onto files in a data folder and runs the file operation chosen by HTTP
 * method: GET reads, POST writes the body, PUT moves the file to a path named in the body, HEAD
 * checks existence and DELETE removes. handle strips the prefix, resolvePath places the rest under
 * the normal or debug data root, and ensureInsideDataDir rejects anything resolving outside that
 * root before any file is touched. Outside debug mode, written bytes go through FileUtils.encrypt
 * and read bytes through FileUtils.decrypt. CacheFallbackInterceptor reuses resolvePath for its
 * own lookups.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.protocol.HttpContext;

/*
* This interceptor:
* - accepts only /DSK/ URLs
* - no remapping here
*/
public final class LocalStorageInterceptor implements RequestHandler
{
	/**
	 * The trailing slash matters: handle cuts PREFIX.length() - 1 characters so the remaining path
	 * keeps its leading '/'.
	 */
	public static String PREFIX = "/DSK/";
	/**
	 * resolvePath picks DEBUG_DIR instead in debug mode, so debug and normal data live under
	 * separate roots.
	 */
	private static String DATA_DIR = "/BryteWave_Data";
	private static String DEBUG_DIR = "/BryteWave_Data_Debug";

	private Context context = null;
	private boolean quiet = false;
	
	public LocalStorageInterceptor(Context c){
		context = c;
		// quiet (no timing logs, stored files encoded) unless in debug mode
		quiet = !AppFlags.isDebuggable(this.context);
	}	

	// --------------------------------------------------------------------
	//
	// resolvePath
	//
	// public call
	//
	public static String resolvePath(Context context, String url) {
		
		String root = null;
		String path = url;
		
		// strip off request parameters
		int queryIndex = path.indexOf("?");
		// Example: '/DSK/a/b.json?v=2' becomes '/DSK/a/b.json' here.
		if (queryIndex >= 0){
			path = path.substring(0, queryIndex);
		}

		// steering logic for target locations
		int prefixIndex = path == null? -1 : path.indexOf(PREFIX);
		// Everything up to and including the first '/DSK/' is dropped and one '/' restored, so
		// both '/DSK/a/b' and an already cut '/a/b' end up as '/a/b'.
		if (prefixIndex >= 0) {
			path = "/" + path.substring(prefixIndex + PREFIX.length());
		}
		
		// The debug flag is read on each call, so the root follows AppFlags at that moment.
		root =  AppFlags.isDebuggable(context) ? DEBUG_DIR:DATA_DIR;
		path = ContentStore.buildPath(root, path);

		return path;
	}

	// --------------------------------------------------------------------
	//
	// ensureInsideDataDir: a resolved path stays inside the data folder
	//
	static void ensureInsideDataDir(Context context, String path) throws IOException {
		// The data root comes from resolving an empty path, so it passes through the same
		// buildPath step as real targets. The separator suffix keeps '/BryteWave_Data_Debug/x'
		// from passing as inside '/BryteWave_Data'.
		String base = new File(resolvePath(context, "")).getCanonicalPath();
		String target = new File(path).getCanonicalPath();

		if (!target.equals(base) && !target.startsWith(base + File.separator)) {
			throw new IOException("Path outside data directory: " + path);
		}
	}
	
	// --------------------------------------------------------------------
	//
	// replaceFile: if exists
	//
	private void replaceFile(Request request, Response response, String url){
		
		try {

			File file = new File(url);
			// url is the already checked source; the body holds the destination path, which is
			// resolved and checked the same way before the move.
			if (file.exists()){

				byte[] contents = RequestRouter.getBody(request);							
				String inFile = contents != null ? new String(contents) : null;
				
				String outFile = resolvePath(context, inFile);
				ensureInsideDataDir(context, outFile);

				FileUtils.moveFile(url, outFile);
			}
			else{
				// handle error here
				RequestRouter.fillResponse(response, HttpURLConnection.HTTP_NOT_FOUND, "Source not found '" + url + "'", "text/plain");
			}
		}
		catch (IOException t) {
			
			int errCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			String msg = t.toString();
			if (msg != null) {
				if (msg.indexOf("ENOSPC") >= 0 || msg.indexOf("No space left on device") >= 0) {
					// A full disk, recognised only by 'ENOSPC' or 'No space left on device' in the
					// exception text, maps to 413; other I/O errors give 500.
					errCode = HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
				}
			}

			Log.e("FILE","--------- Write File: ERROR: " + url + "\n************ error: " +
					FileUtils.nullToDefault(t.getLocalizedMessage(),"NONE"));

			RequestRouter.fillResponse(response, errCode, "Cannot write '" + url + "' error: " + FileUtils.nullToDefault(t.getLocalizedMessage(),"NONE"), "text/plain");

		}
	}

	// --------------------------------------------------------------------
	//
	// readFile:
	// - if content starts with '{' or '[' send as JSON
	//
	private void readFile(Response response, String url){
		
		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();

		sb.append("readFile - url: " + url);

		try {

			byte[] bytes = ContentStore.readFileBytes(url);
				
			if (quiet) {
				// Files are stored encoded outside debug mode, so decoding must happen before the
				// BOM and JSON checks look at the bytes.
				FileUtils.decrypt(bytes);
			}
			
			// skip UTF-8 BOM if any
			final byte []BOM8 =  new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
			
			// The test needs more than three bytes, so a file holding only the BOM is not flagged
			// and is served as ordinary content.
			boolean hasBOM = bytes.length > BOM8.length 
					&& bytes[0] == BOM8[0] 
                    && bytes[1] == BOM8[1] 
                	&& bytes[2] == BOM8[2];
			
			int bomOffset = hasBOM? BOM8.length : 0;
			
			if (bytes == null || bytes.length <= bomOffset){
			   // no content: empty response
				RequestRouter.fillResponse(response, HttpURLConnection.HTTP_OK, "", null);
			}		
			else {
								
				// Only the first byte after any BOM picks the type: '{' or '[' sends
				// application/json, anything else the type from FileUtils.getMimeType; the full
				// array, BOM included, is sent either way.
				if (bytes[bomOffset] != '{' && bytes[bomOffset] != '['){
					String mimeInternal = FileUtils.getMimeType(url);																
					RequestRouter.fillResponse(response, HttpURLConnection.HTTP_OK, bytes, mimeInternal);
				}
				else {	
					long start = System.currentTimeMillis();
					String mimeInternal = "application/json";
					RequestRouter.fillResponse(response, HttpURLConnection.HTTP_OK, bytes, mimeInternal);
					long end = System.currentTimeMillis();
					sb.append("\n\tsetByteResponse - elapsed: " + (end - start));
				}
			}
		}
		catch (FileNotFoundException e) {

			// Caught before the general IOException because it is a subclass; a missing file gives
			// 404 rather than 500.
			RequestRouter.fillResponse(response, HttpURLConnection.HTTP_NOT_FOUND, "File not found '" + url + "'", "text/plain");
		}
		catch (IOException t) {

			Log.e("FILE","--------- Read File: ERROR: (exist check: " + url + "\n************ error: " +
					   FileUtils.nullToDefault(t.getLocalizedMessage(), "NONE"));

			RequestRouter.fillResponse(response, HttpURLConnection.HTTP_INTERNAL_ERROR, "Cannot load '" + url + "' error: " + FileUtils.nullToDefault(t.getLocalizedMessage(),"NONE"), "text/plain");
		}

		long endTime = System.currentTimeMillis();
		sb.append("\n\tTotal: " + (endTime - startTime));
		
		// Timing is logged only in debug mode.
		if (!quiet) {
			Log.i("LocalStorageInterceptor", sb.toString());
		}
	}
	
	// --------------------------------------------------------------------
	//
	// writeFile:
	//
	private void writeFile(Response response, String url, byte []body){
		
		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("writeFile - url: " + url);
		
		try{

			if (quiet) {
				// Matches the decrypt in readFile, so files written here read back in their
				// original form.
				FileUtils.encrypt(body);
			}	
				
			File file = new File(url);
			FileUtils.writeFile(file, body);
		}
		catch (IOException t) {
			int errCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			String msg = t.toString();
			if (msg != null) {
				if (msg.indexOf("ENOSPC") >= 0 || msg.indexOf("No space left on device") >= 0) {
					errCode = HttpURLConnection.HTTP_ENTITY_TOO_LARGE;
				}
			}

			Log.e("FILE","--------- Write File: ERROR: " + url + "\n************ error: " +
					FileUtils.nullToDefault(t.getLocalizedMessage(),"NONE"));

			RequestRouter.fillResponse(response, errCode, "Cannot write '" + url + "' error: " + FileUtils.nullToDefault(t.getLocalizedMessage(), "NONE"), "text/plain");
		} 
		
		long endTime = System.currentTimeMillis();
		sb.append("\n\tTotal: " + (endTime - startTime));
		
		if (!quiet) {
			Log.i("LocalStorageInterceptor", sb.toString());
		}									
	}
	
	// --------------------------------------------------------------------
	//
	// delete file
	//
	private static void deleteFile(Response response, String url){
		
		try{
				
			File file = new File(url);

			FileUtils.delete(file);
		}
		catch (IOException t) {
			
			Log.e("FILE","--------- Delete File: ERROR: " + url + "\n************ error: " +
					FileUtils.nullToDefault(t.getLocalizedMessage(),"NONE"));

			RequestRouter.fillResponse(response, HttpURLConnection.HTTP_INTERNAL_ERROR, "Cannot write '" + url + "' error: " + FileUtils.nullToDefault(t.getLocalizedMessage(),"NONE"), "text/plain");
		} 		
	}
	
	// --------------------------------------------------------------------
	//
	// handle: main logic
	//
	@Override
	public final boolean handle(Request request, Response response, HttpContext context) {

		String urlString = request.requestLine.uri;
		
		// A /DSK/ path is claimed only if '/data/' appears nowhere in it, query included.
		boolean match = urlString.startsWith(LocalStorageInterceptor.PREFIX) && !urlString.contains("/data/");
		
		if (match) {			
			
			String method = request .requestLine.method;
			// Keeps the slash that ends PREFIX: '/DSK/a/b' becomes '/a/b'.
			String target = urlString.substring(LocalStorageInterceptor.PREFIX.length() - 1);

			urlString = resolvePath(this.context, target);

			try {
				ensureInsideDataDir(this.context, urlString);
			} catch (IOException e) {
				RequestRouter.fillResponse(response, HttpURLConnection.HTTP_FORBIDDEN, FileUtils.nullToDefault(e.getLocalizedMessage(), "NONE"), "text/plain");
				// Returns true even on rejection, so the request counts as handled; the 403 body
				// is the exception message.
				return match;
			}

			if ("GET".equalsIgnoreCase(method)) {

				readFile(response, urlString);
							
			}			
			else if ("POST".equalsIgnoreCase(method)) {
				writeFile(response, urlString, RequestRouter.getBody(request));
			}
			else if ("PUT".equalsIgnoreCase(method)) {
				
				replaceFile(request, response, urlString);				
			}
			else if ("HEAD".equalsIgnoreCase(method)) {
				
				File file = new File(urlString);
				if (!file.exists()){

					// HEAD replies carry no body, only 404 or 200 depending on whether the file
					// exists.
					RequestRouter.fillResponse(response, HttpURLConnection.HTTP_NOT_FOUND, (String)null, null);
				}
				else{
					RequestRouter.fillResponse(response, HttpURLConnection.HTTP_OK, (String)null, null);
				}
			}
			else if ("DELETE".equalsIgnoreCase(method)) {
				
				deleteFile(response, urlString);
			}
		
			else {
				// Unknown methods get 500, yet the request still counts as handled.
				RequestRouter.fillResponse(response, HttpURLConnection.HTTP_INTERNAL_ERROR, "Invalid request method for disk interceptor: '" + method + "'", "text/plain");
			}
		}

		return match;
	}	
}

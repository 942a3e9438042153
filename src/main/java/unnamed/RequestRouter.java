package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class RequestRouter {

	// Handlers are asked in the order they were added
	private List routes = null;
	/**
	 * Order matters because the first handler to return true wins: local storage, then native,
	 * then cache fallback.
	 */
	public RequestRouter(final Context context) {
		super();
		routes = new ArrayList();
		addHandler(new LocalStorageInterceptor(context));
		addHandler(new NativeInterceptor(context));
		addHandler(new CacheFallbackInterceptor(context));
	}
	private void addHandler(final RequestHandler handler) {
		routes.add(handler);
	}

	public final void handle(Request request, Response response, HttpContext context) {
		boolean handled = false;
		Iterator it = routes.iterator();
		while (!handled && it.hasNext()) {
			RequestHandler handler = (RequestHandler) it.next();
			// Handlers always get a null context, whatever was passed in.
			handled = handler.handle(request, response, null);
		}
		// If nothing matched, the response is a 404 with a plain-text message.
		if (!handled)
			fillResponse(response, HttpStatus.SC_NOT_FOUND, "Cannot handle "
					+ request.requestLine.method + " request for "
					+ request.requestLine.uri, "text/plain");
	}
	public static void closeQuietly(OutputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (IOException e) {
			}
	}
	public static void closeQuietly(InputStream stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (IOException e) {
			}
	}
	public static void fillResponse(Response response, int statusCode, String body,
                                          String contentType) {
		// Uses the platform default charset.
		fillResponse(response, statusCode, body == null ? null : body.getBytes(), contentType);
	}
	public static void fillResponse(Response response, int statusCode,
                                          byte[] body, String contentType) {
		if (body == null) {
			body = new byte[0];
		}
		if (contentType != null) {
			Header h = new BasicHeader("Content-Type", contentType);
			// Adds a header on each call, so filling twice leaves two Content-Type headers.
			response.headers.add(h);
		}
		response.status = statusCode;
		response.body = body;
	}
	public static byte[] getBody(Request request) {
		return request.body;
	}
	/**
	 * Keeps only the letters of the given text and returns them upper-cased.
	 * 
	 * @param original text to filter, may be null or empty
	 * @return the filtered text, or the original if it was null or empty
	 */
	public static String toUpperAlpha(String original) {
		// For example, 'a-b 1c' gives 'ABC'.
		if (original == null || original.length() == 0)
			return original;
		else {
			int len = original.length();
			char[] chars = new char[len];
			int newIdx = 0;
			for (int i = 0; i < len; i++) {
				char c = original.charAt(i);
				if (Character.isLetter(c)) {
					chars[newIdx++] = c;
				}
			}
			if (newIdx == len)
				return original.toUpperCase();
			else
				return (new String(chars, 0, newIdx)).toUpperCase();
		}
	}

	/*
	 * http://localhost/sdfdf returns /sdfdf, http://www.google.com/jlj returns
	 * /jlj, /some/path returns /some/path, //somepath returns /somepath
	 */
	public static String toPath(String uri) {
		// first remove parameters
		int qPos = uri.indexOf("?");
		// The check is qPos > 0, so a uri starting with '?' keeps its query.
		if (qPos > 0)
			uri = uri.substring(0, qPos);
		// now remove protocol, hostname, and port
		int hostPos = uri.indexOf("://");
		if (hostPos > 0) {
			uri = uri.substring(hostPos + 3);
			int lastSlash = uri.indexOf("/");
			if (lastSlash > 0)
				uri = uri.substring(lastSlash);
		}
		// Now weed out '//' duplicate separators
		uri = uri.replaceAll("//", "/");
		return uri;
	}
}

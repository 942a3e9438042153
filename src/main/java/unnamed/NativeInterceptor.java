/*
 * Claims every path starting with /native and hands it to each downloader whose matches() accepts
 * it, trying ResourceDownloader, BookDownloader and EpubDownloader in that order.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.protocol.HttpContext;

public final class NativeInterceptor implements RequestHandler
{
	private static String NATIVE_PREFIX = "/native";

	private List handlers;

	public NativeInterceptor(Context c) {

		handlers = new ArrayList();
		handlers.add(new ResourceDownloader(c));
		handlers.add(new BookDownloader(c));
        handlers.add(new EpubDownloader(c));
	}
	
	@Override
	public final boolean handle(Request request, Response response, HttpContext context) {
		
		String urlString = request.requestLine.uri;
		
		boolean match = urlString.startsWith(NativeInterceptor.NATIVE_PREFIX);
		
		if (match)
		{			
			String method = request .requestLine.method;
			
			try {

				boolean handled = false;
				
				// The loop does not stop at a match, so every matching handler processes the
				// request; if none matches, the reply is 500.
				for (Object h : handlers) {
					
					PackageUnpacker handler = (PackageUnpacker) h;
					if (handler.matches(urlString)) {
						
						handler.process(request, response);
						handled = true;
					}
				}
				
				// unhandled

				if (!handled) {

					RequestRouter.fillResponse(response, HttpURLConnection.HTTP_INTERNAL_ERROR, "Invalid request method for native interceptor: '" + method + "'", "text/plain");
				}
			}

			catch (IOException t) {
				
				 // IOExceptions from process, including checked ones rethrown by sneakyThrow in
				 // BookDownloader and ResourceDownloader, become 400 with the exception text.
				 RequestRouter.fillResponse(response, HttpURLConnection.HTTP_BAD_REQUEST, "IOException for native interceptor: " + t.toString(), "text/plain");
			}
			
		}
		
		return match;
	}	
    
}

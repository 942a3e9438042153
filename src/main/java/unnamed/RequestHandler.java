package unnamed;

import org.apache.http.protocol.HttpContext;

/**
 * RequestRouter tries implementations in turn until one returns true.
 */
public abstract interface RequestHandler {
		/**
		 * Handles a request by filling in the response, or leaves it
		 * for the next handler.
		 * @param request Http request
		 * @param response Http response
		 * @param context Http context
		 * @return true if the request was handled
		 */
		public boolean handle(Request request,
									 	Response response, HttpContext context);
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

/** The HTTP response - mutable, with the body held in-line
 *  as a byte array.
 */
final public class Response {
	/**
	 * Starts as 200 with no headers. getBodyBytes gives an empty array while body is null.
	 */
	int status = HttpStatus.SC_OK;
    public byte[] body = null;
    List headers = null;
    public Response () {
        super();
        headers = new ArrayList();
        status = HttpStatus.SC_OK;
    }

    final public byte[] getBodyBytes() {
        return (body==null) ? new byte[0] : body;
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

/** An HTTP Request, holding its request line and body.
 */
final public class Request {
    public RequestLine requestLine;
    public byte[] body;

    /**
     * Only the method, uri and body are kept. The headers list is not stored.
     */
    public Request(String method, String uri, byte[] body, List headers) {
        requestLine = new RequestLine(this, method, uri);
        if (headers == null) headers = new ArrayList();
        this.body = body;
    }
}

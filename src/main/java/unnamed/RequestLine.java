package unnamed;

  /** The first line of an HTTP request - contains both the
   * HTTP method and the resource URI.
   */
  final public class RequestLine {
    public String method;
    public String uri;

    /**
     * Method and uri are null when the request line was malformed.
     */
    public RequestLine(Request request, String method, String uri) {
      this.method = method;
      this.uri = uri;
    }
  }

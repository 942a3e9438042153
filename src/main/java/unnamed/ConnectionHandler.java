/*
 * Serves one accepted socket on its own thread, which the constructor starts right after
 * registering with the callback. run reads one HTTP request (request line, headers, and a body
 * when Content-Length is set) into a Request. It passes that request, with an empty Response, to
 * the server's router and writes back a status line, headers and body. The finally block closes
 * the socket and deregisters the handler, so the listener's count drops even when handling fails.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

final public class ConnectionHandler extends Thread {
    private ProxyServer server;
    private boolean running = false;
    private Socket socket = null;
    private ConnectionCallback listener = null;

    public ConnectionHandler(ProxyServer server, Socket socket, ConnectionCallback listener) {
        super();
        this.server = server;
        this.socket = socket;
        this.listener = listener;
        // Registering before start means the listener counts the handler before run can reach
        // removeConnection.
        listener.addConnection(this);
        this.start();
    }


    /**
     * Parses the first header with this name, ignoring case; returns -1 when the header is missing
     * or not a number.
     */
    private int getIntHeader(List source, String name, int dfault) {
        int result = -1;
        try {
            String sc = findHeader(source, name);
            if (sc != null) result = Integer.parseInt(sc);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Collects bytes up to a newline, drops carriage returns, and decodes them as UTF-8. A bare CR
     * LF gives an empty string, while end of stream before any byte gives null.
     */
    private static String readLine(InputStream in) throws IOException {
        int c;
        int charCount = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((c = in.read()) != -1) {
            charCount++;
            if (c == '\n') break;
            if (c != '\r') out.write(c);
        }
        return charCount > 0 ? out.toString("UTF-8") : null;
    }

    /**
     * With repeated header names, the earliest one wins.
     */
    private static String findHeader(List source, String name) {
        String result = null;
        for (Iterator it = source.iterator(); it.hasNext(); ) {
            Header h = (Header) it.next();
            if (h.getName().equalsIgnoreCase(name)) {
                result = h.getValue();
                break;
            }
        }
        return result;
    }

    @Override
    public final void run() {
        BufferedInputStream instream = null;
        BufferedOutputStream outstream = null;
        String method = null;
        String uri = null;
        // Counted once per connection, before anything is read.
        ProxyServer.requestCount.incrementAndGet();
        try {
            super.run();
            this.running = true;
            String line;
            int headerIdx;
            List headers = new ArrayList();
            instream = new BufferedInputStream(socket.getInputStream());
            // Read the request status line - e.g. "GET http://developer.android.com/index.html HTTP/1.1"
            line = readLine(instream);
            // A null or empty first line skips routing and goes straight to the cleanup in
            // finally.
            if (line != null && line.length() > 0) {
                ByteArrayOutputStream inbytes = new ByteArrayOutputStream();

                String[] tokens = line.split(" "); // only space used as token separator.
                // Any other token count leaves method and uri null, reads no headers or body, and
                // still routes the request with those nulls.
                if (tokens.length == 3) {
                    method = tokens[0].toUpperCase();
                    uri = tokens[1];
                    // Read the request headers
                    while (running && (line = readLine(instream)) != null && line.length() > 0) {
                        headerIdx = line.indexOf(":");
                        // Lines with no colon, or with a colon at index 0, are dropped, so every
                        // stored header has a name.
                        if (headerIdx > 0) headers.add(new BasicHeader(line.substring(0, headerIdx).trim(),
                                line.substring(headerIdx + 1).trim()));
                    }
                    findHeader(headers, HTTP.CONTENT_TYPE);
                    byte[] buf = new byte[16384];
                    int read, contentLength;
                    contentLength = getIntHeader(headers, HTTP.CONTENT_LEN, -1);
                    // Without a positive Content-Length, the body stays empty.
                    if (contentLength > 0) {
                        while (running && (contentLength != -1 || instream.available() != 0) && (read = instream.read(buf)) != -1) {
                            inbytes.write(buf, 0, read);
                            // The remaining length shrinks by each read and the loop stops at
                            // zero; for example, 20000 ends after 16384 and then 3616 bytes when
                            // reads fill the buffer.
                            if (contentLength > 0 && (contentLength -= read) <= 0) {
                                break;
                            }
                        }
                    }
                }
                if (!running) {
                    Log.i(getClass().getName(), "Request handler was stopped. *********************");
                }
                Request request = new Request(method, uri, inbytes.toByteArray(), headers);
                Response response = new Response();
                server.router.handle(request, response, null);
                StringBuilder buf = new StringBuilder();
                boolean connectionReturnSet = false;
                boolean contentLengthSet = false;
                Header[] meta = (Header[]) response.headers.toArray(new Header[]{});
                for (int i = 0; i < meta.length; i++) {
                    Header h = meta[i];
                    // These flags keep the defaults below from duplicating a Connection or
                    // Content-Length header that the router already set.
                    if (!connectionReturnSet) connectionReturnSet = HTTP.CONN_DIRECTIVE.equalsIgnoreCase(h.getName());
                    if (!contentLengthSet) contentLengthSet = HTTP.CONTENT_LEN.equalsIgnoreCase(h.getName());
                    buf.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
                }
                // Matches the handler closing the socket after this one response.
                if (!connectionReturnSet) {
                    buf.append(HTTP.CONN_DIRECTIVE).append(": ")
                            .append("close").append("\r\n");
                }
                // Falls back to the body length, which is 0 when the router left the body null.
                if (!contentLengthSet) {
                    buf.append(HTTP.CONTENT_LEN).append(": ").append(response.getBodyBytes().length)
                            .append("\r\n");
                }
                outstream = new BufferedOutputStream(socket.getOutputStream());
                PrintWriter out = new PrintWriter(outstream);

                // Send the response statusline:
                out.print("HTTP/1.1 " + response.status + " "
                        + (response.status == HttpStatus.SC_OK ? "OK" : "BAD") + "\r\n" +
                        // then send the headers:
                        buf.toString() +
                        "\r\n");
                // The header text must be flushed into outstream before the raw body is written,
                // or the body could come out first.
                out.flush();
                if (response.getBodyBytes().length > 0) outstream.write(response.getBodyBytes());
                outstream.flush();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error handling request " + method + " - " + uri, e);
        } finally {
            if (instream != null)
                try {
                    instream.close();
                } catch (IOException e) {
                }
            if (outstream != null)
                try {
                    outstream.close();
                } catch (IOException e) {
                }
            try {
                socket.close();
            } catch (IOException e) {
            }
            this.running = false;
            // Done last, so stopProxy sees the connection as finished only after its socket is
            // closed.
            listener.removeConnection(this);
        }
    }
}

/*
 * call writes a minimal HTTP/1.1 request by hand to port 8999 and reads until the server closes
 * the connection. It then splits the head from the body at the first blank line. call runs start
 * itself, and the static started flag means the service built by the first call serves every later
 * test in the JVM.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import com.lanvalix.brytewave.highered.service.BWServerService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the service that the application asked for, once a JVM as its port stays bound,
 * and sends it requests over a socket as the web app does.
 */
public final class LocalServer {

    public static void start() {
        // getNextStartedService takes the queued intent off the queue, so only the first start can
        // build from it, and the flag stops later attempts.
        if (!started) {
            Robolectric.buildService(BWServerService.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            started = true;
        }
    }

    private static boolean started = false;

    public static final class Reply {
        public int status;
        public String head;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static Reply call(String method, String path, String body) throws IOException {
        start();
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", 8999)) {
            OutputStream out = socket.getOutputStream();
            // Content-Length is always sent, 0 when there is no body, so the server never waits
            // for more bytes.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            // readAllBytes returns only when the server closes the connection.
            byte[] all = socket.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so an index found in the text is also a byte
            // offset in all. A head ending at index 60 puts the body at byte 64, and copying bytes
            // keeps UTF-8 bodies intact.
            String text = new String(all, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            Reply reply = new Reply();
            reply.head = text.substring(0, end);
            // The status is the second token of a line such as "HTTP/1.1 200 OK".
            reply.status = Integer.parseInt(reply.head.split(" ")[1]);
            reply.body = Arrays.copyOfRange(all, end + 4, all.length);
            return reply;
        }
    }

    /** A server whose replies are cut short after their first bytes. */
    public static HttpServer cutShort(byte[] start) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the com.sun HttpServer send the body chunked. Throwing after the
            // flush ends the exchange without the closing chunk, so the client sees a truncated
            // body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(start);
            exchange.getResponseBody().flush();
            throw new IOException("cut short");
        });
        server.start();
        return server;
    }
}

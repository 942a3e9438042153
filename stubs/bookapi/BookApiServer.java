package bookapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the book API server, which can't be had here. It serves what the app's downloaders
 * ask for, built from the files in one folder:
 * <pre>
 *   resources/...     POST /rest/enlight/book/resources: a package of all these files
 *   books/GUID/...    GET  /rest/enlight/book/GUID/download?...&amp;page=N&amp;pages=K: a package of
 *                     K pages from page N (page 0 first), each file a page, in name order
 *   epub/ID/...       GET  /rest/brytewave/epub/ID/download/epub?...: a zip of these files
 *                     GET  /cafescribe/rest/brytewave/epub/ID/PATH?...: the file PATH
 * </pre>
 * Start: {@code java stubs/bookapi/BookApiServer.java PORT FOLDER}
 */
public final class BookApiServer {
    public static final int HEADER = 788971742;
    public static final int FILE = 0xF11E;
    public static final int END = 0x860;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Book API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, root);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File root) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (path.equals("/rest/enlight/book/resources")) {
            File dir = new File(root, "resources");
            writeInt(out, HEADER);
            for (File file : files(dir)) {
                writeEntry(out, "/" + name(dir, file), Files.readAllBytes(file.toPath()));
            }
        } else if (path.matches("/rest/enlight/book/[^/]+/download")) {
            File dir = new File(root, "books/" + parts[4]);
            if (!dir.isDirectory()) {
                send(exchange, 404, ("Unknown book " + parts[4]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<File> pages = files(dir);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            int end = Math.min(pages.size(), page + Integer.parseInt(query.getOrDefault("pages", "1")));
            if (page < 0 || page >= pages.size()) {
                send(exchange, 400, ("Page " + page + " is out of range").getBytes(StandardCharsets.UTF_8));
                return;
            }
            writeInt(out, HEADER);
            out.write(new byte[10]);
            writeShort(out, pages.size());
            writeShort(out, page);
            writeShort(out, end - page);
            for (File file : pages.subList(page, end)) {
                writeEntry(out, "/book/" + parts[4] + "/" + name(dir, file), Files.readAllBytes(file.toPath()));
            }
        } else if (path.matches("/rest/brytewave/epub/[^/]+/download/epub")) {
            File dir = new File(root, "epub/" + parts[4]);
            if (!dir.isDirectory()) {
                send(exchange, 404, ("Unknown epub " + parts[4]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (File file : files(dir)) {
                    zip.putNextEntry(new ZipEntry(name(dir, file)));
                    zip.write(Files.readAllBytes(file.toPath()));
                }
            }
            send(exchange, 200, out.toByteArray());
            return;
        } else if (path.startsWith("/cafescribe/rest/brytewave/epub/")) {
            File file = new File(root, "epub/" + path.substring("/cafescribe/rest/brytewave/epub/".length()));
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, ("Not found " + path).getBytes(StandardCharsets.UTF_8));
            }
            return;
        } else {
            send(exchange, 404, ("Not found " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        writeShort(out, END);
        send(exchange, 200, out.toByteArray());
    }

    private static List<File> files(File dir) throws IOException {
        if (!dir.isDirectory()) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static String name(File dir, File file) {
        return dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static Map<String, String> query(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    public static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value & 0xFFFF);
        writeShort(out, (value >> 16) & 0xFFFF);
    }

    /** A file of the package: its marker, its name's length and UTF-8 name, its length and bytes. */
    public static void writeEntry(OutputStream out, String name, byte[] bytes) throws IOException {
        byte[] utf8 = name.getBytes(StandardCharsets.UTF_8);
        writeShort(out, FILE);
        writeShort(out, utf8.length);
        out.write(utf8);
        writeInt(out, bytes.length);
        out.write(bytes);
    }
}

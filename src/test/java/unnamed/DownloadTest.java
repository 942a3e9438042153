/*
 * Tests the local server's /native download endpoints against BookApiServer serving a temporary
 * folder. It covers resource packages with renaming, books fetched page chunk by chunk, epub zips,
 * and how each failure is answered. startApi lays out the files and starts the API server on a
 * free port. canned swaps in a server that answers fixed bytes, and stopApi stops whichever server
 * the field holds at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import bookapi.BookApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer api;
    private String endpoint;

    private void file(String path, String content) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void startApi() throws IOException {
        file("resources/shelf.json", "{\"books\":[]}");
        file("resources/img/cover.css", "p {}");
        // Seven pages, p1 to p7, make up book B7.
        for (int page = 1; page <= 7; page++) {
            file("books/B7/p" + page + ".html", "page " + page);
        }
        file("epub/E1/OEBPS/ch1.xhtml", "<p>one</p>");
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        api = BookApiServer.start(0, folder.getRoot());
        endpoint = "http://127.0.0.1:" + api.getAddress().getPort();
    }

    @After
    public void stopApi() {
        api.stop(0);
    }

    /** An API server that answers every request with the given bytes. */
    private String canned(byte[] body) throws IOException {
        // The folder server is stopped and the field replaced, so stopApi stops the canned server
        // instead.
        api.stop(0);
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    private static JSONObject post(String path, String form) throws Exception {
        return new JSONObject(LocalServer.call("POST", path, form).text());
    }

    @Test
    public void downloadsResourcesUnderTheirNewNames() throws Exception {
        // remapping=shelf~library stores shelf.json as library.json; totalFiles counts both
        // resource files.
        JSONObject json = post("/native/resourceDownload", "apiEndpoint=" + endpoint + "&remapping=shelf~library");
        assertEquals(2, json.getInt("totalFiles"));
        assertEquals(0, json.getInt("code"));
        assertEquals("{\"books\":[]}", LocalServer.call("GET", "/DSK/library.json", null).text());
        assertEquals("p {}", LocalServer.call("GET", "/DSK/img/cover.css", null).text());
    }

    @Test
    public void downloadsABookChunkAfterChunkUntilNoPageRemains() throws Exception {
        String page = "0";
        JSONObject json;
        int requests = 0;
        do {
            json = post("/native/download/B7", "apiEndpoint=" + endpoint + "&sessionToken=t&deviceGuid=d&ug=me&page=" + page);
            assertEquals(0, json.getInt("code"));
            // The next page number is cut out of the nexturl's page= parameter. For example,
            // "...&page=5" gives "5", which is sent as the next request's page.
            page = json.getString("nexturl").replaceAll(".*[?&]page=(\\d+).*", "$1");
            requests++;
        } while (!json.getString("nexturl").isEmpty());
        // The first chunk leaves pages over, and the second reply brings an empty nexturl and 100
        // percent.
        assertEquals(2, requests);
        assertEquals(100, json.getInt("percent"));
        for (int p = 1; p <= 7; p++) {
            // Pages are stored under the user named by ug, in book/B7.
            assertEquals("page " + p, LocalServer.call("GET", "/DSK/me/book/B7/p" + p + ".html", null).text());
        }
    }

    @Test
    public void bookDownloadErrorsAnswerJson() throws Exception {
        LocalServer.Reply reply = LocalServer.call("POST", "/native/download/NONE", "apiEndpoint=" + endpoint + "&ug=me");
        assertEquals(500, reply.status);
        // An unknown book answers 500, with the code as the string "500".
        assertEquals("500", new JSONObject(reply.text()).getString("code"));

        reply = LocalServer.call("POST", "/native/download/B7", "apiEndpoint=" + endpoint + "&ug=me&page=7");
        assertEquals(400, reply.status);
        // Page 7 is past the last page index, 6. The API server's 400 and its message are passed
        // through in JSON.
        assertEquals("Page 7 is out of range", new JSONObject(reply.text()).getString("message"));

        reply = LocalServer.call("POST", "/native/download/B7", "apiEndpoint=" + endpoint + "&ug=../up");
        // A user of "../up" is refused with 503, and nothing is created outside the storage
        // directory.
        assertEquals(503, reply.status);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "up").exists());

        reply = LocalServer.call("POST", "/native/download/B7", "apiEndpoint=" + canned("no package".getBytes()) + "&ug=me");
        // A body that is not a package answers 417 with code "-1010".
        assertEquals(417, reply.status);
        assertEquals("-1010", new JSONObject(reply.text()).getString("code"));

        api.stop(0);
        reply = LocalServer.call("POST", "/native/download/B7", "apiEndpoint=" + endpoint + "&ug=me");
        // With the API server stopped the answer is 503; the reply text is the assert message so a
        // wrong status shows what came back.
        assertEquals(reply.text(), 503, reply.status);
        assertEquals("503", new JSONObject(reply.text()).getString("code"));
    }

    @Test
    public void packagedErrorsAndNamesOutsideTheFolderAreReported() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        BookApiServer.writeInt(pack, BookApiServer.HEADER);
        // After the header comes a record marked 0xC0DE that carries the int code 42 and the
        // length-prefixed message "Denied". The app reports both as code and message.
        BookApiServer.writeShort(pack, 0xC0DE);
        BookApiServer.writeInt(pack, 42);
        BookApiServer.writeShort(pack, 6);
        pack.write("Denied".getBytes(StandardCharsets.UTF_8));
        JSONObject json = post("/native/resourceDownload", "apiEndpoint=" + canned(pack.toByteArray()));
        assertEquals(42, json.getInt("code"));
        assertEquals("Denied", json.getString("message"));

        json = post("/native/resourceDownload", "apiEndpoint=" + canned("no package".getBytes()));
        assertEquals(-1010, json.getInt("code"));
        // Bytes without the package header give code -1010 and this error text.
        assertEquals("DAP is missing proper header", json.getString("error"));

        pack.reset();
        BookApiServer.writeInt(pack, BookApiServer.HEADER);
        BookApiServer.writeShort(pack, BookApiServer.FILE);
        BookApiServer.writeShort(pack, 8);
        pack.write("/skipped".getBytes());
        // An entry whose stated length is -1 is passed over, and reading goes on with the next
        // entry, so after.txt is still stored.
        BookApiServer.writeInt(pack, -1);
        BookApiServer.writeEntry(pack, "/after.txt", "after".getBytes());
        BookApiServer.writeShort(pack, BookApiServer.END);
        post("/native/resourceDownload", "apiEndpoint=" + canned(pack.toByteArray()));
        assertEquals("after", LocalServer.call("GET", "/DSK/after.txt", null).text());

        pack.reset();
        BookApiServer.writeInt(pack, BookApiServer.HEADER);
        BookApiServer.writeEntry(pack, "/../escaped.txt", "x".getBytes());
        json = post("/native/resourceDownload", "apiEndpoint=" + canned(pack.toByteArray()));
        // An entry name that climbs out with .. is reported as pointing outside and is not
        // written.
        assertTrue(json.getString("error").contains("points outside"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());
    }

    @Test
    public void downloadsAnEpubAndSkipsEntriesOutsideItsFolder() throws Exception {
        // The zip URL is sent in the remapping field and ends in "?".
        String zip = endpoint + "/rest/brytewave/epub/E1/download/epub?";
        assertEquals("Success", LocalServer.call("POST", "/native/epubDownload/E1", "ug=me&remapping=" + zip).text());
        assertEquals("<p>one</p>", LocalServer.call("GET", "/DSK/me/book/E1/download/OEBPS/ch1.xhtml", null).text());
        // An unknown epub answers 404.
        assertEquals(404, LocalServer.call("POST", "/native/epubDownload/E9", "ug=me&remapping=" + zip.replace("E1", "E9")).status);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("../../escaped.txt"));
            out.write('x');
            out.putNextEntry(new ZipEntry("kept.txt"));
            out.write('y');
        }
        LocalServer.call("POST", "/native/epubDownload/E2", "ug=me&remapping=" + canned(bytes.toByteArray()) + "?");
        assertEquals("y", LocalServer.call("GET", "/DSK/me/book/E2/download/kept.txt", null).text());
        // The zip entry that climbs out with .. is skipped, and the normal entry is stored under
        // the book's download folder.
        assertEquals(404, LocalServer.call("GET", "/DSK/me/book/escaped.txt", null).status);

        HttpServer cut = LocalServer.cutShort(bytes.toByteArray());
        LocalServer.Reply reply = LocalServer.call("POST", "/native/epubDownload/E3",
                "ug=me&remapping=http://127.0.0.1:" + cut.getAddress().getPort() + "/?");
        cut.stop(0);
        assertEquals(500, reply.status);
        // A zip that breaks off partway answers 500 with the text Failure.
        assertEquals("Failure", reply.text());
    }

    @Test
    public void aFailedDownloadShowsAToastInADebuggableBuild() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            Request request = new Request("POST", "/native/download/NONE", ("apiEndpoint=" + endpoint).getBytes(), null);
            new RequestRouter(app).handle(request, new Response(), null);
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // The toast appears after the handler returns, so the test polls up to 50 times at 100 ms,
        // at most five seconds.
        for (int wait = 0; wait < 50 && ShadowToast.shownToastCount() == 0; wait++) {
            Thread.sleep(100);
        }
        assertEquals("Book download could not be completed: error while downloading book content", ShadowToast.getTextOfLatestToast());
    }
}

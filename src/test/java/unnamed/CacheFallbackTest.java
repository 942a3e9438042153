/*
 * Checks how a GET for a book file under /DSK/data is answered. A stored copy comes first, then
 * the file fetched from the apiEndpoint given in the query, and otherwise a 404 naming the
 * request. A reply that breaks off partway is treated as missing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import bookapi.BookApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFallbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String bookPath(String isbn, String api) {
        // The path carries a token, a device, the user "me", the ISBN and the file's path in the
        // book, and the apiEndpoint query names the server to fall back on.
        return "/DSK/data/token/device/me/any/" + isbn + "/OEBPS/text/ch1.xhtml?apiEndpoint=" + api;
    }

    @Test
    public void servesStoredContentElseTheApiServersElseNotFound() throws Exception {
        File file = new File(folder.getRoot(), "epub/978/OEBPS/text/ch1.xhtml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<p>from the server</p>".getBytes());
        HttpServer api = BookApiServer.start(0, folder.getRoot());
        String endpoint = "http://127.0.0.1:" + api.getAddress().getPort();

        // Nothing is stored for 978 yet, so this body must come from the API server's copy under
        // epub/978.
        LocalServer.Reply reply = LocalServer.call("GET", bookPath("978", endpoint), null);
        assertEquals(200, reply.status);
        assertEquals("<p>from the server</p>", reply.text());

        LocalServer.Reply missing = LocalServer.call("GET", bookPath("979", endpoint), null);
        assertEquals(404, missing.status);
        // The 404 body quotes the method and the full request path, query included.
        assertEquals("Cannot handle GET request for " + bookPath("979", endpoint), missing.text());

        api.stop(0);
        // cutShort sends the first bytes and then drops the connection; the 404 shows that the
        // partial body is not passed on.
        HttpServer cut = LocalServer.cutShort("<p>cut".getBytes());
        assertEquals(404, LocalServer.call("GET", bookPath("978", "http://127.0.0.1:" + cut.getAddress().getPort()), null).status);
        cut.stop(0);

        LocalServer.call("POST", "/DSK/me/book/978/epub/OEBPS/text/ch1.xhtml", "<p>stored</p>");
        // The stored copy is served although the endpoint's server was stopped, so storage is read
        // before any fetch.
        assertEquals("<p>stored</p>", LocalServer.call("GET", bookPath("978", endpoint), null).text());
    }
}

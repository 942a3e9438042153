/*
 * Exercises the local server's /DSK file interface. POST stores the body, GET reads it back with a
 * content type, HEAD tells whether the file exists, PUT moves a file to the /DSK path given in the
 * body, and DELETE removes it. Files land in BryteWave_Data under external storage and are encoded
 * on disk. In a debuggable build they go to BryteWave_Data_Debug and are written as sent. Paths
 * that climb out of the data folder are refused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskStorageTest {

    private static File stored(String dir, String path) {
        // Where the server is expected to keep a /DSK path: the external storage directory, then
        // the data folder, then the path.
        return new File(Environment.getExternalStorageDirectory(), dir + "/" + path);
    }

    @Test
    public void storesAndReadsAFile() throws Exception {
        assertEquals(200, LocalServer.call("POST", "/DSK/notes/a.txt", "some text").status);
        LocalServer.Reply reply = LocalServer.call("GET", "/DSK/notes/a.txt", null);
        assertEquals(200, reply.status);
        // The content type follows the .txt extension.
        assertTrue(reply.head.contains("Content-Type: text/plain"));
        assertEquals("some text", reply.text());
    }

    @Test
    public void jsonContentIsSentAsJsonWhateverTheExtension() throws Exception {
        // The body is a byte order mark followed by a JSON array. It is sent as JSON despite the
        // .txt name, and the mark comes back unchanged.
        LocalServer.call("POST", "/DSK/notes/list.txt", "\uFEFF[1,2]");
        LocalServer.Reply reply = LocalServer.call("GET", "/DSK/notes/list.txt", null);
        assertTrue(reply.head.contains("Content-Type: application/json"));
        assertEquals("\uFEFF[1,2]", reply.text());

        LocalServer.call("POST", "/DSK/notes/empty.json", "");
        reply = LocalServer.call("GET", "/DSK/notes/empty.json", null);
        assertEquals(200, reply.status);
        // An empty file is still found, with status 200 and a zero-length body.
        assertEquals(0, reply.body.length);
    }

    @Test
    public void movesAFileAndTellsWhichExist() throws Exception {
        LocalServer.call("POST", "/DSK/notes/old.json", "{\"a\":1}");
        // For PUT the body is the destination path, not new content.
        assertEquals(200, LocalServer.call("PUT", "/DSK/notes/old.json", "/DSK/moved/new.json").status);

        assertEquals(404, LocalServer.call("HEAD", "/DSK/notes/old.json", null).status);
        assertEquals(200, LocalServer.call("HEAD", "/DSK/moved/new.json", null).status);
        assertEquals("{\"a\":1}", LocalServer.call("GET", "/DSK/moved/new.json", null).text());

        // Moving a source that has already gone gives 404 with "Source not found", while a GET for
        // it gives "File not found".
        LocalServer.Reply missing = LocalServer.call("PUT", "/DSK/notes/old.json", "/DSK/moved/other.json");
        assertEquals(404, missing.status);
        assertTrue(missing.text().startsWith("Source not found '"));
        missing = LocalServer.call("GET", "/DSK/notes/old.json", null);
        assertEquals(404, missing.status);
        assertTrue(missing.text().startsWith("File not found '"));
    }

    @Test
    public void pathsOutsideTheDataFolderAreRefused() throws Exception {
        LocalServer.call("POST", "/DSK/notes/keep.txt", "kept");
        // Where ../outside.txt would resolve from inside the data folder; the test checks that
        // nothing is created there.
        File outside = stored("BryteWave_Data", "../outside.txt");
        // A /DSK path climbing out with .. is refused with 403 before anything is written.
        assertEquals(403, LocalServer.call("POST", "/DSK/../outside.txt", "x").status);
        assertFalse(outside.exists());

        // A move whose destination climbs out fails with 500 rather than 403, and the source stays
        // readable.
        assertEquals(500, LocalServer.call("PUT", "/DSK/notes/keep.txt", "/DSK/../outside.txt").status);
        assertFalse(outside.exists());
        assertEquals("kept", LocalServer.call("GET", "/DSK/notes/keep.txt", null).text());
    }

    @Test
    public void deletesAFileAndFailsOnAMissingOne() throws Exception {
        LocalServer.call("POST", "/DSK/notes/gone.txt", "x");
        assertEquals(200, LocalServer.call("DELETE", "/DSK/notes/gone.txt", null).status);
        assertFalse(stored("BryteWave_Data", "notes/gone.txt").exists());
        // Deleting a file that is already gone answers 500, not 404.
        assertEquals(500, LocalServer.call("DELETE", "/DSK/notes/gone.txt", null).status);
    }

    @Test
    public void refusesOtherMethodsAndUnknownPaths() throws Exception {
        LocalServer.Reply reply = LocalServer.call("PATCH", "/DSK/notes/a.txt", "x");
        assertEquals(500, reply.status);
        // A method such as PATCH reaches the disk interceptor and gets 500, with the method
        // quoted.
        assertEquals("Invalid request method for disk interceptor: 'PATCH'", reply.text());

        reply = LocalServer.call("GET", "/nothing/here", null);
        assertEquals(404, reply.status);
        // A path that no handler claims gets 404, with the method and path in the body.
        assertEquals("Cannot handle GET request for /nothing/here", reply.text());
    }

    @Test
    public void encodesStoredFilesUnlessDebuggable() throws Exception {
        LocalServer.call("POST", "/DSK/notes/secret.txt", "plain words");
        byte[] onDisk = Files.readAllBytes(stored("BryteWave_Data", "notes/secret.txt").toPath());
        // The plain words must not appear in the bytes on disk, yet GET returns them decoded.
        assertFalse(new String(onDisk, StandardCharsets.UTF_8).contains("plain words"));
        assertEquals("plain words", LocalServer.call("GET", "/DSK/notes/secret.txt", null).text());

        Application app = RuntimeEnvironment.getApplication();
        // The debuggable flag is set on the application's info only for this call and cleared in
        // finally, so what follows sees a non-debuggable build again.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            Request request = new Request("POST", "/DSK/notes/open.txt", "plain words".getBytes(StandardCharsets.UTF_8), null);
            // The interceptor is built with the flagged application and called without the socket
            // server. A true result means it took the request.
            assertTrue(new LocalStorageInterceptor(app).handle(request, new Response(), null));
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // In the debuggable case the stored bytes equal the sent ones, under BryteWave_Data_Debug.
        assertArrayEquals("plain words".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(stored("BryteWave_Data_Debug", "notes/open.txt").toPath()));
    }
}

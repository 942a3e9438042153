/*
 * Static helpers for files, streams and HTTP connections used by the content and server code. copy
 * moves bytes between streams, optionally XOR-masking them with the same single-byte mask as
 * encrypt and decrypt. That makes stream copies and ContentStore's byte-array entries
 * interchangeable. getMimeType borrows DiskFileContentProvider's extension lookup.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import com.lanvalix.brytewave.highered.content.DiskFileContentProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    // stored files are XORed with this mask in non-debuggable builds
    private static final int MASK = 0x5A;

    /**
     * Depth first: each subdirectory is emptied and removed before the top one is deleted. Only
     * the final delete's result is returned; failures on children are ignored. A missing path
     * returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        // null for a plain file, a missing or an unreadable directory
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                }
                else {
                    Log.d(TAG, "Deleting file: " + child.getAbsolutePath());
                    child.delete();
                }
            }
        }

        return (fileOrDirectory.delete());
    }

    /**
     * Parses a form body ("a=1&b=2&b=3") into the decoded values of each name.
     */
    public static Map<String, List<String>> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        // Example: a=1&b=2&b=3&&c gives {a:[1], b:[2,3], c:[""]} in first-seen order. Empty pairs
        // are skipped, only the first '=' splits, so x=a=b gives x:[a=b], and URLDecoder turns '+'
        // into a space.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!result.containsKey(name)) {
                result.put(name, new ArrayList<String>());
            }
            result.get(name).add(value);
        }
        return result;
    }

    public static URLConnection openUrlConnection(String url, String method, String contentType) throws IOException {
        return openUrlConnectionWithBody(url, method, contentType, null);
    }

    /**
     * Opens a connection to the url; a body, if any, is sent with it.
     */
    public static URLConnection openUrlConnectionWithBody(String url, String method, String contentType, byte[] body) throws IOException {
        // The cast needs an http or https URL. openConnection does not connect yet;
        // getOutputStream below does, sending the body before the connection is returned for the
        // caller to read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            // setDoOutput must be set before getOutputStream, or the stream can't be opened.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
        }
        return connection;
    }

    /**
     * Copies len bytes (all of them when len is -1) and returns how many were copied.
     */
    public static int copyStream(InputStream in, OutputStream out, int len) throws IOException {
        return copy(in, out, len, false);
    }

    /**
     * As copyStream, writing the bytes as encrypt gives them.
     */
    public static int copyStreamEncrypted(InputStream in, OutputStream out, int len) throws IOException {
        return copy(in, out, len, true);
    }

    private static int copy(InputStream in, OutputStream out, int len, boolean encrypted) throws IOException {
        byte[] buffer = new byte[16384];
        int total = 0;
        int read;
        // With len negative, copying runs to end of stream. Otherwise each read asks for at most
        // the bytes still owed. Example: len 20000 reads up to 16384, then up to 3616, and may
        // total less if the stream ends first; len 0 copies nothing.
        while ((len < 0 || total < len)
                && (read = in.read(buffer, 0, len < 0 ? buffer.length : Math.min(buffer.length, len - total))) != -1) {
            if (encrypted) {
                // Masks only the bytes read in this round, matching encrypt byte for byte.
                mask(buffer, read);
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Encodes the stored bytes in place; decrypt undoes it.
     */
    public static void encrypt(byte[] data) {
        if (data != null) {
            // Example: 0x41 ^ 0x5A = 0x1B. Null arrays are ignored.
            mask(data, data.length);
        }
    }

    private static void mask(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            data[i] ^= MASK;
        }
    }

    public static void decrypt(byte[] data) {
        // XOR with the same mask is its own inverse: 0x1B ^ 0x5A = 0x41 again.
        encrypt(data);
    }

    public static String getMimeType(String url) {
        // getType uses only MimeTypeMap and no context, so a provider instance made outside the
        // framework works here. Unknown extensions give null.
        return new DiskFileContentProvider().getType(Uri.parse(url));
    }

    public static void moveFile(String from, String to) throws IOException {
        File target = new File(to);
        target.getParentFile().mkdirs();
        // renameTo returns false, turned into an IOException here, when the move fails, for
        // example across file systems.
        if (!new File(from).renameTo(target)) {
            throw new IOException("Cannot move '" + from + "' to '" + to + "'");
        }
    }

    public static String nullToDefault(String value, String dfault) {
        return value == null ? dfault : value;
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        OutputStream os = openBufferedOutput(file);
        try {
            os.write(data);
        } finally {
            // Closing the buffered stream flushes its last bytes; an exception from write still
            // closes the file.
            os.close();
        }
    }

    public static void delete(File file) throws IOException {
        // Also throws when the file does not exist.
        if (!file.delete()) {
            throw new IOException("Cannot delete '" + file + "'");
        }
    }

    /**
     * Opens a buffered stream to the file, making its missing folders.
     */
    public static OutputStream openBufferedOutput(File file) throws IOException {
        // The file needs a parent path; mkdirs result is ignored, so a failure shows up as
        // FileNotFoundException from FileOutputStream.
        file.getParentFile().mkdirs();
        return new BufferedOutputStream(new FileOutputStream(file), 65536);
    }
}

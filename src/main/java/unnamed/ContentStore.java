/*
 * Stores and reads byte entries as files under a fixed folder on external storage. Debuggable
 * builds use a separate debug folder and keep bytes as written. Other builds XOR-mask them through
 * FileUtils.encrypt and decrypt. Every read or write first maps the request URL to a path and
 * checks, by canonical path, that it stays inside the active folder. One shared instance, created
 * from the first context passed in, serves all callers.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContentStore {
    private static String DATA_DIR = "/BryteWave_Data";
    private static String DEBUG_DATA_DIR = "/BryteWave_Data_Debug";
    private static final String TAG = ContentStore.class.getSimpleName();

    private Context context;
    private static ContentStore instance = null;

    private ContentStore(Context context) {
        super();

        this.context = context;
    }

    /**
     * The instance is made once from the first context given; later calls return it whatever
     * context they pass.
     */
    public static ContentStore getInstance(Context context) {
        if (instance == null) {
            instance = new ContentStore(context);
        }

        return instance;
    }

    /**
     * Example: baseDir /BryteWave_Data and filename /books/a.bin give <external
     * storage>/BryteWave_Data/books/a.bin. Every / and \ is then turned into File.separator; on
     * Android only the second replace changes anything, turning backslashes into slashes.
     */
    static String buildPath(String baseDir, String filename) {
        String pathStr = Environment.getExternalStorageDirectory() + baseDir + filename;
        String FILE_SEPARATOR_SYSTEM = File.separator;

        if (!FILE_SEPARATOR_SYSTEM.equals("/")) {
            pathStr = pathStr.replace("/", FILE_SEPARATOR_SYSTEM);
        }
        if (!FILE_SEPARATOR_SYSTEM.equals("\\")) {
            pathStr = pathStr.replace("\\", FILE_SEPARATOR_SYSTEM);
        }
        return pathStr;
    }

    public final void writeEntry(String filename, byte[] data) throws IOException {
        String dataPath = resolvePath(filename);
        ensureInsideDataDir(dataPath);
        File file = new File(dataPath);

        // Masks the caller's array in place before writing, so the array holds masked bytes after
        // the call. Data is only readable back by a build of the same debuggable mode.
        if (!AppFlags.isDebuggable(context)) {
            FileUtils.encrypt(data);
        }

        // With null data nothing is written and no file or folder is created.
        if (data != null) {
            BufferedOutputStream os = null;

            try {
                File parent = file.getParentFile();

                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        Log.d(TAG, "Failed to create directories for " + file.getAbsolutePath());
                    }
                }

                // FileOutputStream truncates an existing file, so a write replaces the whole
                // entry.
                os = new BufferedOutputStream(new FileOutputStream(file), 65536);
                os.write(data);
            }
            finally {
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    public final byte[] readEntry(String filename) throws IOException {
        String dataPath = resolvePath(filename);
        ensureInsideDataDir(dataPath);
        byte[] body = readFileBytes(dataPath);

        if (!AppFlags.isDebuggable(context)) {
            // The same XOR undoes the mask. Debuggable builds return the raw file bytes.
            FileUtils.decrypt(body);
        }

        return body;
    }

    /**
     * Reads the whole file into memory in 16 KB chunks; a missing file throws
     * FileNotFoundException.
     */
    static byte[] readFileBytes(String filename) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream is = null;

        try {
            is = new FileInputStream(filename);
            byte[] buff = new byte[16384];

            int cnt = 0;
            while ((cnt = is.read(buff)) != -1) {
                bos.write(buff, 0, cnt);
            }
        }
        finally {
            if (is != null) {
                is.close();
            }
        }

        bos.close();
        return bos.toByteArray();
    }

    private void ensureInsideDataDir(String dataPath) throws IOException {
        String baseDir = !AppFlags.isDebuggable(context) ? DATA_DIR : DEBUG_DATA_DIR;
        // Canonical paths resolve .. and symlinks, so /BryteWave_Data/../x is rejected. Appending
        // the separator before startsWith stops /BryteWave_Data_Debug from counting as inside
        // /BryteWave_Data.
        String base = new File(buildPath(baseDir, "")).getCanonicalPath();
        String target = new File(dataPath).getCanonicalPath();

        if (!target.equals(base) && !target.startsWith(base + File.separator)) {
            throw new IOException("Path outside data directory: " + dataPath);
        }
    }

    private String resolvePath(final String relativeUrl) {


        // A null url skips the cut, and buildPath's concatenation then appends the text null.
        int start = relativeUrl == null ? -1 : relativeUrl.indexOf(LocalStorageInterceptor.PREFIX);
        String result = relativeUrl;

        // Strip everything before the prefix and drop the query string
        if (start >= 0) {
            int end = result.indexOf("?");
            if (end == -1) {
                end = result.length();
            }
            // Starting at start + PREFIX.length() - 1 keeps the prefix's last character at the
            // front of the result. Everything from the first '?' on is dropped.
            result = result.substring(start + LocalStorageInterceptor.PREFIX.length() - 1, end);
        }


        // Debuggable builds use a separate data directory
        if (!AppFlags.isDebuggable(context)) {
            result = buildPath(DATA_DIR, result);
        } else {
            result = buildPath(DEBUG_DATA_DIR, result);
        }
        return result;
    }
}

package unnamed;

import android.util.Log;

import java.io.File;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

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
}

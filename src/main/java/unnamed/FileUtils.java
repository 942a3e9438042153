package unnamed;

import android.util.Log;

import java.io.File;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            for (File child : fileOrDirectory.listFiles()) {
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

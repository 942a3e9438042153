package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppFlags {

    /**
     * True for a debuggable build: stored files are kept as sent, in the debug data directory.
     */
    public static boolean isDebuggable(Context context) {
        // FLAG_DEBUGGABLE is one bit of flags, so no other flag changes the result.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The version code of the running package, or -1 when it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get -1 instead of the exception.
            return -1;
        }
    }
}

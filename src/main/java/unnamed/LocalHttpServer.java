/*
 * ProxyServer on the fixed port 8999, created by BWServerService, which calls startProxy and
 * stopProxy. The constructor passes the context to the superclass and also stores it in the
 * inherited context field.
 */
package unnamed;

import android.content.Context;

import com.lanvalix.brytewave.highered.BWApplication;

import java.io.File;
import java.io.IOException;

public final class LocalHttpServer extends ProxyServer {

    private static int PORT = 8999;

    public LocalHttpServer(Context context) throws IOException {
        super(context, PORT);
        this.context = context;
        String contentDir = this.context.getExternalFilesDir(null).getPath() + File.separator + BWApplication.DATA_DIR_NAME;
    }
}

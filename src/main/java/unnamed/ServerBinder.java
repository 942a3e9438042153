/*
 * Android Binder subclass constructed from a BWServerService instance.
 */
package unnamed;

import android.os.Binder;

import com.lanvalix.brytewave.highered.service.BWServerService;

public final class ServerBinder extends Binder {

    public ServerBinder(BWServerService server) {}

}

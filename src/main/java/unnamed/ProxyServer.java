package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Local proxy server that routes incoming requests to the request handlers.
 */
public class ProxyServer {

    /**
     * Shared by all servers. It counts handler threads run.
     */
    protected static final AtomicLong requestCount = new AtomicLong();

    // Stored as a member attribute only so can be closed
    protected ServerSocket serverSocket = null;
    // Executes the connection listener request processors
    // Stored as a member attribute only so can be closed
    private ConnectionListener listener = null;
    // Handles requests sent to the cache server
    protected RequestRouter router = null;

    protected Context context = null;


    public ProxyServer(Context cx, int port) throws IOException {
        super();
        this.context = cx;

        if(serverSocket == null) {
            // Port 0 lets the system pick a free port. The chosen port is logged and returned by
            // startProxy.
            serverSocket = new ServerSocket(port);
            Log.i(getClass().getName(),
"*******************************\n" +
"************* Started proxy at port: " +
    serverSocket.getLocalPort()+ "\n" +
"*******************************");
        }
    }

    //starts the cache/proxy server
    public final String startProxy(){
        // Repeated calls reuse the router and listener and return the same address.
        if(router == null) {
            router = new RequestRouter(context);
        }
        if(listener == null) {
            listener = new ConnectionListener(this);
            listener.start();
        }
        return "http://localhost:" + serverSocket.getLocalPort();
    }

    /**
     * Waits up to 5 seconds, polling every 100 ms, for the listener and its handlers to end.
     * Throws only if handlers remain. Does nothing once stopped.
     */
    public final void stopProxy() throws IOException {
        if(listener != null) {
            // the listener clears serverSocket as it ends
            ServerSocket socket = serverSocket;
            listener.running = false;
            // closing the socket ends the listener's blocked accept; the port is free once the listener has ended
            socket.close();
            long waitUntil = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < waitUntil && (listener.connectionCount() > 0 || listener.isAlive())) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
            if (listener.connectionCount() > 0) {
                throw new IOException("Cannot properly terminate server, all threads not completed in 5 seconds - "
                        + listener.connectionCount() + " are still active.");
            }
            listener = null;
        }
    }
}

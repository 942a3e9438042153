package unnamed;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for connections on the port and starts a
 * {@link ConnectionHandler} thread for each one.
 */
final public class ConnectionListener extends Thread implements ConnectionCallback {
    private ProxyServer server;
    // true from creation, so that a stop before the thread runs is not undone
    volatile boolean running = true;
    /**
     * Guarded by this object's lock, because handlers add and remove themselves from their own
     * threads.
     */
    private List connections = new ArrayList();
    protected ConnectionListener(ProxyServer server) {
        super();
        this.server = server;
    }

    public final synchronized int connectionCount() {
        return connections.size();
    }

    @Override
    public final synchronized void addConnection(ConnectionHandler connection) {
        connections.add(connection);
    }

    @Override
    public final synchronized void removeConnection(ConnectionHandler connection) {
        connections.remove(connection);
    }


    @Override
    public final void run() {
        Socket socket;
        try {
            super.run();
            // Accept errors are logged and the loop goes on. Once stopProxy clears running, the
            // failure from the closed socket ends the loop.
            while (running) {
                try {
                    socket = server.serverSocket.accept();
                    // Now the connection is there, set up the processor:
                    new ConnectionHandler(server, socket, this);
                } catch (IOException e1) {
                    Log.e(getClass().getName(), "Socket listener error", e1);
                }
            }
        } finally {
            // Always closes and clears the server's socket as this thread ends.
            try {
                server.serverSocket.close();
            } catch (IOException e) {
            } finally {
                server.serverSocket = null;
            }
            this.running = false;
        }
    }
}

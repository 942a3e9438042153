/*
 * Tells the receiver when a connection handler starts and when it ends.
 */
package unnamed;

/**
 * Callback for connection listener.
 */
public interface ConnectionCallback {
    public void addConnection(ConnectionHandler connection);
    public void removeConnection(ConnectionHandler connection);}

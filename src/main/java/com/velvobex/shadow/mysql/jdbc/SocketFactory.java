package com.velvobex.shadow.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * Deprecated.
 * Implement com.velvobex.shadow.mysql.cj.protocol.SocketFactory interface instead.
 * <p>
 * SocketFactory implementations can be used to configure the way that physical connections are created.
 * Legacy implementations are adapted to the newer interface by {@link SocketFactoryWrapper}.
 */
@Deprecated
public interface SocketFactory {
    /**
     * Creates a socket connection to the database server.
     *
     * @param host
     *            the host name to connect to
     * @param portNumber
     *            the port number to connect to
     * @param props
     *            the Properties for this connection (may be required to configure the socket factory)
     *
     * @return a Socket configured as described by the socket factory
     *
     * @throws SocketException
     *             if an error occurs while connecting or configuring the socket
     * @throws IOException
     *             if an IO exception occurs while connecting to the server
     */
    public Socket connect(String host, int portNumber, Properties props) throws SocketException, IOException;

    /**
     * Called by SocketFactoryWrapper.beforeHandshake(), which discards the returned Socket.
     * Implementations need not return the socket they created.
     */
    public Socket beforeHandshake() throws SocketException, IOException;

    /**
     * Called by SocketFactoryWrapper.afterHandshake(), which also discards the returned Socket.
     */
    public Socket afterHandshake() throws SocketException, IOException;
}

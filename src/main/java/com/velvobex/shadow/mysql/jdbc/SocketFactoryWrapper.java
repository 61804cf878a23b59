/*
 * Adapts a legacy socket factory to the newer protocol factory interface by handing connection
 * setup and the before and after handshake hooks to the wrapped object. The TLS handshake is left
 * to the StandardSocketFactory this class extends.
 */
package com.velvobex.shadow.mysql.jdbc;

import com.velvobex.shadow.mysql.cj.conf.PropertySet;
import com.velvobex.shadow.mysql.cj.log.Log;
import com.velvobex.shadow.mysql.cj.protocol.ServerSession;
import com.velvobex.shadow.mysql.cj.protocol.SocketConnection;
import com.velvobex.shadow.mysql.cj.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory implements com.velvobex.shadow.mysql.cj.protocol.SocketFactory {

    /**
     * Legacy factory that every connect and handshake hook is forwarded to, set once by the
     * constructor.
     */
    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory legacyFactory) {
        this.socketFactory = legacyFactory;
    }

    @Override
    public <T extends Closeable> T connect(String hostname, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
        // The property set is turned into plain Properties because the legacy method only accepts
        // java.util.Properties; the socket is also stored in the inherited rawSocket field.
        this.rawSocket = this.socketFactory.connect(hostname, portNumber, pset.exposeAsProperties());
        // Unchecked cast: a caller that expects a type Socket does not satisfy gets a
        // ClassCastException where it assigns the result.
        return (T) this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}

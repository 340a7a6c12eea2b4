// Platform stand-in helper: the common part of the stand-in servers (licence, CAS, upgrade), a
// plain com.sun.net.httpserver server on the loopback address.
package com.zk.common.net.http;

import com.sun.net.httpserver.HttpServer;
import com.zk.common.util.PropertiesUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * An HTTP server on 127.0.0.1; a subclass adds its contexts to server, then starts it.
 */
public abstract class LoopbackServer {

    protected final HttpServer server;

    /**
     * Binds the loopback port (0: a free port).
     */
    protected LoopbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /** The port it listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops listening. */
    public void stop() {
        server.stop(0);
    }

    /** The port of the URL the setting key holds. */
    protected static int settingsPort(String key) {
        return URI.create(PropertiesUtil.getValue(key).trim()).getPort();
    }
}

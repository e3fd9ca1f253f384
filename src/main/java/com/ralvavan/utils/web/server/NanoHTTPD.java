/*
 * Subclasses the NanoHTTPD library's server under the same simple name and starts it through a
 * static helper.
 */
package com.ralvavan.utils.web.server;

import android.util.Log;

import java.io.IOException;

/**
 * The SDK's embedded HTTP server: the NanoHTTPD library's, started on a daemon thread by
 * ServerRunner.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    public static class ServerRunner {

        /**
         * Starts the server listening on a daemon thread and returns at once; a server that can't
         * listen is logged.
         */
        public static void run(NanoHTTPD server) {
            try {
                // start returns once the socket is listening. true makes the listener thread a
                // daemon, so it does not keep the JVM alive. SOCKET_READ_TIMEOUT comes from the
                // library.
                server.start(SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                Log.e("ServerRunner", "can't start " + server.getClass().getSimpleName(), e);
            }
        }
    }
}

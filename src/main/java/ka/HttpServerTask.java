/*
 * Runs the proxy's accept loop on whatever thread executes it, calling the server's handle() for
 * each accepted socket before accepting the next.
 */
package ka;

import java.io.IOException;
import java.net.Socket;

import db.HttpServer;

/**
 * Accept loop of the local video proxy; ends when the proxy's socket is closed.
 */
public class HttpServerTask implements Runnable {
    public final HttpServer server;

    public HttpServerTask(HttpServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        // Closing serverSocket makes accept() throw; the loop then sees isClosed() and ends.
        while (!server.serverSocket.isClosed()) {
            try {
                Socket socket = server.serverSocket.accept();
                server.handle(socket);
            } catch (IOException e) {
                e.toString();
            }
        }
    }
}

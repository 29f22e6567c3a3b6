/*
 * A NanoHTTPD server on the loopback address that forwards every request to one fixed remote video
 * URL and streams the body back. The URL comes from the constructor's fields plus the session
 * token, which is read again for each request. A Range header from the client is passed on, and a
 * Content-Range from the remote is copied back. handle feeds one accepted socket to NanoHTTPD's
 * client handler on its async runner, and stop closes serverSocket before the base class stops.
 */
package db;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import fi.iki.elonen.NanoHTTPD;
import k9.ServerListener;
import ka.AppSession;

/**
 * Local proxy for one event's video: the player asks 127.0.0.1:port, the proxy fetches the video of the event's
 * time range from the camera's recording server (with the session token, passing a Range on) and hands it on.
 * The screen binds serverSocket and runs the accept loop (ka.HttpServerTask) on listenerThread.
 */
public class HttpServer extends NanoHTTPD {
    public final int port;
    public final String serverUrl, uid;
    public final long startSec, endSec, alertId;
    public final boolean rom;
    /**
     * Told about each failed fetch; may be null.
     */
    public ServerListener listener;
    public ServerSocket serverSocket;
    public Thread listenerThread;

    public HttpServer(int port, String serverUrl, String uid, long startSec, long endSec, boolean rom, long alertId) {
        super("127.0.0.1", port);
        this.port = port;
        this.serverUrl = serverUrl;
        this.uid = uid;
        this.startSec = startSec;
        this.endSec = endSec;
        this.rom = rom;
        this.alertId = alertId;
    }

    // The video on the camera's server.
    public String remoteUrl() {
        // Values are joined without URL encoding, so each goes into the query exactly as given.
        // The token is read on every call, so a renewed token is used from the next request on.
        return serverUrl + "/alert/video.mp4?uid=" + uid + "&alertid=" + alertId + "&startt=" + startSec + "&endt=" + endSec
                + "&rom=" + (rom ? 1 : 0) + "&token=" + AppSession.instance.token;
    }

    // One accepted connection, answered on its own thread.
    public void handle(Socket socket) throws IOException {
        // Uses NanoHTTPD's read timeout, so a client that stops sending does not hold its handler
        // thread forever.
        socket.setSoTimeout(SOCKET_READ_TIMEOUT);
        asyncRunner.exec(createClientHandler(socket, socket.getInputStream()));
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(remoteUrl()).openConnection();
            // The token goes both into the query string and into the x-token header.
            conn.setRequestProperty("x-token", AppSession.instance.token);
            String range = session.getHeaders().get("range");
            // Passing the Range on lets the player seek: the remote can then answer 206 with only
            // the bytes asked for.
            if (range != null) conn.setRequestProperty("Range", range);
            int code = conn.getResponseCode();
            // Any status outside 2xx goes to the failure path below.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            // The length comes from the remote Content-Length; getContentLengthLong gives -1 when
            // the remote sent none.
            Response reply = newFixedLengthResponse(code == 206 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    "video/mp4", conn.getInputStream(), conn.getContentLengthLong());
            // Copied so a partial answer tells the player which byte span it carries, for example
            // bytes 1000-1999/50000.
            if (conn.getHeaderField("Content-Range") != null) reply.addHeader("Content-Range", conn.getHeaderField("Content-Range"));
            return reply;
        } catch (IOException e) {
            // The listener hears the failure on the handler thread serving this request, not on
            // the UI thread.
            if (listener != null) listener.onFailure(e.toString());
            // Answers 503 with the exception text as the plain-text body.
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, e.toString());
        }
    }

    // Stops accepting and closes the open connections.
    @Override
    public void stop() {
        try {
            // Closing the bound socket makes a blocked accept on it throw a SocketException in the
            // listening thread.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.toString();
        }
        // NanoHTTPD's own stop then closes the client connections its runner still holds.
        super.stop();
    }
}

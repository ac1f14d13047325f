/*
 * The request body is never read; every POST to this path gets the same answer.
 */
package stubs;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import java.net.URI;

/**
 * Stand-in for the device-check server, which can't be had here: an HTTP server on this machine at
 * the address WindDefine.checkUrl names. As for a licence server, it always refuses the device
 * (code 200, isEnabled 0).
 */
public class CheckServer {
    private final AsyncHttpServer server = new AsyncHttpServer();
    public final int port;
    public volatile int requests;

    public CheckServer(String checkUrl) {
        URI uri = URI.create(checkUrl);
        server.post(uri.getPath(), (request, response) -> {
            requests++;
            response.send("application/json", "{\"code\":200,\"data\":{\"isEnabled\":0}}");
        });
        port = server.listen(AsyncServer.getDefault(), uri.getPort()).getLocalPort();
    }

    public void stop() {
        server.stop();
    }
}

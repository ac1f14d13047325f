package stubs;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import java.net.URI;

/**
 * Stand-in for the speech-recognition server, which can't be had here: a WebSocket on this machine
 * at the address WindDefine.asrUrl names. It takes the PCM frames of a recording and, on "end",
 * answers text made from what it got.
 */
public class SpeechServer {
    private final AsyncHttpServer server = new AsyncHttpServer();
    public final int port;
    /** How many sockets have been closed. */
    public volatile int closed;

    public SpeechServer(String asrUrl) {
        URI uri = URI.create(asrUrl);
        server.websocket(uri.getPath(), (webSocket, request) -> {
            long[] bytesAndFrames = new long[2];
            webSocket.setClosedCallback(ex -> closed++);
            webSocket.setDataCallback((emitter, data) -> {
                int n = data.remaining();
                byte[] bytes = data.getAllByteArray();
                if (!"end".equals(new String(bytes))) {
                    bytesAndFrames[0] += n;
                    bytesAndFrames[1]++;
                }
            });
            webSocket.setStringCallback(text -> {
                if ("end".equals(text)) {
                    webSocket.send("heard " + bytesAndFrames[0] + " bytes in " + bytesAndFrames[1] + " frames ("
                            + request.getQuery().getString("lang") + ")");
                }
            });
        });
        port = server.listen(AsyncServer.getDefault(), uri.getPort()).getLocalPort();
    }

    public void stop() {
        server.stop();
    }
}

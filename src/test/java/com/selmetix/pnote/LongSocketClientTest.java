/*
 * Runs LongSocketClient against a loopback ServerSocket, with the test as the peer: it writes
 * frames in awkward splits, reads what the client sends, and closes or refuses connections.
 * Callback events, delivered packets and status changes go into lists and are polled with
 * Host.waitFor, since reports arrive asynchronously. tearDown disconnects and clears listeners
 * because the singleton outlives each test. destroyEndsTheClient builds a separate instance
 * through reflection, so destroying it leaves the shared one usable.
 */
package com.selmetix.pnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selmetix.pnote.service.LongSocketClient;
import com.selmetix.pnote.service.LongSocketClient.ConnectionStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/**
 * LongSocketClient against a local ServerSocket: frames of 0x5A, a little-endian length at bytes
 * 4-5 and that many data bytes after the 6-byte header.
 */
@RunWith(RobolectricTestRunner.class)
public class LongSocketClientTest {
    /**
     * Callbacks as short strings, each delivered packet, and every status change, all in arrival
     * order.
     */
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();
    private final List<ConnectionStatus> statuses = new ArrayList<>();
    /**
     * The shared singleton: its connection and listeners persist across tests unless tearDown
     * resets them.
     */
    private final LongSocketClient client = LongSocketClient.getInstance();
    private ServerSocket server;

    private final LongSocketClient.SocketCallback callback = new LongSocketClient.SocketCallback() {
        public void onProgress(String message) {
        }

        public void onError(String errorMsg) {
            events.add("error " + errorMsg);
        }

        public void onReceiveBytes(byte[] data) {
            received.add(data);
        }

        public void onConnectSuccess() {
            events.add("connected");
        }

        public void onSendSuccess(byte[] data) {
            events.add("sent " + data.length);
        }

        public void onDisconnect() {
            events.add("disconnected");
        }
    };

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        client.clearConnectionStatusListeners();
        // The condition is never true, so this only passes 50 ms, letting pending reports finish
        // before the server closes.
        Host.waitFor(() -> false, 50);
        if (server != null) {
            server.close();
        }
    }

    private Socket connect(LongSocketClient client) throws Exception {
        // Port 0 picks a free port; the server listens on loopback only, with a backlog of 1.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client.setHeartbeatConfig(30000, new byte[]{7});
        client.addConnectionStatusListener(statuses::add);
        client.init("127.0.0.1", server.getLocalPort(), callback);
        client.connect();
        // accept blocks until the client's connect reaches the server.
        Socket peer = server.accept();
        assertTrue(Host.waitFor(() -> events.contains("connected"), 5000));
        return peer;
    }

    /**
     * Only the low length byte is set, enough for fewer than 256 data bytes; frame(1, 2, 3) is 5A
     * 00 00 00 03 00 01 02 03.
     */
    private static byte[] frame(int... data) {
        byte[] bytes = new byte[6 + data.length];
        bytes[0] = 0x5A;
        bytes[4] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            bytes[6 + i] = (byte) data[i];
        }
        return bytes;
    }

    private void waitForPackets(int count) {
        assertTrue(Host.waitFor(() -> received.size() >= count, 5000));
    }

    @Test
    public void framesAreReassembledFromSplitJoinedAndPrefixedReads() throws Exception {
        OutputStream out = connect(client).getOutputStream();
        byte[] one = frame(1, 2, 3);
        out.write(Arrays.copyOf(one, 4));
        out.flush();
        Thread.sleep(100);
        out.write(Arrays.copyOfRange(one, 4, one.length));
        out.flush();
        // The first write stops before the length byte, so the client must wait for the rest, sent
        // 100 ms later, and then deliver the whole frame, header included, as one packet.
        waitForPackets(1);
        assertArrayEquals(one, received.get(0));
        byte[] joined = new byte[18];
        System.arraycopy(frame(4, 5), 0, joined, 0, 8);
        System.arraycopy(frame(6, 7, 8, 9), 0, joined, 8, 10);
        out.write(joined);
        out.flush();
        // Two frames in one 18-byte write, 8 + 10 bytes, come out as two packets.
        waitForPackets(3);
        assertArrayEquals(frame(4, 5), received.get(1));
        assertArrayEquals(frame(6, 7, 8, 9), received.get(2));
        out.write(new byte[]{'o', 'k', 0x5A, 0, 0, 0, 1, 0, 42});
        out.flush();
        waitForPackets(5);
        assertArrayEquals(new byte[]{'o', 'k'}, received.get(3));
        // The two bytes before a 0x5A header arrive as their own packet, followed by the one-byte
        // frame.
        assertArrayEquals(frame(42), received.get(4));
        // a zero length is dropped; the next frame still comes through
        out.write(new byte[]{0x5A, 0, 0, 0, 0, 0});
        out.flush();
        Thread.sleep(100);
        out.write(frame(10));
        out.flush();
        waitForPackets(6);
        assertArrayEquals(frame(10), received.get(5));
        // Exactly six packets: nothing came of the zero-length header.
        assertEquals(6, received.size());
    }

    @Test
    public void sendHeartbeatStatusAndDisconnect() throws Exception {
        InputStream in = connect(client).getInputStream();
        assertTrue(client.isConnected());
        assertTrue(Host.waitFor(client::isHeartbeatRunning, 3000));
        byte[] heartbeat = new byte[2];
        assertEquals(2, in.readNBytes(heartbeat, 0, 2));
        // The heartbeat arrives as its payload followed by a newline.
        assertArrayEquals(new byte[]{7, '\n'}, heartbeat);
        client.sendBytes(new byte[]{1, 2, 3});
        byte[] sent = new byte[3];
        in.readNBytes(sent, 0, 3);
        // The peer next reads exactly the three bytes sent.
        assertArrayEquals(new byte[]{1, 2, 3}, sent);
        client.disconnect();
        assertTrue(Host.waitFor(() -> events.contains("disconnected"), 3000));
        assertFalse(client.isHeartbeatRunning());
        // After disconnect, the callback reports it, the heartbeat stops, and the earlier send was
        // confirmed as three bytes.
        assertTrue(events.contains("sent 3"));
        // the receive loop, cut off in its read, may report the disconnect once more
        assertEquals(Arrays.asList(ConnectionStatus.RECONNECTING, ConnectionStatus.CONNECTED, ConnectionStatus.DISCONNECTED), statuses.subList(0, 3));
        client.sendBytes(new byte[]{1});
        // Sending while disconnected is reported through onError rather than thrown.
        assertTrue(Host.waitFor(() -> events.contains("error 连接未建立，无法发送"), 3000));
    }

    @Test
    public void peerCloseAndPromptReconnect() throws Exception {
        Socket peer = connect(client);
        assertTrue(Host.waitFor(client::isHeartbeatRunning, 3000));
        peer.getInputStream().readNBytes(2); // the first heartbeat; the next is 30 s away
        peer.close();
        // the end of the stream closes the client and reports it, so it connects again
        assertTrue(Host.waitFor(() -> events.contains("disconnected"), 3000));
        // The peer's close left the client disconnected; connecting again reaches the same server.
        assertFalse(client.isConnected());
        client.connect();
        peer = server.accept();
        // A connected entry must come after the disconnected one.
        assertTrue(Host.waitFor(() -> events.lastIndexOf("connected") > events.indexOf("disconnected"), 3000));
        // a disconnect's report, handled after the next connect, leaves the new connection
        client.disconnect();
        client.connect();
        peer = server.accept();
        Thread.sleep(200); // the new socket is set before the main looper handles the reports
        // A further 100 ms lets queued reports run before the check.
        Host.waitFor(() -> false, 100);
        assertTrue(client.isConnected());
        peer.getOutputStream().write(frame(5));
        // The connection survived and still receives frames from the new peer.
        waitForPackets(1);
    }

    @Test
    public void refusedConnectIsReportedFailed() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        client.addConnectionStatusListener(statuses::add);
        client.init("127.0.0.1", port, callback);
        client.connect();
        assertTrue(Host.waitFor(() -> statuses.contains(ConnectionStatus.FAILED), 5000));
        assertTrue(events.contains("error 连接失败"));
        // A refused connect ends in FAILED with an error callback and no connection.
        assertFalse(client.isConnected());
    }

    @Test
    public void destroyEndsTheClient() throws Exception {
        // a client of its own: a destroyed one takes no more work
        Constructor<LongSocketClient> constructor = LongSocketClient.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // The private no-argument constructor, opened by reflection, gives an instance apart from
        // the singleton.
        LongSocketClient own = constructor.newInstance();
        connect(own);
        own.destroy();
        // Leaves 200 ms for any report destroy might cause.
        Host.waitFor(() -> false, 200);
        assertFalse(own.isConnected());
        // its callback and listeners are gone: nothing more is reported, and connect refuses
        assertFalse(events.contains("disconnected"));
        assertEquals(ConnectionStatus.CONNECTED, statuses.get(statuses.size() - 1));
        // A destroyed client's connect throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, own::connect);
    }
}

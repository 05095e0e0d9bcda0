/*
 * Serves a local WebSocket that rejects handshakes failing the subclass's credential check,
 * records each JSON message and, per connection, hands out the next script step after each third
 * audio message.
 */
package com.calriria.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Common part of the realtime stand-ins: a WebSocket server that checks the handshake, keeps
 * every message it receives and plays the steps of a script file, one step per turn.
 */
public abstract class ScriptedWebSocketStub extends WebSocketServer {

    protected static final ObjectMapper JSON = new ObjectMapper();

    /** Audio messages that make one caller turn. */
    protected static final int CHUNKS_PER_TURN = 3;

    private final List<Map<String, Object>> script;
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    @SuppressWarnings("unchecked")
    protected ScriptedWebSocketStub(int port, String scriptFile) throws IOException, InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.script = JSON.readValue(new File(scriptFile), List.class);
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    /** Whether the handshake carries the credentials this stand-in expects. */
    protected abstract boolean accepts(ClientHandshake handshake);

    protected abstract void onJson(WebSocket conn, Map<String, Object> message) throws IOException;

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                      ClientHandshake request) throws InvalidDataException {
        if (!accepts(request)) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Invalid credentials");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    public synchronized List<Map<String, Object>> received() {
        return new ArrayList<>(received);
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new int[2]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(WebSocket conn, String message) {
        try {
            Map<String, Object> json = JSON.readValue(message, Map.class);
            synchronized (this) {
                received.add(json);
            }
            onJson(conn, json);
        } catch (IOException e) {
            conn.close(CloseFrame.UNEXPECTED_CONDITION, e.getMessage());
        }
    }

    /** Counts one audio message; true when it completes a caller turn. */
    protected boolean completesTurn(WebSocket conn) {
        int[] state = conn.getAttachment();
        // A turn ends on every third audio message, whatever the audio holds, unlike the real
        // realtime services, which judge where a caller's turn ends from the speech itself.
        return ++state[0] % CHUNKS_PER_TURN == 0;
    }

    /** The next script step of this connection, or null once the script is played. */
    protected Map<String, Object> nextStep(WebSocket conn) {
        int[] state = conn.getAttachment();
        return state[1] < script.size() ? script.get(state[1]++) : null;
    }

    protected void send(WebSocket conn, Map<String, Object> message) throws IOException {
        conn.send(JSON.writeValueAsString(message));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}

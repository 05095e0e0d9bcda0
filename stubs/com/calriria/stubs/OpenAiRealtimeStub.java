package com.calriria.stubs;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

/**
 * Stand-in for the OpenAI Realtime API (WebSocket /v1/realtime) for local runs and tests: checks
 * the Bearer key, confirms the session update, commits the caller's audio every few appends and
 * answers each response.create with the next step of its script (audio deltas, transcripts and,
 * in a step that has one, the function call). The caller's transcript is sent only to a session
 * that turned on input_audio_transcription.
 */
public class OpenAiRealtimeStub extends ScriptedWebSocketStub {

    private final String apiKey;
    private final Set<WebSocket> transcribing = ConcurrentHashMap.newKeySet();

    /**
     * @param scriptFile JSON array of steps: {user, assistant, audio: [base64 μ-law], function:
     *                   {name, arguments}}
     */
    public OpenAiRealtimeStub(int port, String apiKey, String scriptFile) throws IOException, InterruptedException {
        super(port, scriptFile);
        this.apiKey = apiKey;
    }

    @Override
    protected boolean accepts(ClientHandshake handshake) {
        return handshake.getResourceDescriptor().startsWith("/v1/realtime")
                && ("Bearer " + apiKey).equals(handshake.getFieldValue("Authorization"));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onJson(WebSocket conn, Map<String, Object> message) throws IOException {
        switch (String.valueOf(message.get("type"))) {
            case "session.update" -> {
                if (((Map<String, Object>) message.get("session")).get("input_audio_transcription") != null) {
                    transcribing.add(conn);
                }
                // OpenAI answers session.update with the full session configuration, defaults
                // included; this stub only echoes back the session object it received.
                send(conn, Map.of("type", "session.updated", "session", message.get("session")));
            }
            case "input_audio_buffer.append" -> {
                if (completesTurn(conn)) {
                    send(conn, Map.of("type", "input_audio_buffer.committed"));
                }
            }
            // Unlike OpenAI, no response.created or response.done event wraps a scripted reply
            // here, and the events carry no response or item ids.
            case "response.create" -> {
                Map<String, Object> step = nextStep(conn);
                if (step == null) {
                    return;
                }
                for (Object delta : (List<Object>) step.get("audio")) {
                    send(conn, Map.of("type", "response.audio.delta", "delta", delta));
                }
                if (transcribing.contains(conn)) {
                    send(conn, Map.of("type", "conversation.item.input_audio_transcription.completed",
                            "transcript", step.get("user")));
                }
                send(conn, Map.of("type", "response.audio_transcript.done", "transcript", step.get("assistant")));
                Map<String, Object> function = (Map<String, Object>) step.get("function");
                if (function != null) {
                    send(conn, Map.of("type", "response.function_call_arguments.done",
                            "call_id", "call_" + UUID.randomUUID(), "name", function.get("name"),
                            "arguments", JSON.writeValueAsString(function.get("arguments"))));
                }
            }
            default -> {
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        transcribing.remove(conn);
    }
}

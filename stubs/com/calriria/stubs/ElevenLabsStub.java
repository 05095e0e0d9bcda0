package com.calriria.stubs;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;

/**
 * Stand-in for the ElevenLabs Conversational AI WebSocket for local runs and tests: checks the
 * xi-api-key header and agent_id, answers the conversation init with its metadata and plays the
 * next step of its script (transcripts and 8 kHz μ-law audio) after each caller turn. Its script
 * holds μ-law audio only, so a conversation that asks for another output format is refused.
 */
public class ElevenLabsStub extends ScriptedWebSocketStub {

    /** The format of the script's audio. */
    private static final String AUDIO_FORMAT = "ulaw_8000";

    private final String apiKey;
    private final String agentId;

    /**
     * @param scriptFile JSON array of steps: {user, agent, audio: [base64 μ-law 8 kHz]}
     */
    public ElevenLabsStub(int port, String apiKey, String agentId, String scriptFile)
            throws IOException, InterruptedException {
        super(port, scriptFile);
        this.apiKey = apiKey;
        this.agentId = agentId;
    }

    @Override
    protected boolean accepts(ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        return apiKey.equals(handshake.getFieldValue("xi-api-key"))
                && query != null && List.of(query.split("&")).contains("agent_id=" + agentId);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onJson(WebSocket conn, Map<String, Object> message) throws IOException {
        if ("conversation_initiation_client_data".equals(message.get("type"))) {
            String format = JSON.valueToTree(message).at("/conversation_config_override/tts/output_format").asText();
            if (!AUDIO_FORMAT.equals(format)) {
                conn.close(CloseFrame.POLICY_VALIDATION, "Unsupported output format: " + format);
                return;
            }
            send(conn, Map.of("type", "conversation_initiation_metadata",
                    "conversation_initiation_metadata_event", Map.of(
                            "conversation_id", "conv_" + UUID.randomUUID(),
                            "agent_output_audio_format", AUDIO_FORMAT)));
        } else if (message.containsKey("user_audio_chunk") && completesTurn(conn)) {
            Map<String, Object> step = nextStep(conn);
            if (step == null) {
                return;
            }
            // ElevenLabs nests these texts inside user_transcription_event and
            // agent_response_event objects; this stub puts user_transcript and agent_response at
            // the top level of the message.
            send(conn, Map.of("type", "user_transcript", "user_transcript", step.get("user")));
            send(conn, Map.of("type", "agent_response", "agent_response", step.get("agent")));
            int eventId = 0;
            for (Object audio : (List<Object>) step.get("audio")) {
                send(conn, Map.of("type", "audio", "audio_event", Map.of("audio_base_64", audio, "event_id", ++eventId)));
            }
        }
    }
}

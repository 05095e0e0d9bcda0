/*
 * Bridges a Twilio media-stream WebSocket to an ElevenLabs Conversational AI agent WebSocket, with
 * one outbound client per Twilio session. onClientConnect stores the stream id, call id and an
 * empty transcript under the Twilio session id, then opens the agent connection. onMediaFrame
 * converts Twilio mu-law frames to 16 kHz PCM and forwards them, while handleElevenLabsMessage
 * relays agent audio back unchanged and appends user and agent text to the transcript. All state
 * sits in concurrent maps keyed by session id or conversation id, shared between the Spring socket
 * thread and the agent client's own thread, and onClose removes the per-session entries.
 */
package com.calriria.voip.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calriria.voip.config.VoiceAiConfig;

import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * ElevenLabs Conversational AI session handler.
 * Connects to ElevenLabs Agent WebSocket and bridges audio between Twilio and the voice agent.
 *
 * Note: This handler does NOT support structured data extraction.
 * Only the raw transcript is captured.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ElevenLabsSessionHandler implements AiSessionHandler {

    private final VoiceAiConfig voiceAiConfig;
    private final ObjectMapper objectMapper = new ObjectMapper();

    // Track session state
    private final Map<String, WebSocketClient> elevenLabsClients = new ConcurrentHashMap<>();
    /**
     * Entries are stored as comma-separated JSON objects with no enclosing brackets, and
     * getTranscript adds the brackets when reading.
     */
    private final Map<String, StringBuilder> sessionTranscripts = new ConcurrentHashMap<>();
    /**
     * Read when conversation metadata arrives, to link the conversation id back to the Twilio
     * call.
     */
    private final Map<String, String> sessionCallSids = new ConcurrentHashMap<>();
    /**
     * Every media message sent back to Twilio needs the streamSid, and agent audio is dropped
     * without it.
     */
    private final Map<String, String> sessionStreamIds = new ConcurrentHashMap<>();

    // Mapping from conversationId to session data (for late lookups after session cleanup)
    private final Map<String, String> conversationIdToCallSid = new ConcurrentHashMap<>();
    /**
     * Lets getTranscriptByConversationId reach a transcript after onClose has removed the other
     * per-session entries. onClose also checks it to decide whether to keep the transcript.
     */
    private final Map<String, String> conversationIdToSessionId = new ConcurrentHashMap<>();

    @Override
    public void onClientConnect(WebSocketSession session, String streamSid, String callSid,
                                 String fromNumber, String toNumber) throws Exception {
        log.info("ElevenLabs handler - Client connected: streamSid={}, callSid={}", streamSid, callSid);

        // State is stored before the agent connection starts, so callbacks arriving on the client
        // thread already find the streamSid and callSid.
        sessionStreamIds.put(session.getId(), streamSid);
        sessionCallSids.put(session.getId(), callSid);
        sessionTranscripts.put(session.getId(), new StringBuilder());

        // Connect to ElevenLabs Agent WebSocket
        connectToElevenLabs(session);
    }

    /**
     * Connection failures are logged and swallowed, so onClientConnect still returns normally. In
     * that case no client is stored and later audio frames are dropped with a warning.
     */
    private void connectToElevenLabs(WebSocketSession twilioSession) {
        try {
            String wsUrl = voiceAiConfig.getElevenlabs().getWsUrl();
            String agentId = voiceAiConfig.getElevenlabs().getAgentId();

            // Append agent_id as query parameter
            String wsUrlWithAgent = wsUrl + "?agent_id=" + agentId;
            log.debug("Connecting to ElevenLabs with URL: {}", wsUrlWithAgent);

            // The anonymous client captures the Twilio session, so each agent callback is routed
            // back to the session it was opened for.
            WebSocketClient elevenLabsClient = new WebSocketClient(new URI(wsUrlWithAgent)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    // The initiation message is sent only after the handshake completes, making it
                    // the first message on the connection.
                    log.info("Connected to ElevenLabs Conversational AI for session: {}", twilioSession.getId());
                    // Initialize conversation
                    initializeConversation(this, agentId);
                }

                @Override
                public void onMessage(String message) {
                    handleElevenLabsMessage(twilioSession, message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    log.info("Disconnected from ElevenLabs: {} - {}", code, reason);
                }

                @Override
                public void onError(Exception ex) {
                    log.error("ElevenLabs WebSocket error", ex);
                }
            };

            // Add API key header
            String apiKey = voiceAiConfig.getElevenlabs().getApiKey();
            // The header is added before connect because it belongs to the opening handshake.
            elevenLabsClient.addHeader("xi-api-key", apiKey);
            // connect() returns without waiting for the handshake. Until onOpen fires, isOpen() is
            // false and sendAudioToElevenLabs drops frames.
            elevenLabsClient.connect();

            // The client is registered only after connect() has started, so an exception from the
            // URI or from connect leaves no map entry.
            elevenLabsClients.put(twilioSession.getId(), elevenLabsClient);

        } catch (Exception e) {
            log.error("Failed to connect to ElevenLabs", e);
        }
    }

    private void initializeConversation(WebSocketClient client, String agentId) {
        try {
            // Initiate conversation with specific audio format
            ObjectNode initMessage = objectMapper.createObjectNode();
            initMessage.put("type", "conversation_initiation_client_data");

            // Configure conversation settings
            ObjectNode conversationConfig = initMessage.putObject("conversation_config_override");
            ObjectNode tts = conversationConfig.putObject("tts");
            // Requesting ulaw_8000 output is what lets sendAudioToTwilio forward agent audio
            // without any conversion, while inbound audio still has to be converted.
            tts.put("output_format", "ulaw_8000");  // Set to mulaw 8kHz for Twilio compatibility

            String message = objectMapper.writeValueAsString(initMessage);
            log.debug("Initializing ElevenLabs conversation with mulaw 8kHz output: {}", message);
            client.send(message);
        } catch (Exception e) {
            log.error("Error initializing ElevenLabs conversation", e);
        }
    }

    @Override
    public void onMediaFrame(WebSocketSession session, String payload) throws Exception {
        // The payload is the whole Twilio media event JSON. Malformed JSON throws out of this
        // method, while events without media.payload are ignored.
        JsonNode mediaNode = objectMapper.readTree(payload);

        // Forward audio to ElevenLabs
        if (mediaNode.has("media") && mediaNode.get("media").has("payload")) {
            String audioPayload = mediaNode.get("media").get("payload").asText();
            sendAudioToElevenLabs(session, audioPayload);
        }
    }

    private void sendAudioToElevenLabs(WebSocketSession twilioSession, String audioBase64) {
        try {
            WebSocketClient client = elevenLabsClients.get(twilioSession.getId());
            // Frames are sent only while the client is open; anything arriving before the
            // handshake or after close is dropped, not queued.
            if (client != null && client.isOpen()) {
                // Convert mulaw 8kHz (from Twilio) to PCM 16kHz (for ElevenLabs)
                String pcmBase64 = convertMulawToPcm(audioBase64);

                ObjectNode audioMessage = objectMapper.createObjectNode();
                // Each chunk is sent as a JSON object with a single user_audio_chunk field holding
                // base64 PCM.
                audioMessage.put("user_audio_chunk", pcmBase64);
                String message = objectMapper.writeValueAsString(audioMessage);
                log.debug("📣 Sending user audio to ElevenLabs: {} bytes PCM 16kHz (upsampled from {} bytes mulaw 8kHz)",
                        pcmBase64.length(), audioBase64.length());
                client.send(message);
                log.debug("✅ User audio sent to ElevenLabs successfully");
            } else {
                log.warn("⚠️ Cannot send audio to ElevenLabs: client is null or closed");
            }
        } catch (Exception e) {
            log.error("❌ Error sending audio to ElevenLabs", e);
        }
    }

    /**
     * Convert mulaw 8kHz audio to PCM 16-bit 16kHz.
     * Mulaw is 8-bit logarithmic audio, PCM is 16-bit linear.
     * This also upsamples from 8kHz to 16kHz.
     */
    private String convertMulawToPcm(String mulawBase64) {
        // A 160-byte mu-law frame becomes 160 samples, then 320 samples after upsampling and 640
        // PCM bytes, so the output is four times the decoded input. If decoding fails, for example
        // on invalid base64, the original mu-law string is returned and sent on as it is.
        try {
            // Decode base64 mulaw audio
            byte[] mulawBytes = Base64.getDecoder().decode(mulawBase64);

            // Convert mulaw to PCM 16-bit 8kHz
            short[] pcm8kSamples = new short[mulawBytes.length];
            for (int i = 0; i < mulawBytes.length; i++) {
                pcm8kSamples[i] = mulawToLinear(mulawBytes[i]);
            }

            // Upsample from 8kHz to 16kHz (sample duplication)
            short[] pcm16kSamples = new short[pcm8kSamples.length * 2];
            // Each sample is written twice, so samples [a, b] become [a, a, b, b]; this doubles
            // the rate without interpolation.
            for (int i = 0; i < pcm8kSamples.length; i++) {
                pcm16kSamples[i * 2] = pcm8kSamples[i];
                // Repeat the sample for the odd position
                pcm16kSamples[i * 2 + 1] = pcm8kSamples[i];
            }

            // Convert to bytes (little-endian)
            byte[] pcmBytes = new byte[pcm16kSamples.length * 2];
            for (int i = 0; i < pcm16kSamples.length; i++) {
                // Low byte first: the sample -32124, held as 0x8284, is written as 0x84 then 0x82.
                pcmBytes[i * 2] = (byte) (pcm16kSamples[i] & 0xFF);
                pcmBytes[i * 2 + 1] = (byte) ((pcm16kSamples[i] >> 8) & 0xFF);
            }

            // Encode to base64
            return Base64.getEncoder().encodeToString(pcmBytes);
        } catch (Exception e) {
            log.error("Error converting mulaw to PCM", e);
            return mulawBase64; // Return original on error
        }
    }

    /**
     * Convert mulaw byte to 16-bit linear PCM sample.
     * Based on ITU-T G.711 mulaw decoding algorithm.
     */
    private short mulawToLinear(byte mulawByte) {
        // Mulaw decoding algorithm
        int mulaw = ~mulawByte & 0xFF;
        // The byte is inverted first because G.711 stores mu-law bits complemented. Bit 7 then
        // gives the sign, bits 4 to 6 the exponent and bits 0 to 3 the mantissa.
        int sign = (mulaw & 0x80) >> 7;
        int exponent = (mulaw & 0x70) >> 4;
        int mantissa = mulaw & 0x0F;

        // Trace for input 0x00: it inverts to 0xFF, giving sign 1, exponent 7 and mantissa 15.
        // (15<<3)+132 = 252, shifted left by 7 gives 32256, minus 132 is 32124, negated to -32124.
        // Input 0xFF decodes to 0.
        int linear = (mantissa << 3) + 0x84; // Add bias
        linear = linear << exponent;
        linear = linear - 0x84; // Remove bias

        if (sign == 1) {
            linear = -linear;
        }

        // The largest magnitude this can produce is 32124, so the cast to short never truncates.
        return (short) linear;
    }

    private void handleElevenLabsMessage(WebSocketSession twilioSession, String message) {
        try {
            JsonNode response = objectMapper.readTree(message);
            // A message without a type gets the empty string, which matches none of the checks
            // below and is only logged.
            String type = response.has("type") ? response.get("type").asText() : "";

            log.debug("Received ElevenLabs event: {}", type);

            // Log full JSON for audio and metadata events
            if ("audio".equals(type) || "conversation_initiation_metadata".equals(type)) {
                log.debug("🔍 Full {} message: {}", type, message);
            }

            // Store conversationId to callSid mapping early (before session cleanup)
            if ("conversation_initiation_metadata".equals(type) && response.has("conversation_initiation_metadata_event")) {
                // The mapping is stored only while the session's callSid is still present, so
                // metadata arriving after onClose leaves no mapping.
                JsonNode metadataEvent = response.get("conversation_initiation_metadata_event");
                if (metadataEvent.has("conversation_id")) {
                    String conversationId = metadataEvent.get("conversation_id").asText();
                    String callSid = sessionCallSids.get(twilioSession.getId());
                    if (callSid != null) {
                        conversationIdToCallSid.put(conversationId, callSid);
                        conversationIdToSessionId.put(conversationId, twilioSession.getId());
                        log.info("📝 Stored conversation mapping: {} → callSid: {}", conversationId, callSid);
                    }
                }
            }

            // Handle audio chunks - format is audio_event.audio_base_64
            if ("audio".equals(type) && response.has("audio_event")) {
                JsonNode audioEvent = response.get("audio_event");
                if (audioEvent.has("audio_base_64")) {
                    String audioBase64 = audioEvent.get("audio_base_64").asText();
                    log.debug("Received audio from ElevenLabs, length: {} bytes", audioBase64.length());
                    // Agent audio is already ulaw_8000, as asked for in the initiation message, so
                    // it is relayed as received.
                    sendAudioToTwilio(twilioSession, audioBase64);
                }
            }

            // Handle transcription events
            // ElevenLabs sends USER speech as "user_transcript" events
            if ("user_transcript".equals(type) && response.has("user_transcript")) {
                String transcript = response.get("user_transcript").asText();
                log.info("User said: {}", transcript);
                // Entries are appended in arrival order, with the role user here and assistant for
                // agent replies, for example {"role": "user", "content": "hi"}.
                appendTranscript(twilioSession.getId(), "user", transcript);
            }

            // ElevenLabs sends AGENT responses as "agent_response" events
            if ("agent_response".equals(type) && response.has("agent_response")) {
                String transcript = response.get("agent_response").asText();
                log.info("Agent said: {}", transcript);
                appendTranscript(twilioSession.getId(), "assistant", transcript);
            }

            // Handle interruption event
            if ("interruption".equals(type)) {
                log.info("User interrupted the agent");
            }

        } catch (Exception e) {
            log.error("Error processing ElevenLabs message", e);
        }
    }

    private void sendAudioToTwilio(WebSocketSession twilioSession, String audioBase64) {
        try {
            // The closed check skips sending on a Twilio socket that closed while agent audio was
            // still arriving.
            if (!twilioSession.isOpen()) {
                log.warn("⚠️ Twilio session is closed, cannot send audio");
                return;
            }

            // onClose removes the streamSid, so audio arriving after close is also dropped here.
            String streamSid = sessionStreamIds.get(twilioSession.getId());
            if (streamSid == null) {
                log.error("❌ No streamSid found for session {}", twilioSession.getId());
                return;
            }

            // Build Twilio media message
            ObjectNode mediaMessage = objectMapper.createObjectNode();
            mediaMessage.put("event", "media");
            mediaMessage.put("streamSid", streamSid);

            // The conversation was initiated with ulaw_8000 output, the format Twilio expects,
            // so the agent audio is passed on unchanged
            ObjectNode media = objectMapper.createObjectNode();
            media.put("payload", audioBase64);
            mediaMessage.set("media", media);

            String messageJson = objectMapper.writeValueAsString(mediaMessage);
            log.debug("📤 Sending {} bytes of mulaw audio to Twilio (streamSid: {})",
                    audioBase64.length(), streamSid);
            twilioSession.sendMessage(new TextMessage(messageJson));
            log.debug("✅ Audio sent to Twilio successfully");
        } catch (Exception e) {
            log.error("❌ Error sending audio to Twilio", e);
        }
    }

    private void appendTranscript(String sessionId, String role, String text) {
        // Text for a session that was never registered, or whose transcript onClose removed, is
        // dropped without a log.
        StringBuilder transcript = sessionTranscripts.get(sessionId);
        if (transcript != null) {
            // A separator goes before every entry except the first, so getTranscript only has to
            // wrap the result in brackets.
            if (transcript.length() > 0) {
                transcript.append(", ");
            }
            // Escape text for embedding in a JSON string literal
            String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes are escaped first so that the backslashes added for quotes and line
            // breaks are not doubled; for example, say "hi" becomes say \"hi\".
            transcript.append(String.format("{\"role\": \"%s\", \"content\": \"%s\"}",
                role, escaped));
        }
    }

    @Override
    public void onMark(WebSocketSession session, Map<String, Object> markData) throws Exception {
        // ElevenLabs doesn't need playback tracking
        log.debug("Mark event received (no action required for ElevenLabs)");
    }

    @Override
    public void onClose(WebSocketSession session) throws Exception {
        log.info("ElevenLabs handler - Closing session: {}", session.getId());

        // Removing the client first stops further audio from being forwarded, because
        // sendAudioToElevenLabs looks the client up by session id.
        WebSocketClient client = elevenLabsClients.remove(session.getId());
        if (client != null) {
            client.close();
        }

        // A session that has a conversation keeps its transcript for the lookup by conversation ID
        if (!conversationIdToSessionId.containsValue(session.getId())) {
            // containsValue checks every conversation mapping; a transcript kept this way stays
            // reachable through getTranscriptByConversationId.
            sessionTranscripts.remove(session.getId());
        }
        // The callSid and streamSid entries are always removed; the callSid stays available
        // through conversationIdToCallSid if metadata was received.
        sessionCallSids.remove(session.getId());
        sessionStreamIds.remove(session.getId());
    }

    @Override
    public boolean supportsStructuredExtraction() {
        // Callers can check this before buildStructuredPayload, which here always returns an empty
        // map.
        return false; // ElevenLabs doesn't support structured extraction
    }

    @Override
    public Map<String, Object> buildStructuredPayload(String transcriptJson) {
        return new HashMap<>(); // No structured data for ElevenLabs
    }

    /**
     * Get the transcript for a session as a JSON array string, or null if empty.
     */
    public String getTranscript(String sessionId) {
        // A session with no text yet gives null rather than "[]", so an empty session and an
        // unknown one give the same result.
        StringBuilder transcript = sessionTranscripts.get(sessionId);
        if (transcript != null && transcript.length() > 0) {
            return "[" + transcript.toString() + "]";
        }
        return null;
    }

    /**
     * Get the Twilio Call SID for a session.
     */
    public String getCallSid(String sessionId) {
        return sessionCallSids.get(sessionId);
    }

    /**
     * Get the Twilio Call SID by ElevenLabs conversation ID.
     * This mapping remains available after the session is cleaned up.
     */
    public String getCallSidByConversationId(String conversationId) {
        // The mapping is filled in handleElevenLabsMessage when conversation metadata arrives, and
        // onClose does not remove it.
        return conversationIdToCallSid.get(conversationId);
    }

    /**
     * Get the transcript by ElevenLabs conversation ID.
     */
    public String getTranscriptByConversationId(String conversationId) {
        // Goes through the stored session id and returns null for an unknown conversation or when
        // no text was recorded.
        String sessionId = conversationIdToSessionId.get(conversationId);
        if (sessionId != null) {
            return getTranscript(sessionId);
        }
        return null;
    }
}

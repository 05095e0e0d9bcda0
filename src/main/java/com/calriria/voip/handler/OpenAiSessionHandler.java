/*
 * Connects each Twilio media stream socket to an OpenAI Realtime conversation. A call goes through
 * a connect, then many media frames and marks, then a close. Each of these is forwarded to
 * OpenAIRealtimeService keyed by the WebSocket session id. The tenant schema is chosen at connect
 * time from the called number. buildStructuredPayload turns stored transcript JSON into a map.
 */
package com.calriria.voip.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.admin.service.PhoneNumberService;
import com.calriria.voip.service.OpenAIRealtimeService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

/**
 * OpenAI Realtime session handler: bridges the Twilio stream through OpenAIRealtimeService, which
 * extracts the patient data with the enregistrer_patient function call.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OpenAiSessionHandler implements AiSessionHandler {

    private final OpenAIRealtimeService openAIRealtimeService;
    private final PhoneNumberService phoneNumberService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void onClientConnect(WebSocketSession session, String streamSid, String callSid,
                                String fromNumber, String toNumber) throws Exception {
        log.info("OpenAI handler - Client connected: streamSid={}, callSid={}", streamSid, callSid);
        // The stream SID and tenant schema are registered before connectToOpenAI runs, so the
        // service already has them when the connection is opened.
        openAIRealtimeService.setStreamSid(session.getId(), streamSid);

        // The patient data is saved in the schema of the tenant that owns the called number
        if (toNumber != null) {
            // If toNumber is null or no tenant owns it, no schema is set and the call still
            // proceeds.
            phoneNumberService.getSchemaNameByPhoneNumber(toNumber).ifPresentOrElse(
                    schema -> openAIRealtimeService.setTenantSchema(session.getId(), schema),
                    () -> log.warn("⚠️ No tenant found for phone number: {}", toNumber));
        }

        openAIRealtimeService.connectToOpenAI(session);
    }

    @Override
    public void onMediaFrame(WebSocketSession session, String payload) throws Exception {
        // path returns a missing node instead of null, so a frame with no media skips forwarding
        // instead of throwing. The payload text is passed on as it is, without decoding.
        JsonNode media = objectMapper.readTree(payload).path("media");
        if (media.has("payload")) {
            openAIRealtimeService.sendAudioToOpenAI(session, media.get("payload").asText());
        }
    }

    @Override
    public void onMark(WebSocketSession session, Map<String, Object> markData) throws Exception {
        log.debug("Mark event received (no action required for OpenAI)");
    }

    @Override
    public void onClose(WebSocketSession session) throws Exception {
        openAIRealtimeService.disconnectFromOpenAI(session);
    }

    @Override
    public boolean supportsStructuredExtraction() {
        return true;
    }

    /**
     * The transcript messages; the patient fields themselves come from the function call.
     */
    @Override
    public Map<String, Object> buildStructuredPayload(String transcriptJson) {
        // A null transcript gives an empty immutable map, and so does one that fails to parse.
        if (transcriptJson == null) {
            return Map.of();
        }
        try {
            // Parses a JSON array into a List. JSON that is valid but is not an array also fails
            // to parse here and returns the empty map.
            return Map.of("transcript", objectMapper.readValue(transcriptJson, List.class));
        } catch (Exception e) {
            log.warn("Transcript is not valid JSON: {}", e.getMessage());
            return Map.of();
        }
    }
}

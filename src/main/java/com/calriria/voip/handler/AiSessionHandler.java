package com.calriria.voip.handler;

import java.util.Map;

import org.springframework.web.socket.WebSocketSession;

/**
 * Common interface for AI voice session handlers.
 */
public interface AiSessionHandler {

    /**
     * Called when Twilio WebSocket client connects.
     * Initializes the AI session and connects to the AI provider.
     *
     * @param session Twilio WebSocket session
     * @param streamSid Twilio stream identifier
     * @param callSid Twilio call identifier
     * @param fromNumber Originating phone number
     * @param toNumber Destination phone number
     */
    void onClientConnect(WebSocketSession session, String streamSid, String callSid,
                         String fromNumber, String toNumber) throws Exception;

    /**
     * Called when media frame (audio) is received from Twilio.
     * Forwards audio to AI provider.
     *
     * @param session Twilio WebSocket session
     * @param payload Audio payload string
     */
    void onMediaFrame(WebSocketSession session, String payload) throws Exception;

    /**
     * Called when mark event (playback completed) is received from Twilio.
     * Used for tracking audio playback progress.
     *
     * @param session Twilio WebSocket session
     * @param markData Mark event data from Twilio
     */
    void onMark(WebSocketSession session, Map<String, Object> markData) throws Exception;

    /**
     * Called when Twilio WebSocket client closes.
     * Cleans up all resources and disconnects from AI provider.
     *
     * @param session Twilio WebSocket session
     */
    void onClose(WebSocketSession session) throws Exception;

    /**
     * Returns whether this handler supports structured data extraction.
     *
     * @return true if structured extraction is supported
     */
    boolean supportsStructuredExtraction();

    /**
     * Builds the structured payload from transcript.
     *
     * @param transcriptJson JSON string of the conversation transcript
     * @return Structured data map
     */
    Map<String, Object> buildStructuredPayload(String transcriptJson);
}

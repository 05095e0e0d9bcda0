/*
 * Bridges each Twilio Media Stream WebSocket connection to a per-connection AI session handler. On
 * connect, the factory supplies a new handler, and an empty call-data map is registered under the
 * WebSocket session id. Incoming JSON messages are routed by their "event" field: "start" records
 * the stream and call ids, then asks the handler to connect to the AI, and "media" frames are
 * passed straight to the handler. Three concurrent maps keyed by the WebSocket session id hold the
 * shared state. Closing the connection closes the handler, empties all three maps and disconnects
 * the session from the OpenAI service.
 */
package com.calriria.voip.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calriria.voip.factory.VoiceAiSessionFactory;
import com.calriria.voip.service.OpenAIRealtimeService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Handles Twilio Media Stream WebSocket connections for real-time AI voice
 * routing.
 * 
 * This handler:
 * 1. Receives events and audio frames from Twilio Media Streams
 * 2. Forwards them to the AI session handler created for the connection
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TwilioMediaStreamHandler extends TextWebSocketHandler {

    /**
     * Supplies a new AI session handler for each connection; the OpenAI service gets the call SID
     * on start and a disconnect on close.
     */
    private final VoiceAiSessionFactory voiceAiSessionFactory;
    private final OpenAIRealtimeService openAIRealtimeService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    // Map WebSocket session ID to Twilio stream SID
    private final Map<String, String> sessionStreamIds = new ConcurrentHashMap<>();

    // Map WebSocket session ID to AI session handler
    private final Map<String, AiSessionHandler> sessionHandlers = new ConcurrentHashMap<>();

    // Map WebSocket session ID to call data (from Twilio start event)
    private final Map<String, Map<String, String>> sessionCallData = new ConcurrentHashMap<>();

    /**
     * Runs before any message arrives, so media frames that come before the start event still find
     * a handler, and handleStartEvent finds a call-data map to fill.
     */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        String sessionId = session.getId();
        log.info("=== TWILIO WEBSOCKET CONNECTED === Session ID: {}", sessionId);
        log.info("Remote address: {}", session.getRemoteAddress());
        log.info("URI: {}", session.getUri());

        // Create AI session handler
        AiSessionHandler handler = voiceAiSessionFactory.createHandler();
        sessionHandlers.put(sessionId, handler);
        sessionCallData.put(sessionId, new HashMap<>());

        log.info("Created AI session handler: {}", handler.getClass().getSimpleName());
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            String payload = message.getPayload();
            JsonNode json = objectMapper.readTree(payload);
            // A message without "event" makes get return null and throws here; the catch below
            // logs it and the message is dropped.
            String event = json.get("event").asText();

            switch (event) {
                case "media" -> handleMediaEvent(session, json);
                case "start" -> handleStartEvent(session, json);
                case "stop" -> handleStopEvent(session, json);
                default -> log.debug("Received non-media event: {}", event);
            }
        } catch (Exception e) {
            log.error("Error processing Twilio message", e);
        }
    }

    private void handleMediaEvent(WebSocketSession session, JsonNode json) {
        try {
            // Get the AI handler for this session
            AiSessionHandler handler = sessionHandlers.get(session.getId());
            if (handler != null) {
                // Forward the media frame to AI
                handler.onMediaFrame(session, json.toString());
            }
        } catch (Exception e) {
            log.error("Error handling media event", e);
        }
    }

    private void handleStartEvent(WebSocketSession session, JsonNode json) {
        try {
            JsonNode startData = json.get("start");
            String streamSid = startData.get("streamSid").asText();
            // The call SID is optional here; a null value is kept and later stops onClientConnect
            // from being called.
            String callSid = startData.has("callSid") ? startData.get("callSid").asText() : null;

            // Extract call details from custom parameters
            JsonNode customParams = startData.has("customParameters") ? startData.get("customParameters") : null;
            String from = null;
            String to = null;

            if (customParams != null) {
                // Reads the capitalised "From" and "To" keys from customParameters; missing keys
                // give null, which the plain HashMap used for call data accepts.
                from = customParams.has("From") ? customParams.get("From").asText() : null;
                to = customParams.has("To") ? customParams.get("To").asText() : null;
            }

            // Recorded before the handler is notified, so getStreamSid already answers while
            // onClientConnect runs.
            sessionStreamIds.put(session.getId(), streamSid);

            // Save call data
            Map<String, String> callData = sessionCallData.get(session.getId());
            if (callData != null) {
                callData.put("callSid", callSid);
                callData.put("from", from);
                callData.put("to", to);
            }

            log.info("📞 Incoming stream started: streamSid={}, callSid={}, from={}, to={}, session={}",
                    streamSid, callSid, from, to, session.getId());

            // Get AI handler for this session
            AiSessionHandler handler = sessionHandlers.get(session.getId());
            if (handler != null) {
                // Set callSid in OpenAI service
                if (handler instanceof OpenAiSessionHandler && callSid != null) {
                    openAIRealtimeService.setCallSid(session.getId(), callSid);
                }

                // Notify handler to connect to AI
                if (callSid != null) {
                    log.info("🚀 Calling onClientConnect for handler: {}", handler.getClass().getSimpleName());
                    handler.onClientConnect(session, streamSid, callSid, from, to);
                } else {
                    log.warn("⚠️ Cannot call onClientConnect: callSid is null");
                }
            } else {
                log.error("❌ No handler found for session: {}", session.getId());
            }
        } catch (Exception e) {
            log.error("Error handling start event", e);
        }
    }

    /**
     * Only logs; all cleanup waits for afterConnectionClosed.
     */
    private void handleStopEvent(WebSocketSession session, JsonNode json) {
        log.info("Stream stopped for session: {}", session.getId());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        log.info("=== TWILIO WEBSOCKET DISCONNECTED === Session: {}, status: {}", session.getId(), status);

        // Close AI session handler
        try {
            // remove detaches the handler before onClose, so a repeated close finds nothing; an
            // exception from onClose is logged and the map cleanup below still runs.
            AiSessionHandler handler = sessionHandlers.remove(session.getId());
            if (handler != null) {
                handler.onClose(session);
            }
        } catch (Exception e) {
            log.error("Error closing AI session handler", e);
        }

        // Runs after the handler is closed whether or not it was found, so no map keeps entries
        // for a closed session.
        sessionStreamIds.remove(session.getId());
        sessionCallData.remove(session.getId());

        // Disconnect from OpenAI
        openAIRealtimeService.disconnectFromOpenAI(session);
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        log.error("=== WEBSOCKET TRANSPORT ERROR === Session: {}", session.getId(), exception);
    }

    /**
     * Get the Twilio stream SID for a WebSocket session
     */
    public String getStreamSid(String sessionId) {
        // Returns null before the start event has arrived and after the connection has closed.
        return sessionStreamIds.get(sessionId);
    }
}

/*
 * Registers the Twilio media stream WebSocket handler on the /media-stream path as Spring sets up
 * WebSocket support, so connections opened on that path are served by the injected handler bean.
 */
package com.calriria.voip.config;

import com.calriria.voip.handler.TwilioMediaStreamHandler;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * Configuration for WebSocket endpoints used by Twilio Media Streams
 */
@Configuration
@EnableWebSocket
@RequiredArgsConstructor
@Slf4j
public class WebSocketConfig implements WebSocketConfigurer {

    private final TwilioMediaStreamHandler twilioMediaStreamHandler;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        log.info("Registering WebSocket handler at /media-stream");

        // Both the exact origin list and the origin pattern are set to a wildcard, so the
        // handshake is accepted whatever Origin header the client sends.
        registry.addHandler(twilioMediaStreamHandler, "/media-stream")
                .setAllowedOrigins("*") // Allow all origins
                .setAllowedOriginPatterns("*");
    }
}
